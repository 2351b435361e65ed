// Stand-in for the Paper API, which a server provides: only the members that Pulse calls.
package org.bukkit;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/** The server's static entry points, backed by the stand-in console server. */
public final class Bukkit {
  /** Online players by name, kept by {@link StandInServer}. */
  static final Map<String, Player> online = new LinkedHashMap<>();
  static PluginManager pluginManager = new PluginManager();

  private Bukkit() {}

  public static Collection<? extends Player> getOnlinePlayers() {
    return Collections.unmodifiableCollection(online.values());
  }

  public static PluginManager getPluginManager() {
    return pluginManager;
  }
}
