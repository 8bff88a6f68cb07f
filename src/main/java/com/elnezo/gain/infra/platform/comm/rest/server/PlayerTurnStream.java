package com.elnezo.gain.infra.platform.comm.rest.server;

import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.rest.GainCommBatch;

/**
 * The per-user turn streams. Each stream carries the turn messages for one
 * user in one game, keyed "turns:{game}:{user}".
 */
public class PlayerTurnStream {

  private static final String PREFIX = "turns:";
  private static final String USER_PREFIX = "User:";

  /** Pass as "after" to jump to the newest turn. */
  public static final long LATEST = -1;

  public static String key(String gameId, String user) {
    return PREFIX + gameId + ":" + user;
  }

  public static String keyOfPlayer(String playerName) {
    // keyed by the bare user name, as GameService reads it (it strips "User:" off the path user)
    String userKey = GainServerProtocol.playerToUser(playerName);
    // playerToUser must return a name starting with "User:", since that many characters are cut
    // off, e.g. "User:u1" becomes "u1".
    return key(GainServerProtocol.gameName(playerName), userKey.substring(USER_PREFIX.length()));
  }

  public static long append(String playerName, byte[] encodedTurnMessage) {
    return BlobStream.append(keyOfPlayer(playerName), encodedTurnMessage);
  }

  public static GainCommBatch read(String gameId, String user, long after) {
    String key = key(gameId, user);
    // LATEST yields at most one blob and never reports a gap.
    return after == LATEST ? BlobStream.readLatest(key) : BlobStream.read(key, after);
  }

  /** True when a player has a non-empty turn stream in the given game. */
  public static boolean exists(String gameId, String user) {
    return !BlobStream.isEmpty(key(gameId, user));
  }

  public static void deleteOfPlayer(String playerName) {
    BlobStream.delete(keyOfPlayer(playerName));
  }

}
