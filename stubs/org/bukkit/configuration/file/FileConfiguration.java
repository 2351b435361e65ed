// Stand-in for the Paper API, which a server provides: only the members that Pulse calls.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML values addressed by dotted paths into nested sections, such as "chat-capture.enabled". */
public class FileConfiguration {
  private final Map<String, Object> root;

  public FileConfiguration(Map<String, Object> root) {
    this.root = root;
  }

  public String getString(String path, String def) {
    Object value = get(path);
    return value == null ? def : value.toString();
  }

  public boolean getBoolean(String path, boolean def) {
    return get(path) instanceof Boolean value ? value : def;
  }

  public int getInt(String path, int def) {
    return get(path) instanceof Number value ? value.intValue() : def;
  }

  @SuppressWarnings("unchecked")
  public void set(String path, Object value) {
    Map<String, Object> section = root;
    String[] keys = path.split("\\.");
    for (int i = 0; i < keys.length - 1; i++) {
      section =
          (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
    }
    // A null value is stored here under its key, while Bukkit's set removes the key for null.
    section.put(keys[keys.length - 1], value);
  }

  public String saveToString() {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    return new Yaml(options).dump(root);
  }

  private Object get(String path) {
    Object value = root;
    for (String key : path.split("\\.")) {
      value = value instanceof Map<?, ?> map ? map.get(key) : null;
    }
    return value;
  }
}
