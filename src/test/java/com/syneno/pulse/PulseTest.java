package com.syneno.pulse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syneno.pulse.metrics.MetricsCollector;
import com.syneno.pulse.metrics.MetricsCollector.LivePlayer;
import com.syneno.pulse.metrics.SessionRecord;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.StandInServer;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plugin through the stand-in server, as a server owner would. */
class PulseTest {
  private static final String HEX64 = "[0-9a-f]{64}";

  @TempDir Path dir;
  private StandInServer server;

  private MetricsCollector start(String... lines) throws Exception {
    server = new StandInServer(dir);
    for (String line : lines) server.run(line);
    return ((Pulse) server.plugin()).getMetrics();
  }

  private Path data(String name) {
    return dir.resolve("plugins/Pulse").resolve(name);
  }

  private void enableChatCapture(int retentionDays) throws Exception {
    Files.createDirectories(data(""));
    Files.writeString(
        data("config.yml"),
        "chat-capture:\n  enabled: true\n  retention-days: " + retentionDays + "\n");
  }

  private static Player online(String name) {
    return Bukkit.getOnlinePlayers().stream()
        .filter(player -> player.getName().equals(name))
        .findFirst()
        .orElseThrow();
  }

  private static List<SessionRecord> records(MetricsCollector metrics) {
    return List.copyOf(metrics.queue());
  }

  @Test
  void sessionCountsDeathsAndUsesHashes() throws Exception {
    MetricsCollector metrics =
        start("join Alex", "death Alex", "death Alex", "quit Alex", "join Bo", "quit Bo");
    SessionRecord alex = records(metrics).get(0);
    assertEquals(2, alex.deathCount());
    assertNotNull(alex.secondsAfterLastDeath());
    assertFalse(alex.kicked() || alex.lowTpsObserved());
    assertEquals(
        Instant.parse(alex.joinedAt()).atZone(ZoneOffset.UTC).toLocalDate().toString(),
        alex.sessionDate());
    assertTrue(alex.playerHash().matches(HEX64) && alex.playerNameHash().matches(HEX64));
    assertNull(records(metrics).get(1).secondsAfterLastDeath());
  }

  @Test
  void kickIsFlaggedAndDeathWithoutSessionIsIgnored() throws Exception {
    MetricsCollector metrics = start("join Bo");
    Player bo = online("Bo");
    server.run("kick Bo");
    Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(bo));
    assertEquals(1, metrics.queuedCount());
    assertTrue(records(metrics).get(0).kicked());
    assertTrue(metrics.activeSnapshot().isEmpty());
  }

  @Test
  void stopSavesQueueAndStartLoadsItWithTheSameSalt() throws Exception {
    start("join Alex", "stop");
    assertTrue(Files.readString(data("pending-metrics.json")).contains("playerHash"));
    MetricsCollector metrics = start("join Alex", "quit Alex");
    assertEquals(2, metrics.queuedCount());
    assertEquals(records(metrics).get(0).playerHash(), records(metrics).get(1).playerHash());
  }

  @Test
  void chatCaptureKeepsLinesAcrossRestartsUntilSwitchedOff() throws Exception {
    enableChatCapture(1);
    MetricsCollector metrics = start("join Alex", "chat Alex first line", "chat Alex second");
    String hash = metrics.activeSnapshot().get(0).playerHash();
    assertEquals(List.of("first line", "second"), metrics.chatForPlayerHash(hash.toUpperCase()));
    server.run("stop");
    assertEquals(List.of("first line", "second"), start().chatForPlayerHash(hash));
    server.run("stop");
    Path config = data("config.yml");
    Files.writeString(config, Files.readString(config).replace("enabled: true", "enabled: false"));
    start("join Alex", "chat Alex hidden", "stop");
    assertFalse(Files.exists(data("chat-buffer.json")));
  }

  @Test
  void clearChatBuffersErasesLinesAndFile() throws Exception {
    enableChatCapture(1);
    String hash = start("join Alex", "chat Alex hello").activeSnapshot().get(0).playerHash();
    server.run("stop");
    MetricsCollector metrics = start();
    metrics.clearChatBuffers();
    assertTrue(metrics.chatForPlayerHash(hash).isEmpty());
    assertFalse(Files.exists(data("chat-buffer.json")));
  }

  @Test
  void markLowTpsFlagsOnlyOpenSessions() throws Exception {
    MetricsCollector metrics = start("join Alex");
    metrics.markLowTps();
    for (String line : List.of("join Bo", "quit Alex", "quit Bo")) server.run(line);
    assertTrue(records(metrics).get(0).lowTpsObserved());
    assertFalse(records(metrics).get(1).lowTpsObserved());
  }

  @Test
  void demoSessionLiesClampedDaysBack() throws Exception {
    MetricsCollector metrics = start();
    metrics.enqueueDemoSession(0);
    SessionRecord demo = records(metrics).get(0);
    Instant leftAt = Instant.parse(demo.leftAt());
    assertTrue(Duration.between(leftAt, Instant.now()).minusDays(1).abs().toSeconds() < 60);
    assertEquals(leftAt.minus(Duration.ofMinutes(22)), Instant.parse(demo.joinedAt()));
  }

  @Test
  void activeSnapshotListsOnlinePlayersByHash() throws Exception {
    MetricsCollector metrics = start("join Alex", "join Bo");
    Set<String> online =
        metrics.activeSnapshot().stream().map(LivePlayer::playerHash).collect(Collectors.toSet());
    server.run("quit Alex");
    server.run("quit Bo");
    Set<String> recorded =
        records(metrics).stream().map(SessionRecord::playerHash).collect(Collectors.toSet());
    assertEquals(recorded, online);
    assertEquals(2, online.size());
  }

  @Test
  void chatLinesAreCleanedCutAndBounded() throws Exception {
    enableChatCapture(1);
    MetricsCollector metrics = start("join Alex");
    String hash = metrics.activeSnapshot().get(0).playerHash();
    Player alex = online("Alex");
    List<String> sent = new ArrayList<>(List.of(" \u0007a\tb\u200B ", "\u0007 ", "x".repeat(450)));
    for (int i = 1; i < 20; i++) sent.add("line " + i);
    for (int i = 0; i < sent.size(); i++) {
      Bukkit.getPluginManager().callEvent(new AsyncChatEvent(alex, Component.text(sent.get(i))));
      if (i == 2) assertEquals(List.of("a b", "x".repeat(400)), metrics.chatForPlayerHash(hash));
    }
    List<String> kept = metrics.chatForPlayerHash(hash);
    assertEquals(20, kept.size());
    assertEquals("x".repeat(400), kept.get(0));
    assertTrue(metrics.chatForPlayerHash(hash.substring(1)).isEmpty());
    assertTrue(metrics.chatForPlayerHash(null).isEmpty());
  }

  @Test
  void firstLinesOfPlayersChattingAtOnceAreAllKept() throws Exception {
    enableChatCapture(1);
    List<String> joins = new ArrayList<>();
    for (int i = 0; i < 1000; i++) joins.add("join P" + i);
    MetricsCollector metrics = start(joins.toArray(String[]::new));
    for (int round = 0; round < 50; round++) {
      metrics.setChatCaptureEnabled(false, 1);
      metrics.setChatCaptureEnabled(true, 1);
      List<Thread> threads = new ArrayList<>();
      for (int first = 0; first < 1000; first += 500) {
        int from = first;
        threads.add(
            new Thread(
                () -> {
                  for (int i = from; i < from + 500; i++) server.run("chat P" + i + " hi");
                }));
      }
      for (Thread thread : threads) thread.start();
      for (Thread thread : threads) thread.join();
      metrics.saveChatBuffers();
      assertEquals(1000, Files.readString(data("chat-buffer.json")).split("\"hi\"").length - 1);
    }
  }

  @Test
  void retentionIsClampedAndOldLinesAreDropped() throws Exception {
    enableChatCapture(30);
    MetricsCollector metrics = start("join Alex");
    String hash = metrics.activeSnapshot().get(0).playerHash();
    String uuid = online("Alex").getUniqueId().toString();
    server.run("stop");
    long now = System.currentTimeMillis();
    long day = Duration.ofDays(1).toMillis();
    Files.writeString(
        data("chat-buffer.json"),
        "{\"" + uuid + "\":[" + line(now - 8 * day, "eight days") + ","
            + line(now - 3 * day, "three days") + "," + line(now - day / 24, "an hour") + "]}");
    metrics = start();
    assertEquals(List.of("three days", "an hour"), metrics.chatForPlayerHash(hash));
    metrics.setChatCaptureEnabled(true, 0);
    assertEquals(List.of("an hour"), metrics.chatForPlayerHash(hash));
  }

  private static String line(long atMillis, String text) {
    return "{\"atMillis\":" + atMillis + ",\"text\":\"" + text + "\"}";
  }

  @Test
  void brokenFilesAreLeftAloneAndThePluginStillStarts() throws Exception {
    enableChatCapture(1);
    Files.writeString(data("pending-metrics.json"), "{broken");
    Files.writeString(data("chat-buffer.json"), "{broken");
    List<String> warnings = new ArrayList<>();
    Logger logger = Logger.getLogger("Pulse");
    Handler handler =
        new Handler() {
          @Override
          public void publish(LogRecord record) {
            warnings.add(record.getMessage());
          }

          @Override
          public void flush() {}

          @Override
          public void close() {}
        };
    logger.addHandler(handler);
    MetricsCollector metrics = start("join Alex", "quit Alex");
    logger.removeHandler(handler);
    assertEquals(1, metrics.queuedCount());
    assertEquals(2, warnings.size());
    assertEquals("{broken", Files.readString(data("pending-metrics.json")));
    assertEquals("{broken", Files.readString(data("chat-buffer.json")));
  }
}
