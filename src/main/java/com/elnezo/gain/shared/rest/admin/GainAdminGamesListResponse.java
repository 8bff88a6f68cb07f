/*
 * Carries a list of game summaries and a total count; a null list is replaced by an empty
 * ArrayList before it is stored.
 */
package com.elnezo.gain.shared.rest.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Admin response listing game summaries with a total count.
 */
public class GainAdminGamesListResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<GainAdminGameSummary> games;
	private final int totalCount;

	@JsonCreator
	public GainAdminGamesListResponse(
			@JsonProperty("games") List<GainAdminGameSummary> games,
			@JsonProperty("totalCount") int totalCount) {
		this.games = games != null ? games : new ArrayList<>();
		// totalCount is stored as sent and is not checked against games.size().
		this.totalCount = totalCount;
	}

	public List<GainAdminGameSummary> getGames() { return games; }
	public int getTotalCount() { return totalCount; }
}
