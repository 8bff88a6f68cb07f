package com.elnezo.gain.shared.commands.lobby;

/**
 * En-route command declaring intent to cancel a game *before* it has started 
 */
public class CloseGameCommand implements LobbyCommand {
	private static final long serialVersionUID = 1L;

	private final String gameID;

	public String getGameID() {
		return gameID;
	}

	/**
	 * gameID is stored as given; null is not rejected here.
	 */
	public CloseGameCommand(String gameID) {
		this.gameID = gameID;
	}
}
