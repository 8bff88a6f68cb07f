package com.elnezo.gbd.client.lobby;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.GuiLobby;
import com.elnezo.gain.client.lobby.ILobbyClientListener;
import com.elnezo.gain.shared.commands.lobby.GainInviteMessage;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;
import com.elnezo.hexgain.client.lobby.GameListWidget;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-shot post-creation listener: joins the player into its own just-created game the moment the
 * lobby model shows it, then invites a secondary user into the same game by name.
 *
 * The game is identified either by its server-assigned id (given directly or learned from
 * {@code onGameOpened}) or by matching the title UUID carried in the game's description. Once joined
 * and invited, the listener removes itself and runs the optional completion callback.
 */
public class AutoSelfJoinAndInviteSubscriber implements ILobbyClientListener {
	private static final Logger logger = LoggerFactory.getLogger(AutoSelfJoinAndInviteSubscriber.class.getSimpleName());
	private final GainLobbyClient lobbyClient;
	private String targetGameId;
	private final UUID gameTitleHint;
	private final String user;
	private final String inviteeUser;
	private final GameListWidget gameList;
	private final ScrollPane gameListScroll;
	private final Runnable onComplete;
	private boolean joined = false;
	private boolean invited = false;

	public AutoSelfJoinAndInviteSubscriber(GuiLobby lobby, String user, GameListWidget gameList,
	                                       ScrollPane gameListScroll, GainLobbyClient lobbyClient,
	                                       String inviteeUser) {
		this(lobby, user, gameList, gameListScroll, lobbyClient, (UUID) null, inviteeUser, null);
	}

	/**
	 * Joins the exact server-assigned game id: {@link #matches} then triggers on it directly, so no
	 * title tag is needed.
	 */
	public AutoSelfJoinAndInviteSubscriber(GuiLobby lobby, String user, GameListWidget gameList,
	                                       ScrollPane gameListScroll, GainLobbyClient lobbyClient,
	                                       String targetGameId, String inviteeUser) {
		this(lobby, user, gameList, gameListScroll, lobbyClient, (UUID) null, inviteeUser, null);
		// This is set after delegating because the shared constructor leaves it null. The field
		// stays non-final so onGameOpened can fill it in later.
		this.targetGameId = targetGameId;
	}

	/** As the target-id constructor, and runs {@code onComplete} once joined and invited. */
	public AutoSelfJoinAndInviteSubscriber(GuiLobby lobby, String user, GameListWidget gameList,
	                                       ScrollPane gameListScroll, GainLobbyClient lobbyClient,
	                                       String targetGameId, String inviteeUser, Runnable onComplete) {
		this(lobby, user, gameList, gameListScroll, lobbyClient, (UUID) null, inviteeUser, onComplete);
		this.targetGameId = targetGameId;
	}

	/** Matches the game by the title hint in its description. */
	@Deprecated
	public AutoSelfJoinAndInviteSubscriber(GuiLobby lobby, String user, GameListWidget gameList,
	                                       ScrollPane gameListScroll, GainLobbyClient lobbyClient,
	                                       UUID gameTitleHint, String inviteeUser) {
		this(lobby, user, gameList, gameListScroll, lobbyClient, gameTitleHint, inviteeUser, null);
	}

	public AutoSelfJoinAndInviteSubscriber(GuiLobby lobby, String user, GameListWidget gameList,
	                                       ScrollPane gameListScroll, GainLobbyClient lobbyClient,
	                                       UUID gameTitleHint, String inviteeUser, Runnable onComplete) {
		this.user = user;
		this.gameTitleHint = gameTitleHint;
		this.lobbyClient = lobbyClient;
		this.gameList = gameList;
		this.gameListScroll = gameListScroll;
		this.inviteeUser = inviteeUser;
		this.onComplete = onComplete;
	}

	@Override public void onGameOpened(String gameId) {
		// The join happens on the next onSetGames, so just remember which game to track.
		if (targetGameId == null) {
			targetGameId = gameId;
			logger.info("AutoSelfJoinAndInviteSubscriber tracking opened game: {}", gameId);
		}
	}

	@Override public void onInvite(GainInviteMessage invite) {
		// Games we author don't produce invites for ourselves.
		logger.warn("invite received - not expected for this game: {}", invite);
	}

	/**
	 * The exact id is checked first. The title hint is the fallback: a match on its UUID text
	 * appearing anywhere in the description.
	 */
	private boolean matches(GainGameInfoMessage gim) {
		if (targetGameId != null && targetGameId.equals(gim.getGameId())) {
			return true;
		}
		return gameTitleHint != null && gim.getDescription() != null && gim.getDescription().contains(gameTitleHint.toString());
	}

	/**
	 * State carries over between calls. A join or invite that failed with IOException stays unset
	 * and is retried on the next game list.
	 */
	@Override public void onSetGames(List<GainGameInfoMessage> games) {
		for (GainGameInfoMessage gim : games) {
			if (!matches(gim)) {
				continue;
			}
			String playerID = gim.getPlayerIdFromGame(user);
			// A null player id means the user isn't in the game yet. The joined flag stops a
			// second join signal while the server's list still lags behind the first one.
			if (playerID == null && !joined) {
				logger.info("joining self-created game {}", gim.getGameId());
				try {
					lobbyClient.sendJoinSignal(gim.getGameId(), "?");
					// This is set only once the signal was sent without throwing.
					joined = true;
					if (gameList != null && gameListScroll != null) {
						Actor gameButton = gameList.findActor(gim.getGameId());
						if (gameButton != null) {
							// The scroll happens only when the game's button is already in the
							// list widget.
							gameListScroll.scrollTo(0, 0, 0, 0);
						}
					}
				} catch (IOException ioe) {
					logger.error("failed auto join", ioe);
				}
			} else if (playerID != null) {
				// The server already lists the user in the game, so this counts as joined even if
				// no signal was sent from here.
				joined = true;
			}
			if (joined && inviteeUser != null && !invited) {
				// An invitee who is already in the game counts as invited, and no invite is sent.
				if (gim.getPlayerIdFromGame(inviteeUser) == null) {
					logger.info("sending invite for game {} to user: {}", gim.getGameId(), inviteeUser);
					try {
						lobbyClient.invite(gim.getGameId(), "User:" + inviteeUser);
						invited = true;
					} catch (IOException ioe) {
						logger.error("failed sending invite to " + inviteeUser, ioe);
					}
				} else {
					invited = true;
				}
			}
			// This is done once joined and, if an invitee was given, invited. The listener removes
			// itself so later game lists can't trigger it again. The return skips the remaining
			// games.
			if (joined && (inviteeUser == null || invited)) {
				logger.info("AutoSelfJoinAndInviteSubscriber completed for game {}", gim.getGameId());
				lobbyClient.removeListener(this);
				if (onComplete != null) {
					// Callback errors are logged rather than passed on to whoever delivered
					// onSetGames.
					try {
						onComplete.run();
					} catch (Exception e) {
						logger.error("error in onComplete callback", e);
					}
				}
				return;
			}
		}
	}
}
