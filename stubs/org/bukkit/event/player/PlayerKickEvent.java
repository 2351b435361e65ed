// Stand-in for the Paper API, which a server provides: only the members that Pulse calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired when a player is kicked, before it leaves. */
public class PlayerKickEvent extends PlayerEvent {
  public PlayerKickEvent(Player player) {
    super(player);
  }
}
