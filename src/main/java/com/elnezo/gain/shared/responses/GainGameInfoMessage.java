package com.elnezo.gain.shared.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.elnezo.gain.shared.GainMessage;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.game.GamePhase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * immutable data object showing the game state at a given time snapshot (no live
 * updates)
 **/
@JsonIgnoreProperties(ignoreUnknown = true)
public class GainGameInfoMessage implements GainMessage {
	private static final long serialVersionUID = -2694065181833489785L;
	private final String gameId;
	private final GamePhase phase;
	private final boolean canJoin;
	private final boolean canPlay;
	private final boolean canStart;
	private final List<String> players;
	private final String description;
	private final String finishReason;
	// Map of playerId -> ms since the player was last seen; null when empty.
	@JsonProperty("playerLastSeenAges")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private final Map<String, Long> playerLastSeenAges;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		GainGameInfoMessage that = (GainGameInfoMessage) o;
		// All stored fields take part, so two snapshots differing only in ages are unequal.
		return canJoin == that.canJoin && canPlay == that.canPlay && canStart == that.canStart
				&& Objects.equal(gameId, that.gameId) && phase == that.phase
				&& Objects.equal(players, that.players)
				&& Objects.equal(description, that.description)
				&& Objects.equal(finishReason, that.finishReason)
				&& Objects.equal(playerLastSeenAges, that.playerLastSeenAges);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(gameId, phase, canJoin, canPlay, canStart, players, description,
				finishReason, playerLastSeenAges);
	}

	public GainGameInfoMessage(String gameId, boolean canJoin, boolean canPlay, boolean canStart, GamePhase phase,
			List<String> players, String description) {
		// The shorter constructors pass null for the missing finishReason and ages.
		this(gameId, canJoin, canPlay, canStart, phase, players, description, null, null);
	}

	public GainGameInfoMessage(String gameId, boolean canJoin, boolean canPlay, boolean canStart, GamePhase phase,
			List<String> players, String description, String finishReason) {
		this(gameId, canJoin, canPlay, canStart, phase, players, description, finishReason, null);
	}

	public GainGameInfoMessage(String gameId, boolean canJoin, boolean canPlay, boolean canStart, GamePhase phase,
			List<String> players, String description, String finishReason, Map<String, Long> playerLastSeenAges) {
		this.gameId = gameId;
		this.canJoin = canJoin;
		this.canPlay = canPlay;
		this.canStart = canStart;
		this.phase = phase;
		this.players = players;
		this.description = description;
		this.finishReason = finishReason;
		// An empty map is stored as null. NON_EMPTY then omits the field from JSON, and equals and
		// hashCode treat empty and absent maps alike.
		this.playerLastSeenAges = (playerLastSeenAges == null || playerLastSeenAges.isEmpty()) ? null
				: playerLastSeenAges;
	}

	public boolean canPlay() {
		return canPlay;
	}

	public boolean canStart() {
		return canStart;
	}

	public GamePhase getPhase() {
		return phase;
	}

	public String getGameId() {
		return gameId;
	}

	public List<String> getPlayers() {
		return players;
	}

	public String getFinishReason() {
		return finishReason;
	}

	/** Map of playerId -> ms since last seen; may be empty, never null. */
	public Map<String, Long> getPlayerLastSeenAges() {
		// Builds a new empty map on each call when none is stored, so writes to it are not kept.
		return playerLastSeenAges != null ? playerLastSeenAges : new HashMap<String, Long>();
	}

	/**
	 * True when the named player was seen within the last 8 seconds. Defaults
	 * false if no info is present.
	 */
	public boolean isPlayerConnected(String player) {
		// The bound is inclusive: an age of 8000 counts as connected and 8001 does not. A player
		// missing from the map, or no map at all, reads as not connected.
		Long age = playerLastSeenAges != null ? playerLastSeenAges.get(player) : null;
		return age != null && age <= 8000L;
	}

	public String getDescription() {
		return description;
	}

	public boolean canJoin() {
		return canJoin;
	}

	@Override
	public String toString() {
		return "GainGameInfoMessage{" + "gameId='" + gameId + '\'' + ", phase=" + phase + ", canJoin=" + canJoin
				+ ", canPlay=" + canPlay + ", canStart=" + canStart + ", players=" + players + ", description='"
				+ description + '\'' + '}';
	}

	/**
	 * get the first player id in the game who is associated with the given user
	 * 
	 * @param user
	 * @return the id to be used with the game or null
	 */
	public String getPlayerIdFromGame(String user) {
		// Matching is by prefix, so when one user has several players the first in list order
		// wins. A null players list throws NullPointerException.
		String myPlayerPrefix = GainServerProtocol.playerPrefix(user);
		for (String p : getPlayers()) {
			if (p.startsWith(myPlayerPrefix)) {
				return p;
			}

		}
		// no player of this user in the game
		return null;
	}
}
