/*
 * Summary of one game as JSON: its id, phase, player names, current time and description, plus an
 * optional finish reason set after construction.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GainGameSummaryResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String gameId;
	private final String phase;
	private final List<String> players;
	private final int currentTime;
	private final String description;
	/**
	 * Not a constructor parameter, so it is filled only through setFinishReason, which Jackson
	 * also calls for a "finishReason" key; otherwise it stays null.
	 */
	private String finishReason;  // nullable

	@JsonCreator
	public GainGameSummaryResponse(
			@JsonProperty("gameId") String gameId,
			@JsonProperty("phase") String phase,
			@JsonProperty("players") List<String> players,
			@JsonProperty("currentTime") int currentTime,
			@JsonProperty("description") String description)
	{
		this.gameId = gameId;
		this.phase = phase;
		// A null player list becomes an empty list, and a given list is copied.
		this.players = (players != null) ? new ArrayList<>(players) : new ArrayList<>();
		this.currentTime = currentTime;
		this.description = description;
	}

	/**
	 * No check is made, so passing null clears a reason that was set before.
	 */
	public void setFinishReason(String finishReason) { this.finishReason = finishReason; }
}
