package com.elnezo.hexgain.client.ai;

import com.elnezo.gain.client.GameClient;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.ILobby;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class handles the non do-bot related job of managing the ai users - creating new games, starting games, joining -
 * simulates the playing habit of an average user. This is NOT robot in the "DoBot" sense of the word. for doBot see
 * {@link AIPlayer}
 *
 */
public class AIUser {
	private static Logger logger = LoggerFactory.getLogger(AIUser.class.getSimpleName());
	private static final int DELAY_AUTOJOIN_MS = 1000;
	final GainLobbyClient lobbyClient;
	private final ILobby lobby;
	private final Map<String, GameClient> gameClients = new HashMap<String, GameClient>();
	private final int minGames;
	/**
	 * Game ids that startGame was called for. This set is never cleared, so each game is started
	 * at most once from here.
	 */
	private final Set<String> gamesStartedByMe = new HashSet<>();
	AILobbyClientListener lobbyClientListener;

	/**
	 * create ai user on a server.
	 */
	public AIUser(GainLobbyClient lobbyClient, int minGames) {
		this.lobbyClient = lobbyClient;
		this.lobbyClientListener = new AILobbyClientListener(this);
		lobbyClient.addListener(lobbyClientListener);
		lobby = lobbyClient.getModel();
		this.minGames = minGames;
	}

	/**
	 * starts one of my joined games that can start, or joins a waiting game, or creates a new game when fewer than
	 * minGames unfinished games are mine.
	 * 
	 * @throws IOException
	 */
	public void launchCreateGamesIfBored() throws IOException {

		// A game id appears once per player of mine in it, so size() can count one game twice.
		List<String> myGames = getMyUnfinishedGames(); // see if already joined
		boolean didAction = false;
		// At most one start or one join happens per pass, because each action breaks out of the
		// loop.
		for (GainGameInfoMessage gim : lobbyClientListener.getGames()) {
			if (myGames.contains(gim.getGameId())) {
				if (gim.getPhase() == GamePhase.CAN_START) { // already joined, start
					GameClient gameClient = gameClients.get(gim.getGameId());
					// The client is created by launchMissingGameClients. Until it exists, the game
					// is skipped and retried on a later pass.
					if (gameClient == null) {
						logger.info("no client yet for unstarted game:" + gim.getGameId());
						continue;
					}
					if (gamesStartedByMe.contains(gim.getGameId())) {
						logger.warn(
								"already started this one:" + gim.getGameId() + " , but it is still not started ?");
						continue;
					}
					logger.info("starting:" + gim.getGameId());
					gameClient.startGame();
					gamesStartedByMe.add(gim.getGameId());
					didAction = true;
					break;
				}
			} else {
				// Joining is allowed up to minGames + 3 entries. Example: with minGames 2, waiting
				// games are joined while myGames.size() is below 5.
				if (myGames.size() < minGames + 3) {// not already joined, join if it is waiting
					if (gim.getPhase() == GamePhase.CANT_START) {
						logger.info("joining:" + gim.getGameId());
						// FIXME use user's perfered scenario
						lobbyClient.sendJoinSignal(gim.getGameId(), "?");
						didAction = true;
						break;
					}
				}
			}
		}
		// A game is only created when nothing else was done. With minGames 0, no game is ever
		// created.
		if (!didAction && myGames.size() < minGames) {
			lobbyClient.openGame(new GameConfiguration(
					lobby.getUser() + "'s Game (bored)", lobby.getScenario(), false));
			logger.info("creating idle game for user " + lobby.getUser());
		}
	}

	private void ensureConnected() {
		// Retries every second until connected. Failures are only logged, so this blocks
		// indefinitely while the server is unreachable.
		while (!lobbyClient.isConnected()) {
			try {
				Thread.sleep(1000);
				logger.info("connecting...");
				lobbyClient.connect();
			} catch (NumberFormatException | IOException | InterruptedException e1) {
				logger.info("failed to reconnect:" + e1.getMessage());
			}
		}
	}

	/**
	 * this method loops indefinitely and examines the scene locally
	 */
	public void userAiLoop() {
		// Order per pass: reconnect, sync clients with the last known games, request a fresh
		// listing, then act. The decision uses whatever list the listener holds at that moment.
		for (;;) {
			ensureConnected();
			launchMissingGameClients();
			try {
				lobbyClient.listGames();
				launchCreateGamesIfBored();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	public void launchMissingGameClients() {
		// createClients
		Set<String> clientsWithoutGames = createNewClientsAndReturnDangling();

		// kill dangling clients
		if (!clientsWithoutGames.isEmpty()) {
			for (String dangling : clientsWithoutGames) {
				logger.info("removing dangling client:" + dangling);
				GameClient client = gameClients.get(dangling);
				if (client.isRunning()) {
					logger.warn("should not happen - terminating dangling client:" + dangling);
					client.terminate();
				}
				// Removed from the map whether or not it was still running.
				gameClients.remove(dangling);
			}
		}
	}

	private Set<String> createNewClientsAndReturnDangling() {
		String myPlayerPrefix = GainServerProtocol.playerPrefix(lobby.getUser());
		// Starts with every known client id and drops each id still listed. What remains are
		// clients whose game is no longer listed.
		Set<String> clientsWithoutGames = new HashSet<>(gameClients.keySet());
		for (GainGameInfoMessage gameInfo : lobbyClientListener.getGames()) {
			clientsWithoutGames.remove(gameInfo.getGameId());
			for (String player : gameInfo.getPlayers()) {
				if (player.startsWith(myPlayerPrefix)) {
					if (!gameClients.containsKey(gameInfo.getGameId())) {
						GameClient gameClient = lobbyClient.createGameClient(player);
						// A null client is not stored, so creation is retried on the next pass.
						if (gameClient != null) {
							gameClient.activate();
							gameClients.put(gameInfo.getGameId(), gameClient);
						}

					}
				}

			}
		}
		return clientsWithoutGames;
	}

	private List<String> getMyUnfinishedGames() {
		String myPlayerPrefix = GainServerProtocol.playerPrefix(lobby.getUser());
		List<String> ret = new LinkedList<String>();
		for (GainGameInfoMessage gameInfo : lobbyClientListener.getGames()) {
			// TODO this code smells like SQL written in Java. refactor.
			if (gameInfo.getPhase() != GamePhase.FINISHED) {

				for (String player : gameInfo.getPlayers()) {
					if (player.startsWith(myPlayerPrefix)) {
						ret.add(gameInfo.getGameId());
					}
				}
			}
		}
		return ret;
	}

}
