/*
 * Answer to a game creation, read from JSON by Jackson through the annotated constructor; callers
 * take the new game's id from getGameId.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class GainCreateGameResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String status;
	private final String gameId;

	/**
	 * Each JSON key fills the parameter of the same name, and an absent key gives null.
	 */
	@JsonCreator
	public GainCreateGameResponse(
			@JsonProperty("status") String status,
			@JsonProperty("gameId") String gameId)
	{
		this.status = status;
		this.gameId = gameId;
	}

	public String getGameId() { return gameId; }
}
