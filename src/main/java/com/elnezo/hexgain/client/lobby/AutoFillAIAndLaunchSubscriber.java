package com.elnezo.hexgain.client.lobby;

import com.elnezo.gain.client.GameClient;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.GuiLobby;
import com.elnezo.gain.client.lobby.ILobbyClientListener;
import com.elnezo.gain.shared.commands.lobby.GainInviteMessage;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lobby listener for one tracked game. It joins the user if needed and invites each missing AI
 * user until the game reaches CAN_START or STARTED. It then hands control to a game client and
 * unregisters itself.
 */
public class AutoFillAIAndLaunchSubscriber implements ILobbyClientListener
{
	private static Logger logger = LoggerFactory.getLogger(AutoFillAIAndLaunchSubscriber.class.getSimpleName());
	private final GainLobbyClient lobbyClient;
	private final UUID gameTitleHint; // @deprecated: use targetGameId instead
	private String targetGameId; // ID of the specific game we're filling with AIs
	private GameClient gameClient;
	private final String user;
	private final List<String> aiUserNames;
	private final GuiLobby lobby;

	/**
	 * No filter given: tracks the first game reported through onGameOpened.
	 */
	public AutoFillAIAndLaunchSubscriber(GuiLobby lobby, String user, List<String> aiUserNames, GainLobbyClient lobbyClient)
	{
		this(lobby, user, aiUserNames, lobbyClient, (UUID) null);
	}

	/**
	 * Filter by specific game ID.
	 * Only fills AI players to the game matching this targetGameId.
	 * @param lobby the GUI lobby
	 * @param user username of the human player
	 * @param aiUserNames list of AI usernames to invite
	 * @param lobbyClient the lobby client
	 * @param targetGameId the specific game ID to fill (e.g. "Game:0")
	 */
	public AutoFillAIAndLaunchSubscriber(GuiLobby lobby, String user, List<String> aiUserNames, 
			GainLobbyClient lobbyClient, String targetGameId)
	{
		// Delegates with a null hint so only the game ID filter applies. The ID is set after the
		// call because this(...) must come first.
		this(lobby, user, aiUserNames, lobbyClient, (UUID) null);
		this.targetGameId = targetGameId;
	}

	/**
	 * Legacy - filters by a UUID contained in the game description.
	 * @deprecated Use the String constructor instead
	 */
	@Deprecated
	public AutoFillAIAndLaunchSubscriber(GuiLobby lobby, String user, List<String> aiUserNames, GainLobbyClient lobbyClient, UUID gameTitleHint)
	{
		this.lobby = lobby;
		this.user = user;
		this.aiUserNames = aiUserNames;
		this.gameTitleHint = gameTitleHint;
		this.lobbyClient = lobbyClient;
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
			logger.info("AutoFillAIAndLaunchSubscriber tracking opened game: " + gameId);
		}
		// Else: ignore all other games
	}

	@Override
	public void onInvite(GainInviteMessage invite)
	{
		logger.info("invite received:" + invite);
	}

	/**
	 * Matches by exact game ID, or else when the description contains the hint's string form. With
	 * neither set, nothing matches.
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
				// The game client is created at most once, as soon as the user has a player ID in
				// the matched game.
				if (playerID != null && gameClient == null)
				{
					gameClient = lobbyClient.createGameClient(playerID);
				}
				if (!gim.getPhase().equals(GamePhase.CAN_START) && !gim.getPhase().equals(GamePhase.STARTED))
				{
					// Not ready yet: join ourselves first, then invite the missing AI players
					try
					{
						// Without a player ID the user joins first. Invites go out only on a later
						// update that lists the user, and a missing AI user is invited again on
						// every update until it appears.
						if (playerID == null)
						{
							logger.info("joining self-created game " + gim.getGameId());
							lobbyClient.sendJoinSignal(gim.getGameId(), "?");
						}
						else
						{
							for (String aiUser : this.aiUserNames)
							{
								if (gim.getPlayerIdFromGame(aiUser) == null)
								{
									logger.info("sending invite to robot:" + aiUser);
									lobbyClient.invite(gim.getGameId(), "User:" + aiUser);
								}
							}
						}
					}
					catch (IOException ioe)
					{
						logger.error("failed auto fill", ioe);
					}
				}
				else
				{
					if (gameClient == null && playerID != null)
					{
						gameClient = lobbyClient.createGameClient(playerID);
					}
					if (gameClient != null)
					{
						logger.info("game phase:" + gim.getPhase() + ", terminating auto-fill task. game:" + gim.getGameId());
						// Once the game can start or has started, the listener is removed before
						// the game client is activated and the lobby is handed over to it.
						lobbyClient.removeListener(this);
						gameClient.activate();
						lobby.deactivate(gameClient);
					}
				}
				logger.trace("waiting for game to be ready. game:" + gim.getGameId());
			}
		}
	}
}
