// Stand-in for the Paper API, which a server provides: only the members that Pulse calls.
package org.bukkit.entity;

import java.util.UUID;

/** A player who is online on the server. */
public interface Player {
  UUID getUniqueId();

  String getName();
}
