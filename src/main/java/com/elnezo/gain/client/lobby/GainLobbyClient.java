/*
 * Acts for the user held in an ILobby against the game server's REST API and reports games,
 * invites, joins and opened games to registered ILobbyClientListeners. connect must succeed first:
 * it registers and then logs in the user before storing the REST client, and rest() throws
 * IOException until then. listGames refreshes the keep-alive time and sends the game list to
 * listeners on a shared two-thread pool. Invites are reported on the calling thread, once per game
 * id. createGameClient builds a GameClient from the lobby's server and password through the
 * factory, if one is set.
 */
package com.elnezo.gain.client.lobby;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.elnezo.gain.client.GameClient;
import com.elnezo.gain.client.GameClientArgs;
import com.elnezo.gain.client.GameClientFactory;
import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.shared.commands.lobby.GainInviteMessage;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;
import com.elnezo.gain.shared.rest.GainInviteInfo;
import com.elnezo.gain.shared.rest.GainRegisterUserResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GainLobbyClient {
	private GainRestClient restClient;
	protected final Logger logger;
	private final ILobby lobby;	
	/**
	 * Volatile because setGames writes it and getKeepAliveAge may read it on other threads; the
	 * constructor sets it, so the age starts near zero.
	 */
	private volatile long lastGoodKeepAlive;
	
	/**
	 * Each add, remove and iteration synchronises on this list itself, so listeners can be added
	 * or removed while notifications are in progress.
	 */
	private final List<ILobbyClientListener> listeners=new LinkedList<ILobbyClientListener>();
	/**
	 * Game ids of invites already reported to listeners; disconnect does not clear this set.
	 */
	private final Set<String> reportedInvites = new HashSet<>();
	/**
	 * A static pool shared by all instances, with two threads named lobby_0 and lobby_1.
	 */
	public static ExecutorService lobbyExecutionService;
	static {
		ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
		tfb.setNameFormat("lobby_%d");
		lobbyExecutionService = Executors.newFixedThreadPool(2, tfb.build());	
	}
	
	public void addListener(ILobbyClientListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Milliseconds since the last game list arrived: if the last list came at 10000 and it is now
	 * 13500, the result is 3500.
	 */
	public long getKeepAliveAge() {
		long now = System.currentTimeMillis();
		long lastKeepAliveAge = now-lastGoodKeepAlive;
		return lastKeepAliveAge;
	}

	public void removeListener(ILobbyClientListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	private GameClientFactory gameClientFactory;
	
	public GameClientFactory getGameClientFactory() {
		return gameClientFactory;
	}

	public void setGameClientFactory(GameClientFactory gameClientFactory) {
		this.gameClientFactory = gameClientFactory;
	}

	public GainLobbyClient(GameClientFactory	gameClientFactory,	ILobby lobby) {
		this(lobby);
		this.gameClientFactory = gameClientFactory;
	}
	
	public GainLobbyClient(ILobby lobby){
		// The identity hash in the logger name tells instances apart in the logs.
		logger = LoggerFactory.getLogger("GainLobbyClient_"+hashCode());
		lastGoodKeepAlive = System.currentTimeMillis();
		this.lobby = lobby;
	}
	
	public boolean isLocal() {
		return false;
	}

	public ILobby getModel() {
		return lobby;
	}

	private void showMessage(String msg) {
		logger.info(msg);
	}
		
	private void addInvite(GainInviteMessage invite) {
		logger.info("invite received:"+invite);
		// Listeners run on the caller's thread while the list lock is held.
		synchronized (listeners) {
			for (ILobbyClientListener listener:listeners)
				listener.onInvite(invite);
		}
	}

	private void setGames(final List<GainGameInfoMessage> games) {
		lastGoodKeepAlive = System.currentTimeMillis();
		logger.trace("got games#"+games.size()+" @ "+lastGoodKeepAlive);
		// Listeners are notified on the pool, so setGames returns before they run, and the
		// keep-alive time is already updated.
		lobbyExecutionService.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					for (ILobbyClientListener listener:listeners)
						listener.onSetGames(games);
				}
			}
		});
	}	
	
	
	public GameClient createGameClient(String _player){
		GainServerAddress gameServer	= lobby.getServer();
		String gameUser					= _player;
		String gamePassword				= lobby.getPassword();
		
		GameClientArgs args = new GameClientArgs(gameUser, gamePassword, gameServer);
		// Returns null when no factory is set; the server and password are read from the lobby
		// either way.
		if (gameClientFactory==null) return null;
		GameClient gameClient = gameClientFactory.createGameClient(args);
		return gameClient;
	}
	public GainRestClient getRestClient() {
		return restClient;
	}

	public void setRestClient(GainRestClient restClient) {
		this.restClient = restClient;
	}

	/**
	 * Every server operation goes through this check, so calling it before connect fails with
	 * IOException rather than a NullPointerException.
	 */
	private GainRestClient rest() throws IOException {
		if (restClient == null) {
			throw new IOException("lobby client is not connected");
		}
		return restClient;
	}

	public void openGame(GameConfiguration configuration) throws IOException {
		// Listeners hear about the game only after the server returns its id; a failure throws
		// before any notification.
		String gameId = rest().createGame(lobby.getUser(), configuration);
		showMessage("game opened : " + gameId);
		synchronized (listeners) {
			for (ILobbyClientListener listener : listeners) {
				listener.onGameOpened(gameId);
			}
		}
	}

	public void invite(String gameId, String userName) throws IOException {
		rest().sendInvite(gameId, lobby.getUser(), userName);
	}

	public void sendJoinSignal(String gameID, String slotId) throws IOException {
		logger.info("trying to join game : " + gameID + " on slot " + slotId);
		String playerName = rest().joinGame(gameID, lobby.getUser(), slotId);
		logger.info("joined :" + playerName);
		synchronized (listeners) {
			for (ILobbyClientListener listener : listeners) {
				listener.onJoined(playerName);
			}
		}
	}

	public void listGames() throws IOException {
		List<GainGameInfoMessage> games = rest().listGamesDetailed(lobby.getUser());
		setGames(games);
		for (GainInviteInfo invite : rest().getUserInvites(lobby.getUser())) {
			boolean isNew;
			synchronized (reportedInvites) {
				// add returns false for a game id already seen, so the same invite is not reported
				// again on later polls.
				isNew = reportedInvites.add(invite.getGameId());
			}
			if (isNew) {
				addInvite(new GainInviteMessage(invite.getInviter(), invite.getGameId(), ""));
			}
		}
	}
	/**
	 * no-op if already connected
	 * 
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws InterruptedException
	 */
	public synchronized void connect() throws NumberFormatException, IOException, InterruptedException {
		GainServerAddress gameServer = lobby != null ? lobby.getServer() : null;
		int port = gameServer != null ? gameServer.getPort() : 0;
		if (port > 0 && restClient == null) {
			String host = gameServer.getHostName();
			if (host == null || host.trim().isEmpty() || "localhost".equalsIgnoreCase(host)) {
				host = "127.0.0.1";
			}
			String baseUrl = "http://" + host + ":" + port;
			GainRestClient newRest = new GainRestClient(baseUrl);
			// If registration or login fails, the new client is closed and restClient stays null,
			// so a later connect can try again.
			try {
				GainRegisterUserResponse registered = newRest.registerUser(lobby.getUser(), lobby.getPassword());
				if (!registered.isSuccess())
					throw new IOException("failed to register user " + lobby.getUser() + ": " + registered.getMessage());
				// registered/ensured; now login to establish a REST session
				newRest.logIn(lobby.getUser(), lobby.getPassword());
			} catch (IOException e) {
				newRest.close();
				throw e;
			}
			// Assigned only after login succeeds, so isConnected never reports a half-set-up
			// client.
			restClient = newRest;
			logger.info("GainLobbyClient connected via REST: {} as {}", baseUrl, lobby.getUser());
		}
	}

	/**
	 * Synchronised like connect, so a disconnect cannot interleave with a connection in progress.
	 */
	public synchronized void disconnect() {
		if (restClient != null) {
			restClient.close();
			restClient = null;
		}
	}

	public boolean isConnected() {
		return restClient != null;
	}

	public void leaveGame(String gameId) throws IOException {
		rest().leaveGame(gameId, lobby.getUser());
	}

	public void closeGame(String gameId) throws IOException {
		rest().closeGame(gameId);
	}
}
