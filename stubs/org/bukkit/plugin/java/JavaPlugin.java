// Stand-in for the Paper API, which a server provides: only the members that Pulse calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

/** A plugin's base class: its data folder, logger and config.yml. */
public abstract class JavaPlugin {
  private final Logger logger = Logger.getLogger(getClass().getSimpleName());
  private File dataFolder;
  private FileConfiguration config;

  /** Called by the server before {@link #onEnable}. */
  public final void init(File dataFolder) {
    this.dataFolder = dataFolder;
  }

  public void onEnable() {}

  public void onDisable() {}

  public Logger getLogger() {
    return logger;
  }

  public File getDataFolder() {
    return dataFolder;
  }

  /** Loads config.yml from the data folder on first use. */
  public FileConfiguration getConfig() {
    if (config == null) {
      try {
        Map<String, Object> values =
            Files.exists(configPath()) ? new Yaml().load(Files.readString(configPath())) : null;
        config = new FileConfiguration(values == null ? new LinkedHashMap<>() : values);
      } catch (IOException exception) {
        throw new UncheckedIOException(exception);
      }
    }
    return config;
  }

  /** Copies the jar's config.yml into the data folder unless one is there. */
  public void saveDefaultConfig() {
    if (Files.exists(configPath())) return;
    try (InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
      Files.createDirectories(dataFolder.toPath());
      Files.copy(defaults, configPath());
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  public void saveConfig() {
    try {
      Files.writeString(configPath(), getConfig().saveToString());
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  private Path configPath() {
    return dataFolder.toPath().resolve("config.yml");
  }
}
