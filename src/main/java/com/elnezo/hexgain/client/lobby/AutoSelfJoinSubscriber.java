package com.elnezo.hexgain.client.lobby;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.GuiLobby;
import com.elnezo.gain.client.lobby.ILobbyClientListener;
import com.elnezo.gain.shared.commands.lobby.GainInviteMessage;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lobby listener that sends one join for the tracked game. If that game's button is shown it
 * scrolls the game list to the top, then unregisters itself.
 */
public class AutoSelfJoinSubscriber implements ILobbyClientListener
{
	private static Logger logger = LoggerFactory.getLogger(AutoSelfJoinSubscriber.class.getSimpleName());
	private final GainLobbyClient lobbyClient;
	private final UUID gameTitleHint; // @deprecated: use targetGameId instead
	private String targetGameId; // ID of the specific game we're joining
	private final String user;
	private final GuiLobby lobby;
	private final GameListWidget gameList;
	private final ScrollPane gameListScroll;

	/**
	 * No filter given: tracks the first game reported through onGameOpened.
	 */
	public AutoSelfJoinSubscriber(GuiLobby lobby, String user, GameListWidget gameList, ScrollPane gameListScroll, GainLobbyClient lobbyClient)
	{
		this(lobby, user, gameList, gameListScroll, lobbyClient, (UUID) null);
	}

	/**
	 * Filter by specific game ID.
	 * Only joins the game matching this targetGameId.
	 * @param lobby the GUI lobby
	 * @param user username of the human player
	 * @param gameList the game list widget
	 * @param gameListScroll the scroll pane of the game list
	 * @param lobbyClient the lobby client
	 * @param targetGameId the specific game ID to join (e.g. "Game:0")
	 */
	public AutoSelfJoinSubscriber(GuiLobby lobby, String user, GameListWidget gameList, ScrollPane gameListScroll, 
			GainLobbyClient lobbyClient, String targetGameId)
	{
		// Delegates with a null hint so only the game ID filter applies.
		this(lobby, user, gameList, gameListScroll, lobbyClient, (UUID) null);
		this.targetGameId = targetGameId;
	}

	/**
	 * Legacy - filters by a UUID contained in the game description.
	 * @deprecated Use the String constructor instead
	 */
	@Deprecated
	public AutoSelfJoinSubscriber(GuiLobby lobby, String user, GameListWidget gameList, ScrollPane gameListScroll, GainLobbyClient lobbyClient, UUID gameTitleHint)
	{
		this.lobby = lobby;
		this.user = user;
		this.gameTitleHint = gameTitleHint;
		this.lobbyClient = lobbyClient;
		this.gameList = gameList;
		this.gameListScroll = gameListScroll;
	}

	@Override
	public void onGameOpened(String gameId)
	{
		// Capture the targetGameId only if none is tracked yet
		if (targetGameId == null)
		{
			// Only the first opened game is tracked. An ID given to the constructor is never
			// replaced.
			targetGameId = gameId;
			logger.info("AutoSelfJoinSubscriber tracking opened game: " + gameId);
		}
		// Else: ignore all other games
	}

	@Override
	public void onInvite(GainInviteMessage invite)
	{
		logger.warn("invite received - not expected for this game:" + invite);
	}

	/**
	 * Matches by exact game ID, or else when the description contains the hint's string form.
	 */
	private boolean matches(GainGameInfoMessage gim)
	{
		// Match by game ID if specified
		if (targetGameId != null && targetGameId.equals(gim.getGameId()))
		{
			return true;
		}
		
		// Fallback to UUID matching (legacy)
		if (gameTitleHint != null && gim.getDescription() != null && gim.getDescription().contains(gameTitleHint.toString()))
		{
			return true;
		}
		
		return false;
	}

	@Override
	public void onSetGames(List<GainGameInfoMessage> games)
	{
		for (GainGameInfoMessage gim : games)
		{
			if (matches(gim))
			{
				String playerID = gim.getPlayerIdFromGame(user);
				// Acts only while the user has no player ID in the game. If the user is already a
				// player, this listener stays registered and only logs.
				if (playerID == null)
				{
					logger.info("joining self-created game " + gim.getGameId());
					try
					{
						lobbyClient.sendJoinSignal(gim.getGameId(), "?");
						
						// Both widgets are optional. findActor looks for a descendant whose name
						// equals the game ID.
						if (gameList != null && gameListScroll != null)
						{
							Actor gameButton = gameList.findActor(gim.getGameId());
							if (gameButton != null)
							{
								// Scroll to top to show newly created game
								gameListScroll.scrollTo(0, 0, 0, 0);
							}
						}
						
						// Close this subscriber after joining
						lobbyClient.removeListener(this);
					}
					catch (IOException ioe)
					{
						// The listener stays registered, so the join is tried again on the next
						// games update.
						logger.error("failed auto join", ioe);
					}
				}
				logger.trace("waiting for game to be ready. game:" + gim.getGameId());
			}
		}
	}
}
