// Stand-in for the Paper API, which a server provides: only the members that Pulse calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** An event about one player. */
public abstract class PlayerEvent {
  private final Player player;

  protected PlayerEvent(Player player) {
    this.player = player;
  }

  public final Player getPlayer() {
    return player;
  }
}
