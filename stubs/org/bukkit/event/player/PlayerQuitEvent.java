// Stand-in for the Paper API, which a server provides: only the members that Pulse calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired when a player leaves the server. */
public class PlayerQuitEvent extends PlayerEvent {
  public PlayerQuitEvent(Player player) {
    super(player);
  }
}
