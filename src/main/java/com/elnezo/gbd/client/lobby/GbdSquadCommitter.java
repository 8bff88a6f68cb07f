package com.elnezo.gbd.client.lobby;

import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.ILobbyClientListener;
import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.client.rest.GainRestRejectedException;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.commands.game.GainCommitAsset;
import com.elnezo.gain.shared.commands.game.GainPlayerReady;
import com.elnezo.gain.shared.commands.lobby.GainInviteMessage;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client half of <b>ready-from-presets</b>: commits the user's saved assets into each of their
 * CANT_START games and marks the player ready.
 * A refusal is reported once per reason per game.
 */
public class GbdSquadCommitter implements ILobbyClientListener {

	private static final Logger logger = LoggerFactory.getLogger(GbdSquadCommitter.class.getSimpleName());

	/**
	 * Holds one committer per lobby client instance.
	 */
	private static final java.util.Map<GainLobbyClient,GbdSquadCommitter> attached = new WeakHashMap<>();

	/** attaches one committer per lobby client; further calls for the same client are ignored **/
	public static synchronized void attach(GainLobbyClient lobbyClient , RefusalListener onRefused) {
		if (attached.containsKey(lobbyClient)) return; // a fresh client instance attaches its own
		GbdSquadCommitter committer = new GbdSquadCommitter(lobbyClient,onRefused);
		attached.put(lobbyClient,committer);
		lobbyClient.addListener(committer);
	}

	public interface RefusalListener { void refused(String reason); }

	private final GainLobbyClient lobbyClient;
	private final RefusalListener onRefused;
	/**
	 * A single thread, so passes run in order and never overlap. As a daemon it does not keep the
	 * JVM alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(
			r -> { Thread t = new Thread(r, "GbdSquadCommitter"); t.setDaemon(true); return t; });
	private final AtomicBoolean busy = new AtomicBoolean();
	// last refusal reason per game, so a repeated refusal is reported only once
	private final Map<String,String> refusals = new ConcurrentHashMap<>();

	private GbdSquadCommitter(GainLobbyClient lobbyClient , RefusalListener onRefused) {
		this.lobbyClient = lobbyClient;
		this.onRefused   = onRefused;
	}

	@Override public void onInvite(GainInviteMessage invite) { }

	/**
	 * Only CANT_START games are checked. A player belongs to this user when its name starts with
	 * the user's player prefix.
	 */
	@Override public void onSetGames(List<GainGameInfoMessage> games) {
		String user = lobbyClient.getModel().getUser();
		String myPlayerPrefix = GainServerProtocol.playerPrefix(user);
		List<String> myPlayers = new ArrayList<>();
		for (GainGameInfoMessage gameInfo : games) {
			if (gameInfo.getPhase() != GamePhase.CANT_START) continue;
			for (String player : gameInfo.getPlayers()) {
				if (player.startsWith(myPlayerPrefix)) myPlayers.add(player);
			}
		}
		// A refresh that arrives while a pass is running is dropped, not queued; the next refresh
		// after the pass checks again.
		if (myPlayers.isEmpty() || !busy.compareAndSet(false,true)) return;
		// commit off the listener thread, one pass at a time
		worker.execute(() -> {
			try {
				for (String player : myPlayers) reconcile(user,player);
			} finally {
				busy.set(false);
			}
		});
	}

	/**
	 * Assets are committed first and ready is sent last. A player the game is not waiting for is
	 * left alone.
	 */
	private void reconcile(String user , String player) {
		String gameId = GainServerProtocol.gameName(player);
		GainRestClient rest = lobbyClient.getRestClient();
		if (rest == null) return; // no REST client yet; the next list refresh retries
		try {
			if (!rest.getTurnStatus(gameId).getWaitingFor().contains(player)) return; // not waiting for this player
			List<Entity> squad = rest.getUserAssets(user).getEntities();
			for (Entity asset : squad) {
				rest.configure(gameId,user,new GainCommitAsset(EntityShared.getId(asset)));
			}
			rest.configure(gameId,user,new GainPlayerReady());
			// Success clears the stored refusal, so a later identical refusal is reported again.
			refusals.remove(gameId);
			logger.info("committed " + squad.size() + " assets and ready: " + player);
		} catch (GainRestRejectedException e) {
			// Only 400 counts as a squad refusal. Other codes neither notify nor change the stored
			// refusal.
			if (e.getCode() != 400) {
				// not a refusal of the squad; only logged
				logger.info("squad commit for " + player + " not run: " + e.getCode() + " " + e.getReason());
				return;
			}
			String reason = e.getReason();
			// put returns the previous reason; if it equals the new one, this refusal was already
			// reported for the game.
			if (reason.equals(refusals.put(gameId,reason))) return;
			logger.warn("squad refused for " + player + ": " + reason);
			if (onRefused != null) onRefused.refused(reason);
		} catch (IOException e) {
			// An I/O failure leaves the stored refusal unchanged.
			logger.warn("squad commit for " + player + " failed, retry on the next refresh: " + e.getMessage());
		}
	}
}
