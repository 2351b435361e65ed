// Stand-in for the Paper API, which a server provides: only the members that Pulse calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/** Fired when a player dies. */
public class PlayerDeathEvent {
  private final Player player;

  public PlayerDeathEvent(Player player) {
    this.player = player;
  }

  public Player getEntity() {
    return player;
  }
}
