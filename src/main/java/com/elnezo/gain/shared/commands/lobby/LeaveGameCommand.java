package com.elnezo.gain.shared.commands.lobby;

/**
 * En-route command declaring intent to un-assign from a existing - but not-yet-operational game.
 */
public class LeaveGameCommand implements LobbyCommand {
	private static final long serialVersionUID = 1L;

	private final String gameID;

	public String getGameID() {
		return gameID;
	}

	/**
	 * gameID is stored as given; null is not rejected here.
	 */
	public LeaveGameCommand(String gameID) {
		this.gameID = gameID;
	}
}
