/*
 * Saves and loads a game's turn-flow status as a JSON string under the key "turnstatus:" plus the
 * game id, overwriting any earlier value. Storing serializes a GainTurnStatus with the shared JSON
 * mapper. Reading parses it back.
 */
package com.elnezo.gain.infra.platform.comm.rest.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.shared.rest.GainTurnStatus;
import com.elnezo.gain.shared.wire.GainJsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persisted turn-flow status of a game, stored as a plain key/value entry
 * that is overwritten on every store.
 */
public class GameTurnStatus {

  private static final Logger logger = LoggerFactory.getLogger(GameTurnStatus.class.getSimpleName());
  private static final ObjectMapper jsonMapper = GainJsonMapper.create();

  private static final String PREFIX = "turnstatus:";

  /** Time a finished game's final status stays readable. */
  public static final int CLOSED_TTL_SECONDS = 24 * 3600;

  static String key(String gameId) {
    return PREFIX + gameId;
  }

  /**
   * The player collections are copied into new lists before serializing, so later changes to the
   * caller's collections cannot reach the stored value.
   */
  public static void store(String gameId, Collection<String> players, Collection<String> waitingFor,
      String phase, String finishReason, int turn) {
    try {
      String json = jsonMapper
          .writeValueAsString(new GainTurnStatus(new ArrayList<String>(players), new ArrayList<String>(waitingFor),
              phase, finishReason, turn));
      // A ttl of 0 is passed; the in-memory data manager treats that as never expiring.
      GainPersistenceContext.getDataManager().setString(key(gameId), json, 0);
    } catch (IOException e) {
      logger.error("failed to store turn status of " + gameId, e);
    }
  }

  /**
   * Returns null both when nothing is stored and when the stored JSON cannot be parsed, so callers
   * cannot tell these two cases apart.
   */
  public static GainTurnStatus read(String gameId) {
    String json = GainPersistenceContext.getDataManager().getString(key(gameId));
    if (json == null) {
      return null;
    }
    try {
      return jsonMapper.readValue(json, GainTurnStatus.class);
    } catch (IOException e) {
      logger.warn("bad turn status of " + gameId + ": " + json, e);
      return null;
    }
  }

  /** Marks a game as finished with a reason; the entry expires after
   * CLOSED_TTL_SECONDS. */
  public static void storeClosed(String gameId, Collection<String> players, String reason) {
    try {
      String json = jsonMapper.writeValueAsString(new GainTurnStatus(new ArrayList<String>(players),
          new ArrayList<String>(), "CLOSED", reason));
      GainPersistenceContext.getDataManager().setString(key(gameId), json, CLOSED_TTL_SECONDS);
    } catch (IOException e) {
      logger.error("failed to store closed status of " + gameId, e);
    }
  }

}
