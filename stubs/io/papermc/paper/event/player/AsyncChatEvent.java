// Stand-in for the Paper API, which a server provides: only the members that Pulse calls.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/** Fired when a player sends a chat message. */
public class AsyncChatEvent extends PlayerEvent {
  private final Component message;

  public AsyncChatEvent(Player player, Component message) {
    super(player);
    this.message = message;
  }

  public Component message() {
    return message;
  }
}
