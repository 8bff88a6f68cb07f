package com.elnezo.gain.shared.commands.lobby;

/**
 * En-route command declaring intent to invite another user to the specified game
 */
public class InviteCommand implements LobbyCommand {
	private static final long serialVersionUID = 1L;

	private final String gameID;
	private final String userID;

	public String getGameID() {
		return gameID;
	}

	public String getUserID() {
		return userID;
	}

	/**
	 * Game first, then user. Both are Strings, so swapped arguments still compile.
	 */
	public InviteCommand(String gameID, String userID) {
		this.gameID = gameID;
		this.userID = userID;
	}
}
