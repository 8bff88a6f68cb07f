/*
 * Accepts each lobby invite for an AI user and keeps the latest game list. Each invite is answered
 * on its own thread by sending a join signal for the invited game through the AIUser's lobby
 * client. Each game-list update replaces the stored list, which AIUser reads through getGames when
 * it decides what to start, join or create.
 */
package com.elnezo.hexgain.client.ai;

import com.elnezo.gain.client.lobby.ILobbyClientListener;
import com.elnezo.gain.shared.commands.lobby.GainInviteMessage;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AILobbyClientListener implements ILobbyClientListener {
	private static Logger logger = LoggerFactory.getLogger(AILobbyClientListener.class.getSimpleName());

	private final AIUser aiUser;
	List<GainGameInfoMessage> games = new LinkedList<>();

	AILobbyClientListener(AIUser aiUser) {
		this.aiUser = aiUser;
	}

	@Override
	public void onInvite(final GainInviteMessage invite) {
		logger.info("starting thread to auto-accept invite:" + invite);
		// The join is sent from a new thread, so onInvite returns before the network send happens;
		// a failed send is only logged.
		Thread autojointhread = new Thread() {
			public void run() {
				try {
					aiUser.lobbyClient.sendJoinSignal(invite.getGameID(), "?");
				} catch (IOException e) {
					logger.warn("failed to send join", e);
				}
			};
		};
		// Naming the thread after the game ID ties its log lines to that invite.
		autojointhread.setName("autoJoinInvite_" + invite.getGameID());
		autojointhread.start();
	}

	@Override
	public void onSetGames(List<GainGameInfoMessage> games) {
		logger.trace("games were re-set:" + games);
		// The given list is stored as is, so later getGames calls return whatever list the last
		// update supplied.
		this.games = games;
	}

	public List<GainGameInfoMessage> getGames() {
		return games;
	}
}
