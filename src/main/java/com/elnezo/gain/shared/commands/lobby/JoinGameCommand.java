package com.elnezo.gain.shared.commands.lobby;

/**
 * En-route command declaring intent to join an existing - but not-yet-operational game.
 */
public class JoinGameCommand implements LobbyCommand {

	/**
	 * Sentinel slotID for an undefined slot; compare with this constant rather than repeating the
	 * literal.
	 */
	public static final String UNDEFINED_SLOT = "?";
	private static final long serialVersionUID = 1L;

	private final String gameID;

	public String getSlotID() {
		return slotID;
	}

	private final String slotID;

	public String getGameID() {
		return gameID;
	}

	/**
	 * slotID may be UNDEFINED_SLOT; neither argument is checked here.
	 */
	public JoinGameCommand(String gameID,String slotID) {

		this.gameID = gameID;
		this.slotID = slotID;
	}
}
