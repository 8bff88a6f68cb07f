/*
 * Reports a game's turn state: the players, those still waited on, a phase string, a finish
 * reason, a turn number and an optional map of last-seen ages per player. Instances are immutable,
 * and withPlayerLastSeenAges produces a copy carrying new ages. The map is stored as null when
 * empty, and getPlayerLastSeenAges and isPlayerConnected both treat null as having no entries.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GainTurnStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    // Phase marker for a closed game.
    public static final String PHASE_CLOSED = "CLOSED";

    private final List<String> players;
    private final List<String> waitingFor;
    private final String phase;
    private final String finishReason;
    private final int turn;
    /**
     * NON_EMPTY drops the field from written JSON when it is null or empty, matching the
     * constructor's empty-to-null rule.
     */
    @JsonProperty("playerLastSeenAges")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final Map<String, Long> playerLastSeenAges;  // per-player "last seen" age; null when empty

    /**
     * Defaults turn to 0 and leaves the age map null.
     */
    public GainTurnStatus(List<String> players, List<String> waitingFor, String phase, String finishReason) {
        this(players, waitingFor, phase, finishReason, null, 0);
    }

    public GainTurnStatus(List<String> players, List<String> waitingFor, String phase, String finishReason, int turn) {
        this(players, waitingFor, phase, finishReason, null, turn);
    }

    @JsonCreator
    public GainTurnStatus(@JsonProperty("players") List<String> players,
                          @JsonProperty("waitingFor") List<String> waitingFor,
                          @JsonProperty("phase") String phase,
                          @JsonProperty("finishReason") String finishReason,
                          @JsonProperty("playerLastSeenAges") Map<String, Long> playerLastSeenAges,
                          @JsonProperty("turn") int turn) {
        // Null players or waitingFor lists become empty lists, so their getters never return null.
        this.players = players != null ? players : new ArrayList<>();
        this.waitingFor = waitingFor != null ? waitingFor : new ArrayList<>();
        this.phase = phase;
        this.finishReason = finishReason;
        // Collapsing an empty map to null keeps a single representation for having no ages.
        this.playerLastSeenAges = (playerLastSeenAges != null && !playerLastSeenAges.isEmpty()) ? playerLastSeenAges : null;
        this.turn = turn;
    }

    public List<String> getPlayers() { return players; }

    public List<String> getWaitingFor() { return waitingFor; }

    public String getPhase() { return phase; }

    public String getFinishReason() { return finishReason; }

    // Per-player "last seen" age; maps to the playerLastSeenAges wire field. Empty when absent.
    public Map<String, Long> getPlayerLastSeenAges() { return playerLastSeenAges != null ? playerLastSeenAges : new HashMap<>(); }

    /**
     * The copy shares the same list references with this instance and differs only in its ages; an
     * empty or null map yields a copy with no ages.
     */
    public GainTurnStatus withPlayerLastSeenAges(Map<String, Long> ages) {
        return new GainTurnStatus(players, waitingFor, phase, finishReason, ages, turn);
    }

    public int getTurn() { return turn; }

    // Whether a player is considered connected, from their last-seen age. Absent age counts as not connected.
    public boolean isPlayerConnected(String player) {
        Long age = playerLastSeenAges != null ? playerLastSeenAges.get(player) : null;
        // The bound is inclusive: an age of 8000 counts as connected, while 8001 does not.
        return age != null && age <= 8000L;
    }
}
