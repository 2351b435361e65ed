package com.syneno.pulse;

import com.syneno.pulse.metrics.MetricsCollector;

import java.security.SecureRandom;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugin entry point: starts the metrics collector and persists its state on shutdown. */
public final class Pulse extends JavaPlugin {
  private MetricsCollector metrics;

  @Override
  public void onEnable() {
    saveDefaultConfig();
    // A salt kept in config.yml keeps every player hash the same across restarts.
    if (getPlayerHashSalt().isEmpty()) {
      byte[] salt = new byte[32];
      new SecureRandom().nextBytes(salt);
      getConfig().set("player-hash-salt", Base64.getEncoder().encodeToString(salt));
      saveConfig();
    }
    metrics = new MetricsCollector(this);
    metrics.loadPending();
    metrics.setChatCaptureEnabled(
        getConfig().getBoolean("chat-capture.enabled", false),
        getConfig().getInt("chat-capture.retention-days", 1));
    Bukkit.getPluginManager().registerEvents(metrics, this);
  }

  @Override
  public void onDisable() {
    metrics.finishOnlinePlayers();
    metrics.savePending();
    metrics.saveChatBuffers();
    metrics.stopChatCapture();
  }

  /** Base64 salt for the player hashes. */
  public String getPlayerHashSalt() {
    return getConfig().getString("player-hash-salt", "");
  }

  public MetricsCollector getMetrics() {
    return metrics;
  }
}
