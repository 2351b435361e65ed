// Stand-in for the Paper server console, which is not rebuilt here: it loads the plugin that
// plugin.yml names and fires player events typed on standard input.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Console commands: join NAME, death NAME, chat NAME TEXT…, quit NAME, kick NAME, stop. */
public final class StandInServer {
  private final JavaPlugin plugin;

  /** Loads the plugin with its data folder in serverFolder/plugins and enables it. */
  public StandInServer(Path serverFolder) throws Exception {
    Bukkit.online.clear();
    Bukkit.pluginManager = new PluginManager();
    Map<String, Object> description;
    try (InputStream in = StandInServer.class.getResourceAsStream("/plugin.yml")) {
      description = new Yaml().load(in);
    }
    plugin =
        (JavaPlugin)
            Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
    plugin.init(serverFolder.resolve("plugins").resolve((String) description.get("name")).toFile());
    plugin.onEnable();
  }

  public JavaPlugin plugin() {
    return plugin;
  }

  /** Runs one console line; returns false once the server has stopped. */
  public boolean run(String line) {
    String[] words = line.trim().split("\\s+", 3);
    if (words[0].equals("stop")) {
      plugin.onDisable();
      return false;
    }
    if (words.length < 2 || !words[0].matches("join|death|chat|quit|kick")) {
      System.out.println("Unknown command: " + line);
      return true;
    }
    String name = words[1];
    PluginManager events = Bukkit.getPluginManager();
    if (words[0].equals("join")) {
      // Offline-mode rule: one name keeps one UUID across restarts.
      UUID uuid =
          UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
      Player player = new OnlinePlayer(name, uuid);
      Bukkit.online.put(name, player);
      events.callEvent(new PlayerJoinEvent(player));
      return true;
    }
    Player player = Bukkit.online.get(name);
    if (player == null) {
      System.out.println(name + " is not online.");
    } else if (words[0].equals("death")) {
      events.callEvent(new PlayerDeathEvent(player));
    } else if (words[0].equals("chat")) {
      String text = words.length > 2 ? words[2] : "";
      events.callEvent(new AsyncChatEvent(player, Component.text(text)));
    } else {
      if (words[0].equals("kick")) events.callEvent(new PlayerKickEvent(player));
      events.callEvent(new PlayerQuitEvent(player));
      Bukkit.online.remove(name);
    }
    return true;
  }

  /** Runs a server in the folder given as the first argument, "server" by default. */
  public static void main(String[] args) throws Exception {
    StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "server"));
    System.out.println("Server started. Commands: join, death, chat, quit, kick NAME; stop.");
    BufferedReader console =
        new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = console.readLine(); line != null; line = console.readLine()) {
      if (!server.run(line)) return;
    }
    server.run("stop");
  }

  private record OnlinePlayer(String getName, UUID getUniqueId) implements Player {}
}
