// Stand-in for the Paper API, which a server provides: only the members that Pulse calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired when a player joins the server. */
public class PlayerJoinEvent extends PlayerEvent {
  public PlayerJoinEvent(Player player) {
    super(player);
  }
}
