/*
 * Control response whose payload is a list of game info messages rather than a string argument, so
 * its inherited args is always null.
 */
package com.elnezo.gain.shared.responses;

import java.util.List;

public class GainServerControlResponseList extends GainServerControlResponse {
	private final static long serialVersionUID = 1L;

	private final List<GainGameInfoMessage> games;

	public GainServerControlResponseList(ServerResponse response, List<GainGameInfoMessage> games) {
		super(response, null);
		this.games = games;
	}

	/**
	 * @return list of games and human readable descriptions
	 */
	public List<GainGameInfoMessage> getGames() {
		return games;
	}
}
