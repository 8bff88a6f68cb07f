package com.elnezo.gain.server.rest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks last-seen timestamps for users within games, used for disconnect detection, and keeps a
 * record of each client connection (user, remote address, client platform).
 *
 * <p>A player is considered <em>connected</em> if its last activity was within
 * {@link #DISCONNECT_LIMIT_MS} (8s).
 *
 * <p>Both {@code now} and the timestamps come from the same time source so ages are
 * consistent.
 */
public class PlayerConnectionTracker {

  /** A user must heartbeat at least this often to be considered connected. */
  public static final long DISCONNECT_LIMIT_MS = 8_000L;

  /** Strategy for the current timestamp; pinned in tests to make ages deterministic. */
  public interface TimeSupplier {
    long currentTimeMillis();
  }

  /**
   * Static, so an override applies to every caller in the process until it is reset.
   */
  private static TimeSupplier timeSupplier = System::currentTimeMillis;

  /**
   * Maps gameId to a map from player or user name to last-seen ms; the inner maps are concurrent
   * because recordActivity writes to them without a lock.
   */
  private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> activityByGame =
      new ConcurrentHashMap<>();

  /** Connection records keyed by {@code user|ip|agent}. */
  private static final ConcurrentHashMap<String, ConnectionRecord> connectionMap =
      new ConcurrentHashMap<>();

  /** Last-seen snapshot of a single client connection. */
  public static class ConnectionRecord {
    private final String user;
    private final String remoteAddress;
    private final String clientPlatform;
    private final String activeGameId;
    private final long lastSeenTimestampMs;

    public ConnectionRecord(String user, String remoteAddress, String clientPlatform,
        String activeGameId, long lastSeenTimestampMs) {
      this.user = user;
      this.remoteAddress =
          remoteAddress != null && !remoteAddress.isEmpty() ? remoteAddress : "unknown";
      this.clientPlatform =
          clientPlatform != null && !clientPlatform.isEmpty() ? clientPlatform : "unknown";
      this.activeGameId = activeGameId;
      this.lastSeenTimestampMs = lastSeenTimestampMs;
    }

    public String getUser() {
      return user;
    }

    public String getRemoteAddress() {
      return remoteAddress;
    }

    public String getClientPlatform() {
      return clientPlatform;
    }

    public String getActiveGameId() {
      return activeGameId;
    }

    public long getLastSeenTimestampMs() {
      return lastSeenTimestampMs;
    }

    public long getAgeMs(long now) {
      // Clamped at 0, so a timestamp ahead of now, as with a pinned test clock moved back, counts
      // as just seen.
      return Math.max(0L, now - lastSeenTimestampMs);
    }

    public boolean isConnected(long now) {
      // Inclusive: an age of exactly 8000 ms still counts as connected.
      return getAgeMs(now) <= DISCONNECT_LIMIT_MS;
    }
  }

  /**
   * Overrides the time source for tests. Pass {@code null} to restore the wall-clock default.
   */
  public static void setNowSupplierForTests(TimeSupplier supplier) {
    timeSupplier = (supplier == null) ? System::currentTimeMillis : supplier;
  }

  /** Drops all tracked activity and connections. Intended for {@code @Before} hooks in tests. */
  public static void resetForTests() {
    activityByGame.clear();
    connectionMap.clear();
    timeSupplier = System::currentTimeMillis;
  }

  /** Records (or updates) the last-seen timestamp for {@code (gameId, playerOrUser)}. */
  public static void recordActivity(String gameId, String playerOrUser) {
    recordActivity(gameId, playerOrUser, null, null);
  }

  /**
   * Records (or updates) the last-seen timestamp for {@code (gameId, playerOrUser)} and the
   * connection record for the given remote address and user agent. A null {@code gameId} only
   * updates the connection record.
   */
  public static void recordActivity(String gameId, String playerOrUser, String remoteIp,
      String userAgent) {
    if (playerOrUser == null) return;
    long now = timeSupplier.currentTimeMillis();
    String clean = extractCleanUser(playerOrUser);
    String userKey = clean != null ? clean : playerOrUser;
    if (gameId != null) {
      ConcurrentHashMap<String, Long> gameMap =
          activityByGame.computeIfAbsent(gameId, key -> new ConcurrentHashMap<>());
      // The full id is always stored, and the clean name is added as a second key, so one
      // heartbeat refreshes lookups by either form.
      gameMap.put(playerOrUser, now);
      // Also record under the plain user name so lookups by either form match.
      if (clean != null && !clean.equals(playerOrUser)) {
        gameMap.put(clean, now);
      }
    }
    // A missing address falls back to loopback so the key always has three parts.
    String effectiveIp =
        remoteIp != null && !remoteIp.trim().isEmpty() ? remoteIp.trim() : "127.0.0.1";
    String effectiveAgent =
        userAgent != null && !userAgent.trim().isEmpty() ? userAgent.trim() : "unknown";
    // One record per user, address and agent; each heartbeat replaces it, so this holds the latest
    // sighting per client. clearGame leaves these in place.
    String connKey = userKey + "|" + effectiveIp + "|" + effectiveAgent;
    connectionMap.put(
        connKey, new ConnectionRecord(userKey, effectiveIp, effectiveAgent, gameId, now));
  }

  /** Returns the segment following a {@code "User"} segment in a colon-separated id, or null. */
  private static String extractCleanUser(String playerOrUser) {
    if (playerOrUser.contains(":")) {
      // split drops trailing empty segments and the last segment is never a candidate, so "User:"
      // alone yields null.
      String[] parts = playerOrUser.split(":");
      for (int i = 0; i < parts.length - 1; i++) {
        if ("User".equals(parts[i])) {
          // The first "User" segment wins: "A:User:b:User:c" yields "b".
          return parts[i + 1];
        }
      }
    }
    return null;
  }

  /**
   * Returns how long ago {@code (gameId, player)} was last seen, in milliseconds. A player that
   * has never been recorded for this game returns {@code null} (callers should treat that as
   * disconnected).
   */
  public static Long getPlayerAgeMs(String gameId, String player) {
    if (gameId == null || player == null) return null;
    ConcurrentHashMap<String, Long> gameMap = activityByGame.get(gameId);
    if (gameMap == null) return null;
    Long lastSeen = gameMap.get(player);
    // Falls back to the clean name, so a full player id matches a heartbeat recorded under the
    // plain user name.
    if (lastSeen == null) {
      String clean = extractCleanUser(player);
      if (clean != null) {
        lastSeen = gameMap.get(clean);
      }
    }
    if (lastSeen == null) return null;
    long age = timeSupplier.currentTimeMillis() - lastSeen;
    return age >= 0 ? age : 0L;
  }

  /** Convenience predicate: is the given player's age within {@link #DISCONNECT_LIMIT_MS}? */
  public static boolean isConnected(String gameId, String player) {
    Long age = getPlayerAgeMs(gameId, player);
    return age != null && age <= DISCONNECT_LIMIT_MS;
  }

  /**
   * Returns a map of {@code player -> ageMs} (null = never seen) for each player in {@code
   * players}. The map is rebuilt on every call so callers can safely freeze it for serialization.
   */
  public static Map<String, Long> getPlayerAges(String gameId, Collection<String> players) {
    // Empty input returns an immutable empty map; otherwise a new HashMap that may hold null ages.
    if (players == null || players.isEmpty()) return Collections.emptyMap();
    Map<String, Long> result = new HashMap<>();
    for (String p : players) {
      result.put(p, getPlayerAgeMs(gameId, p));
    }
    return result;
  }

  /**
   * Formats an age value (in ms, or {@code null}) for human-readable logs.
   *
   * <p>Returns one of:
   *
   * <ul>
   *   <li>{@code "0s ago"} — recorded recently
   *   <li>{@code "Ns ago"} — under 60s
   *   <li>{@code "Mmin ago"} — under 60min
   *   <li>{@code "Hh ago"} — older than 60min
   *   <li>{@code "never"} — (no record)
   * </ul>
   */
  public static String formatAge(Long ageMs) {
    if (ageMs == null) return "never";
    // Integer division truncates: 59999 ms gives "59s ago" and 3599999 ms gives "59min ago".
    long seconds = ageMs / 1000;
    if (seconds < 60) return seconds + "s ago";
    long minutes = seconds / 60;
    if (minutes < 60) return minutes + "min ago";
    long hours = minutes / 60;
    return hours + "h ago";
  }

  /**
   * Builds a single-line watchdog-log summary for the given game, mapping each player to its
   * formatted age. Example: {@code "players: white seen 1s ago, black seen 3s ago"}.
   */
  public static String getWatchdogSummary(String gameId, Collection<String> players) {
    if (players == null || players.isEmpty()) return "players: []";
    StringBuilder sb = new StringBuilder("players: ");
    boolean first = true;
    for (String p : players) {
      if (!first) sb.append(", ");
      first = false;
      sb.append(p).append(" seen ").append(formatAge(getPlayerAgeMs(gameId, p)));
    }
    return sb.toString();
  }

  /** Returns the current time from the time source, in milliseconds. */
  public static long getNowMs() {
    return timeSupplier.currentTimeMillis();
  }

  /** Returns all connection records, most recently seen first. */
  public static List<ConnectionRecord> getAllConnections() {
    List<ConnectionRecord> list = new ArrayList<>(connectionMap.values());
    list.sort((first, second) ->
        Long.compare(second.getLastSeenTimestampMs(), first.getLastSeenTimestampMs()));
    return list;
  }

  /** Returns the connection records of the given user (case-insensitive), most recent first. */
  public static List<ConnectionRecord> getConnectionsForUser(String username) {
    if (username == null) return Collections.emptyList();
    String clean = extractCleanUser(username);
    String target = clean != null ? clean : username;
    List<ConnectionRecord> list = new ArrayList<>();
    for (ConnectionRecord record : connectionMap.values()) {
      // Records store the reduced user name, so the input is reduced the same way before the
      // case-insensitive compare.
      if (target.equalsIgnoreCase(record.getUser())) {
        list.add(record);
      }
    }
    list.sort((first, second) ->
        Long.compare(second.getLastSeenTimestampMs(), first.getLastSeenTimestampMs()));
    return list;
  }

  /** Removes all heartbeat data for the given game. */
  public static void clearGame(String gameId) {
    // Only game activity is dropped; connection records remain.
    if (gameId != null) activityByGame.remove(gameId);
  }
}
