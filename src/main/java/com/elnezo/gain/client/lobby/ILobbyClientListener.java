package com.elnezo.gain.client.lobby;

import com.elnezo.gain.shared.commands.lobby.GainInviteMessage;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;

import java.util.List;

/**
 * Callbacks run while the client holds its listener lock. onSetGames arrives on a lobby pool
 * thread, the others on the caller's thread.
 */
public interface ILobbyClientListener {
	void onInvite(GainInviteMessage	msg);
	void onSetGames(List<GainGameInfoMessage> games);
	/**
	 * this user has joined a game
	 * @param player the player name assigned in the game
	 */
	default void onJoined(String	player) {};
	default void onGameOpened(String	gameID) {}; 
	
}
