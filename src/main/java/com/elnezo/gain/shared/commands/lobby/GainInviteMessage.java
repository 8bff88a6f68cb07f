/*
 * Immutable lobby command carrying an invitation: who invites, which game, and a free-text
 * message, all fixed by the constructor.
 */
package com.elnezo.gain.shared.commands.lobby;

/**
 * En-route command sending game invitation from one client to another 
 */
public class GainInviteMessage implements LobbyCommand {

	/**
	 * Each field is wrapped in single quotes, so a null field prints as 'null'.
	 */
	@Override
	public String toString() {
		return "GainInviteMessage{" +
				"inviter='" + inviter + '\'' +
				", gameID='" + gameID + '\'' +
				", inviteMessage='" + inviteMessage + '\'' +
				'}';
	}

	private static final long serialVersionUID = 1L;

	private final String inviter;
	private final String gameID;
	private final String inviteMessage;

	public String getInviter() {
		return inviter;
	}

	public String getGameID() {
		return gameID;
	}

	public String getInviteMessage() {
		return inviteMessage;
	}

	public GainInviteMessage(String inviter, String gameID, String inviteMessage) {
		this.inviter = inviter;
		this.gameID = gameID;
		this.inviteMessage = inviteMessage;
	}
}
