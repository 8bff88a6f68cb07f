/*
 * Keep-alive message carrying the client's send timestamp, a map of player statuses and the game
 * phase, all fixed at construction and exposed through getters.
 */
package com.elnezo.gain.shared.responses;

import com.elnezo.gain.shared.GainMessage;
import com.elnezo.gain.shared.game.GamePhase;

import java.util.Map;

public class KeepAliveMessage implements GainMessage {
	private static final long serialVersionUID = 1L;
	/**
	 * the client timestamp when it sent the message
	 */
	private final long clientSendTimeStamp;
	/**
	 * The map is held as passed in, so the caller's later edits to it are visible here.
	 */
	private final Map<String, PlayerStatus> playerStatuses;
	private final GamePhase gamePhase;

	public Map<String, PlayerStatus> getPlayerStatuses() {
		return playerStatuses;
	}

	public GamePhase getGamePhase() {
		return gamePhase;
	}

	/**
	 * @param clientSendTimeStamp
	 * @param playerStatuses
	 * @param gamePhase
	 */
	public KeepAliveMessage(long clientSendTimeStamp, Map<String, PlayerStatus> playerStatuses, GamePhase gamePhase) {
		this.clientSendTimeStamp = clientSendTimeStamp;
		this.playerStatuses = playerStatuses;
		this.gamePhase = gamePhase;
	}

	public long getClientSendTimeStamp() {
		return clientSendTimeStamp;
	}
}
