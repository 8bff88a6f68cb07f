/*
 * Answer to a join request: a status, the game id, the user name and the player name the server
 * gave that user in the game.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class GainJoinGameResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String status;
	private final String gameId;
	private final String userName;
	private final String playerName;

	/**
	 * Every field is a String, so a key missing from the JSON comes in as null and is not checked
	 * here.
	 */
	@JsonCreator
	public GainJoinGameResponse(
			@JsonProperty("status") String status,
			@JsonProperty("gameId") String gameId,
			@JsonProperty("userName") String userName,
			@JsonProperty("playerName") String playerName)
	{
		this.status = status;
		this.gameId = gameId;
		this.userName = userName;
		this.playerName = playerName;
	}

	public String getPlayerName() { return playerName; }
}
