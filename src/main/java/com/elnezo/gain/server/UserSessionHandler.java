/*
 * Serves the requests of one user, named at construction. Listing walks every game known to
 * GainServer, computes the user's permissions for each, and returns info only for games the user
 * may view.
 */
package com.elnezo.gain.server;

import com.elnezo.gain.infra.platform.persistence.GainNameNotBoundException;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.server.rest.PlayerConnectionTracker;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;
import com.elnezo.gain.shared.responses.GainServerControlResponse;
import com.elnezo.gain.shared.responses.GainServerControlResponseList;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles client requests for a single user.
 */
public class UserSessionHandler {
    private static final Logger logger = LoggerFactory.getLogger(UserSessionHandler.class.getSimpleName());
	
	
	private final String name; 
	
	public UserSessionHandler(String _name) { 
		name = _name;
		logger.info(String.format("New user session created: %s" ,this));
		
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public synchronized String toString() {
		return getName(); 
	}
	
	String playerName(GainGame game) {
		// Player names are derived from the user name and the game name, so one user has a
		// distinct player name in each game.
		return GainServerProtocol.playerName(getName(),game.getName());
	}
	

	
	public GainServerControlResponse handleListSignal() {
		List<GainGameInfoMessage> games = new LinkedList<GainGameInfoMessage>();
		for (String gameName: GainServer.getAllGameNames())
		{
			GainGame game;
			try {
				game = GainServer.getGame(gameName);
			} catch (GainNameNotBoundException | IOException e) {
				logger.error("failed to get game:"+gameName);
				continue;
			}
		
			// Join and view permissions are checked against the user name, while play and start
			// permissions are checked against the per-game player name.
			boolean canJoin = game.canJoin(getName());
			boolean canView = game.canView(getName());
			boolean canPlay = game.canPlay(playerName(game));
			boolean canStart = game.canStart(playerName(game));
			
			if (canView) {
				// Connection ages are looked up only for the games that are returned, keyed by the
				// game's current players.
				Map<String, Long> ages = PlayerConnectionTracker.getPlayerAges(gameName, game.getPlayers());
				GainGameInfoMessage gim = new GainGameInfoMessage(
						gameName,
						canJoin, 
						canPlay, 
						canStart, 
						game.getPhase(),
						game.getPlayers(),
						game.getDescription(),
						game.getFinishReason(),
						ages);
				games.add(gim);
			}
		}
		
		return new GainServerControlResponseList(GainServerControlResponse.ServerResponse.LISTED_SIGNAL, games);
	}


}
