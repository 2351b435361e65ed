/*
 * Tracks each player's play session from join to quit in an in-memory map, counting deaths, the
 * time of the last death, a kick flag and a low-TPS flag. finish turns a session into a
 * SessionRecord whose player fields are salted SHA-256 hashes and appends it to a queue, which
 * savePending and loadPending move to and from pending-metrics.json through a temporary file and a
 * move. When enabled, chat capture keeps the newest 20 lines per active player, drops lines older
 * than the retention period, persists them to chat-buffer.json and returns them by player hash.
 * setChatCaptureEnabled(true) loads the saved chat file before capture begins.
 */
package com.syneno.pulse.metrics;

import com.syneno.pulse.Pulse;
import com.syneno.pulse.lib.gson.Gson;
import com.syneno.pulse.lib.gson.JsonArray;
import com.syneno.pulse.lib.gson.JsonElement;
import com.syneno.pulse.lib.gson.JsonObject;
import com.syneno.pulse.lib.gson.JsonParser;
import com.syneno.pulse.lib.gson.reflect.TypeToken;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Local collector of aggregate play-session metrics. */
public final class MetricsCollector implements Listener {
  private final Pulse plugin;
  private final Gson gson = new Gson();
  /**
   * One entry per player from begin until finish; onDeath, onKick and onChat act only on players
   * that have an entry here.
   */
  private final ConcurrentHashMap<UUID, ActiveSession> active = new ConcurrentHashMap<>();
  /**
   * Finished sessions waiting to be saved or handed out; queue() returns this same queue rather
   * than a copy.
   */
  private final ConcurrentLinkedQueue<SessionRecord> completed = new ConcurrentLinkedQueue<>();
  /**
   * At most one buffer per player, capped by CHAT_PLAYER_LIMIT in onChat and loadChatBuffers; each
   * buffer's deque is read and written only while synchronized on that buffer.
   */
  private final ConcurrentHashMap<UUID, ChatBuffer> chatBuffers = new ConcurrentHashMap<>();
  private volatile boolean chatCaptureEnabled;
  /**
   * setChatCaptureEnabled clamps this to 1..7, and pruneBuffer reads it on every call, so a change
   * applies at the next prune.
   */
  private volatile int chatRetentionDays = 1;
  /**
   * Lets only one saveChatBuffers run write the temporary file at a time; an overlapping call
   * returns without saving.
   */
  private final AtomicBoolean chatWriteInProgress = new AtomicBoolean();

  private static final int CHAT_BUFFER_LIMIT = 20;
  private static final int CHAT_PLAYER_LIMIT = 2_000;
  private static final long MAX_CHAT_FILE_BYTES = 32L * 1024L * 1024L;

  public MetricsCollector(Pulse plugin) {
    this.plugin = plugin;
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    begin(event.getPlayer());
  }

  public void begin(Player player) {
    // put replaces any existing entry, so a second begin for the same player restarts the session
    // and drops its counters.
    active.put(player.getUniqueId(), new ActiveSession(Instant.now()));
  }

  @EventHandler
  public void onDeath(PlayerDeathEvent event) {
    // computeIfPresent ignores deaths of players with no session and keeps the count and death
    // time from racing with the remove in finish.
    active.computeIfPresent(
        event.getEntity().getUniqueId(),
        (ignored, session) -> {
          session.deaths.incrementAndGet();
          session.lastDeathAt.set(Instant.now());
          return session;
        });
  }

  @EventHandler
  public void onKick(PlayerKickEvent event) {
    active.computeIfPresent(
        event.getPlayer().getUniqueId(),
        (ignored, session) -> {
          session.kicked.set(true);
          return session;
        });
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    finish(event.getPlayer());
  }

  @EventHandler
  public void onChat(AsyncChatEvent event) {
    if (!chatCaptureEnabled) return;
    UUID uuid = event.getPlayer().getUniqueId();
    if (!active.containsKey(uuid)) return;

    String message =
        PlainTextComponentSerializer.plainText()
            .serialize(event.message())
            .replaceAll("[\\p{Cc}\\p{Cf}]", " ")
            .trim();
    if (message.isBlank()) return;
    // Same 400-character limit that loadChatBuffers enforces on saved lines.
    if (message.length() > 400) message = message.substring(0, 400);

    // Pruning first means buffers that have fully expired no longer count toward the player limit
    // checked next.
    pruneChatBuffers();
    // Once 2,000 players have buffers, new players are not recorded, while players who already
    // have a buffer keep being recorded.
    if (!chatBuffers.containsKey(uuid) && chatBuffers.size() >= CHAT_PLAYER_LIMIT) {
      return;
    }
    ChatLine line = new ChatLine(System.currentTimeMillis(), message);
    // compute holds this player's entry until the line is in, so a prune pass on another chat
    // thread cannot remove a new, still empty buffer; one buffer is kept per player.
    chatBuffers.compute(
        uuid,
        (ignored, existing) -> {
          ChatBuffer buffer = existing == null ? new ChatBuffer() : existing;
          synchronized (buffer) {
            buffer.lines.addLast(line);
            // Keeps the 20 newest lines: adding a 21st line removes the oldest one.
            while (buffer.lines.size() > CHAT_BUFFER_LIMIT) {
              buffer.lines.removeFirst();
            }
          }
          return buffer;
        });
  }

  public void setChatCaptureEnabled(boolean enabled, int retentionDays) {
    int previousRetention = chatRetentionDays;
    // Compared after clamping: with the stored value at 7, a request for 10 also clamps to 7, so
    // no re-prune or save follows.
    chatRetentionDays = Math.max(1, Math.min(retentionDays, 7));
    // Loading happens only when switching from disabled to enabled, and before the flag is set, so
    // onChat still returns early while the file is read.
    if (enabled && !chatCaptureEnabled) loadChatBuffers();
    chatCaptureEnabled = enabled;
    // Disabling erases both the memory and the file, whereas stopChatCapture keeps the file.
    if (!enabled) {
      chatBuffers.clear();
      deleteChatBufferFile();
    } else if (previousRetention != chatRetentionDays) {
      pruneChatBuffers();
      saveChatBuffers();
    }
  }

  public List<String> chatForPlayerHash(String requestedHash) {
    // Accepts exactly 64 hex characters, the length of hashPlayer's hex SHA-256 output; the
    // comparison below ignores case.
    if (!chatCaptureEnabled || requestedHash == null || !requestedHash.matches("[a-fA-F0-9]{64}")) {
      return List.of();
    }
    for (Map.Entry<UUID, ChatBuffer> entry : chatBuffers.entrySet()) {
      // Hashes are one-way, so every buffered UUID is hashed and compared; the cost grows with the
      // number of buffers.
      if (!hashPlayer(entry.getKey()).equalsIgnoreCase(requestedHash)) continue;
      ChatBuffer buffer = entry.getValue();
      synchronized (buffer) {
        // Pruning before reading keeps expired lines out of the result, which is an immutable
        // copy.
        pruneBuffer(buffer, System.currentTimeMillis());
        List<String> result = new ArrayList<>(buffer.lines.size());
        for (ChatLine line : buffer.lines) result.add(line.text());
        return List.copyOf(result);
      }
    }
    return List.of();
  }

  /** Persists chat only when the temporary context buffer is enabled. */
  public void saveChatBuffers() {
    if (!chatCaptureEnabled || !chatWriteInProgress.compareAndSet(false, true)) return;
    Path target = chatBufferPath();
    // The temporary file sits in the same directory as the target, so the move below replaces it
    // in place.
    Path temporary = target.resolveSibling("chat-buffer.tmp");
    try {
      JsonObject root = new JsonObject();
      long now = System.currentTimeMillis();
      chatBuffers.forEach(
          (uuid, buffer) -> {
            JsonArray messages = new JsonArray();
            synchronized (buffer) {
              pruneBuffer(buffer, now);
              for (ChatLine line : buffer.lines) {
                JsonObject item = new JsonObject();
                item.addProperty("atMillis", line.atMillis());
                item.addProperty("text", line.text());
                messages.add(item);
              }
            }
            // Players whose lines all expired are left out of the file, though their empty buffer
            // stays in the map until pruneChatBuffers runs.
            if (!messages.isEmpty()) root.add(uuid.toString(), messages);
          });
      Files.createDirectories(target.getParent());
      Files.writeString(temporary, gson.toJson(root));
      try {
        // An atomic move swaps in the new file in one step; where the filesystem cannot do that, a
        // plain replacing move is used.
        Files.move(
            temporary,
            target,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException exception) {
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
      }
      try {
        // Limits the file to owner read and write; on filesystems without POSIX attributes the
        // UnsupportedOperationException is ignored.
        Files.setPosixFilePermissions(
            target, Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
      } catch (UnsupportedOperationException ignored) {
      }
    } catch (Exception exception) {
      plugin.getLogger().warning("Could not persist temporary chat buffer.");
    } finally {
      // Cleared even after a failure, so a failed save does not block later ones.
      chatWriteInProgress.set(false);
    }
  }

  /** Stops chat work without deleting the temporary context file. */
  public void stopChatCapture() {
    // The file stays on disk, so a later enable reloads it.
    chatCaptureEnabled = false;
    chatBuffers.clear();
  }

  private void loadChatBuffers() {
    Path path = chatBufferPath();
    try {
      if (!Files.exists(path)) return;
      // An oversized file is neither read nor deleted.
      if (Files.size(path) > MAX_CHAT_FILE_BYTES) {
        plugin.getLogger().warning("Saved chat buffer is too large to load; it was left untouched.");
        return;
      }
      JsonElement parsed = JsonParser.parseString(Files.readString(path));
      // A non-object root is reported through the catch below with nothing loaded; a failure
      // inside the loop, such as a non-numeric atMillis, lands there too and keeps the buffers
      // already put.
      if (!parsed.isJsonObject()) throw new IllegalArgumentException("Invalid chat buffer");
      long now = System.currentTimeMillis();
      for (Map.Entry<String, JsonElement> entry : parsed.getAsJsonObject().entrySet()) {
        if (chatBuffers.size() >= CHAT_PLAYER_LIMIT) break;
        final UUID uuid;
        try {
          uuid = UUID.fromString(entry.getKey());
        } catch (IllegalArgumentException ignored) {
          // Keys that do not parse as UUIDs are skipped rather than failing the load.
          continue;
        }
        if (!entry.getValue().isJsonArray()) continue;
        ChatBuffer buffer = new ChatBuffer();
        for (JsonElement item : entry.getValue().getAsJsonArray()) {
          if (!item.isJsonObject()) continue;
          JsonObject object = item.getAsJsonObject();
          if (!object.has("atMillis") || !object.has("text")) continue;
          long atMillis = object.get("atMillis").getAsLong();
          String text = object.get("text").getAsString();
          // Rejects future timestamps, blank text and text over 400 characters, matching what
          // onChat would have stored.
          if (atMillis > now || text.isBlank() || text.length() > 400) continue;
          buffer.lines.addLast(new ChatLine(atMillis, text));
        }
        // pruneBuffer trims only from the head, so this assumes the saved lines run oldest first,
        // as saveChatBuffers writes them.
        pruneBuffer(buffer, now);
        while (buffer.lines.size() > CHAT_BUFFER_LIMIT) buffer.lines.removeFirst();
        // Buffers left empty after pruning are not stored, so they do not count toward the player
        // limit.
        if (!buffer.lines.isEmpty()) chatBuffers.put(uuid, buffer);
      }
    } catch (Exception exception) {
      plugin.getLogger().warning("Could not read saved chat buffer; the file was left untouched.");
    }
  }

  private void deleteChatBufferFile() {
    try {
      Files.deleteIfExists(chatBufferPath());
    } catch (Exception exception) {
      plugin.getLogger().warning("Could not erase saved chat buffer.");
    }
  }

  public void clearChatBuffers() {
    // Turns capture off and erases both the memory and the saved file, without changing the
    // retention setting.
    chatCaptureEnabled = false;
    chatBuffers.clear();
    deleteChatBufferFile();
  }

  private void pruneChatBuffers() {
    long now = System.currentTimeMillis();
    // Each check and removal runs in computeIfPresent, so a line that onChat adds in between is not
    // removed with its buffer.
    chatBuffers.forEach(
        (uuid, ignored) ->
            chatBuffers.computeIfPresent(
                uuid,
                (key, buffer) -> {
                  synchronized (buffer) {
                    pruneBuffer(buffer, now);
                    // Returning null from computeIfPresent removes the entry.
                    return buffer.lines.isEmpty() ? null : buffer;
                  }
                }));
  }

  private void pruneBuffer(ChatBuffer buffer, long now) {
    long retentionMillis = Duration.ofDays(chatRetentionDays).toMillis();
    while (!buffer.lines.isEmpty() && now - buffer.lines.peekFirst().atMillis() > retentionMillis) {
      buffer.lines.removeFirst();
    }
  }

  public void finish(Player player) {
    // Removing first means a duplicate finish for the same player finds no session and adds no
    // second record.
    ActiveSession session = active.remove(player.getUniqueId());
    if (session == null) return;

    Instant endedAt = Instant.now();
    // Whole seconds, clamped to 0 if the clock went backwards; minutes round down, so 119 seconds
    // gives 1 minute.
    long elapsed =
        Math.max(0L, endedAt.getEpochSecond() - session.startedAt.getEpochSecond());
    int minutes = (int) Math.min(Integer.MAX_VALUE, elapsed / 60L);
    Instant lastDeath = session.lastDeathAt.get();
    // Null when the player never died; otherwise the seconds from the last death to the end,
    // clamped to 0..Integer.MAX_VALUE.
    Integer secondsAfterDeath =
        lastDeath == null
            ? null
            : (int)
                Math.min(
                    Integer.MAX_VALUE,
                    Math.max(0L, Duration.between(lastDeath, endedAt).toSeconds()));

    completed.add(
        new SessionRecord(
            UUID.randomUUID().toString(),
            hashPlayer(player.getUniqueId()),
            hashPlayerName(player.getName()),
            session
                .startedAt
                .atZone(ZoneOffset.UTC)
                .toLocalDate()
                .toString(),
            session.startedAt.toString(),
            endedAt.toString(),
            minutes,
            session.deaths.get(),
            secondsAfterDeath,
            session.kicked.get(),
            session.lowTpsObserved));
  }

  public void markLowTps() {
    // Flags only the sessions active now; once set, the flag stays on until the session ends, and
    // sessions that start later are unaffected.
    for (ActiveSession session : active.values()) session.lowTpsObserved = true;
  }

  /** Adds one clearly fictional demo session to the queue. */
  public void enqueueDemoSession(int daysOld) {
    // The age is clamped to 1..365 days; the record is a fixed 22-minute session ending that many
    // days ago, with fixed counts.
    int age = Math.max(1, Math.min(daysOld, 365));
    UUID demoUuid = UUID.fromString("7a5e4a42-07e8-4ba1-8a7e-000000000042");
    Instant leftAt = Instant.now().minus(Duration.ofDays(age));
    Instant joinedAt = leftAt.minus(Duration.ofMinutes(22));
    completed.add(
        new SessionRecord(
            UUID.randomUUID().toString(),
            hashPlayer(demoUuid),
            hashPlayerName("PulseDemo42"),
            joinedAt.atZone(ZoneOffset.UTC).toLocalDate().toString(),
            joinedAt.toString(),
            leftAt.toString(),
            22,
            6,
            12,
            false,
            true));
  }

  public ConcurrentLinkedQueue<SessionRecord> queue() {
    return completed;
  }

  public int queuedCount() {
    return completed.size();
  }

  /** Returns elapsed online minutes per player with a hashed identifier instead of a name. */
  public List<LivePlayer> activeSnapshot() {
    Instant now = Instant.now();
    // Elapsed minutes per active player, clamped to 0..43,200, which is 30 days.
    return active.entrySet().stream()
        .map(
            entry ->
                new LivePlayer(
                    hashPlayer(entry.getKey()),
                    (int)
                        Math.min(
                            43_200,
                            Math.max(
                                0,
                                Duration.between(entry.getValue().startedAt, now).toMinutes()))))
        .toList();
  }

  public record LivePlayer(String playerHash, int sessionLengthMinutes) {}

  public void finishOnlinePlayers() {
    // finish skips online players who have no active session.
    for (Player player : Bukkit.getOnlinePlayers()) finish(player);
  }

  public void loadPending() {
    Path path = pendingPath();
    try {
      if (!Files.exists(path)) return;
      // Pending files over 8 MiB are neither read nor deleted.
      if (Files.size(path) > 8L * 1024L * 1024L) {
        plugin.getLogger().warning("Pending metrics file is too large to load; it was left untouched.");
        return;
      }
      List<SessionRecord> records =
          gson.fromJson(Files.readString(path), new TypeToken<List<SessionRecord>>() {}.getType());
      if (records != null) {
        // Records missing sessionId or playerHash are dropped; at most 50,000 are appended to
        // whatever is already queued.
        records.stream()
            .filter(record -> record.sessionId() != null && record.playerHash() != null)
            .limit(50_000)
            .forEach(completed::add);
      }
    } catch (Exception exception) {
      plugin.getLogger().warning("Could not read pending metrics; the file was left untouched.");
    }
  }

  public void savePending() {
    Path target = pendingPath();
    Path temporary = target.resolveSibling("pending-metrics.tmp");
    try {
      Files.createDirectories(target.getParent());
      // Writes at most the first 50,000 queued records and leaves the queue itself unchanged.
      List<SessionRecord> records = completed.stream().limit(50_000).toList();
      Files.writeString(temporary, gson.toJson(records));
      try {
        Files.move(
            temporary,
            target,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
      } catch (Exception ignored) {
        // Unlike saveChatBuffers, any failure of the atomic move falls back to a plain replacing
        // move.
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
      }
      try {
        Files.setPosixFilePermissions(
            target, Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
      } catch (UnsupportedOperationException ignored) {
      }
    } catch (Exception exception) {
      plugin.getLogger().warning("Could not persist pending metrics during shutdown.");
    }
  }

  private String hashPlayer(UUID uuid) {
    try {
      // Hash is SHA-256 over the decoded salt followed by the UUID string, as 64 hex characters;
      // the same salt and UUID always give the same hash, which chatForPlayerHash relies on.
      byte[] salt = Base64.getDecoder().decode(plugin.getPlayerHashSalt());
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(salt);
      return HexFormat.of().formatHex(digest.digest(uuid.toString().getBytes(StandardCharsets.UTF_8)));
    } catch (Exception exception) {
      // Propagates out of finish, activeSnapshot and chatForPlayerHash, so a bad salt fails those
      // calls.
      throw new IllegalStateException("Could not hash player identifier", exception);
    }
  }

  private String hashPlayerName(String name) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(Base64.getDecoder().decode(plugin.getPlayerHashSalt()));
      // The fixed prefix separates name hashes from UUID hashes, and lowercasing with Locale.ROOT
      // makes names that differ only in case hash the same.
      digest.update("minecraft-name:".getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest.digest(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)));
    } catch (Exception exception) {
      throw new IllegalStateException("Could not hash Minecraft name", exception);
    }
  }

  private Path pendingPath() {
    return plugin.getDataFolder().toPath().resolve("pending-metrics.json");
  }

  private Path chatBufferPath() {
    return plugin.getDataFolder().toPath().resolve("chat-buffer.json");
  }

  /**
   * Only accessed while synchronized on the buffer instance.
   */
  private static final class ChatBuffer {
    private final ArrayDeque<ChatLine> lines = new ArrayDeque<>();
  }

  private record ChatLine(long atMillis, String text) {}

  /**
   * Event handlers and markLowTps write these fields, and finish and activeSnapshot read them;
   * they are atomic or volatile so readers see the current values.
   */
  private static final class ActiveSession {
    private final Instant startedAt;
    private final AtomicInteger deaths = new AtomicInteger();
    private final AtomicReference<Instant> lastDeathAt = new AtomicReference<>();
    private final AtomicBoolean kicked = new AtomicBoolean();
    private volatile boolean lowTpsObserved;

    private ActiveSession(Instant startedAt) {
      this.startedAt = startedAt;
    }
  }
}
