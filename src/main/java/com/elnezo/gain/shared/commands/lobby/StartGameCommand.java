package com.elnezo.gain.shared.commands.lobby;

/**
 * En-route command declaring intent to start an existing - but not-yet-operational game.
 */
public class StartGameCommand implements LobbyCommand {
	private static final long serialVersionUID = 1L;

	private final String gameID;

	public String getGameID() {
		return gameID;
	}

	/**
	 * gameID is stored as given; null is not rejected here.
	 */
	public StartGameCommand(String gameID) {
		this.gameID = gameID;
	}
}
