/*
 * Admin view of one game, built by Jackson through the annotated constructor. Every list or map
 * parameter that arrives null is replaced by a new empty ArrayList or HashMap, so no collection
 * getter returns null. The id, title, phase, finish reason and turn are stored exactly as given,
 * so the string fields may still be null.
 */
package com.elnezo.gain.shared.rest.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Summary of a game as seen by the admin API.
 *
 * Collections are never null; missing values become empty. This is immutable.
 */
public class GainAdminGameSummary implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String gameId;
	private final String title;
	private final String phase;
	/**
	 * turn is a primitive int, so a missing JSON value becomes 0 rather than null.
	 */
	private final int turn;
	private final List<String> players;
	private final List<String> waitingFor;
	private final String finishReason;
	/**
	 * The map values are boxed Long and Integer, so a single entry can still hold null even though
	 * the map itself never is.
	 */
	private final Map<String, Long> playerLastSeenAges;
	private final Map<String, Integer> committedPieceCounts;
	private final Map<String, Object> gameExtensionData;

	@JsonCreator
	public GainAdminGameSummary(
			@JsonProperty("gameId") String gameId,
			@JsonProperty("title") String title,
			@JsonProperty("phase") String phase,
			@JsonProperty("turn") int turn,
			@JsonProperty("players") List<String> players,
			@JsonProperty("waitingFor") List<String> waitingFor,
			@JsonProperty("finishReason") String finishReason,
			@JsonProperty("playerLastSeenAges") Map<String, Long> playerLastSeenAges,
			@JsonProperty("committedPieceCounts") Map<String, Integer> committedPieceCounts,
			@JsonProperty("gameExtensionData") Map<String, Object> gameExtensionData) {
		this.gameId = gameId;
		this.title = title;
		this.phase = phase;
		this.turn = turn;
		// The caller's list is kept, not copied, so later changes to it show through getPlayers;
		// only a null is swapped for a fresh list.
		this.players = players != null ? players : new ArrayList<>();
		this.waitingFor = waitingFor != null ? waitingFor : new ArrayList<>();
		this.finishReason = finishReason;
		this.playerLastSeenAges = playerLastSeenAges != null ? playerLastSeenAges : new HashMap<>();
		this.committedPieceCounts = committedPieceCounts != null ? committedPieceCounts : new HashMap<>();
		// gameExtensionData has Object values, so Jackson fills it with its generic JSON types
		// such as maps, lists, strings, numbers and booleans.
		this.gameExtensionData = gameExtensionData != null ? gameExtensionData : new HashMap<>();
	}

	public String getGameId() { return gameId; }
	public String getTitle() { return title; }
	public String getPhase() { return phase; }
	public int getTurn() { return turn; }
	public List<String> getPlayers() { return players; }
	public List<String> getWaitingFor() { return waitingFor; }
	public String getFinishReason() { return finishReason; }
	public Map<String, Long> getPlayerLastSeenAges() { return playerLastSeenAges; }
	public Map<String, Integer> getCommittedPieceCounts() { return committedPieceCounts; }
	public Map<String, Object> getGameExtensionData() { return gameExtensionData; }
}
