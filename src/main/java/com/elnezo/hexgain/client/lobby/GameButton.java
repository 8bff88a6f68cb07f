/*
 * A lobby list entry for one game that stores the latest game info and the local player's ID, then
 * derives from them a label and a GameAction that the click handler acts on. update only records
 * state, so ConfigureButtonAndReturnItsRelevence must be called after it to recompute the action
 * and append the text to the caller's builder. hasUpdates and configuring both read the stored
 * info, so update must have run at least once before either.
 */
package com.elnezo.hexgain.client.lobby;

import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.commands.lobby.GainInviteMessage;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;
import com.elnezo.hexgain.client.utils.ImageWithText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameButton extends ImageWithText
{
	private static Logger logger = LoggerFactory.getLogger(GameButton.class.getSimpleName());

	// State:
	private String myPlayerID;
	private GainInviteMessage lastInvite;
	private GainGameInfoMessage lastGameInfo;
	public GameAction getAction()
	{
		return action;
	}

	/**
	 * Starts as None; a configure pass that reaches no assigning branch, such as the CAN_START
	 * mismatch, the unknown-state default, or a game that is neither joinable nor finished, leaves
	 * the previous action in place.
	 */
	private GameAction action = GameAction.None;
	
	public static enum GameAction
	{
		None,
		Start,
		Join,
		Leave,
		Play,
		Remove
	}	
	
	public GameButton(Skin skin, String name)
	{
		super(skin, name);
		lastInvite = null; // not used currently.
		this.getLabel().setWrap(true);
	}
	
	public void update(GainGameInfoMessage newGameInfo, String myPlayerID)
	{
		this.myPlayerID = myPlayerID;
		lastGameInfo = newGameInfo;
	}
	
	/**
	 * Membership is decided only by a non-null player ID. The builder gets an owner prefix, then
	 * "#" with the game ID minus "Game:", then the action text; for example a joinable game
	 * "Game:7" whose single player maps to user u1 yields "u1's Game#7\n [Join]".
	 */
	public void ConfigureButtonAndReturnItsRelevence(StringBuilder gameNameBuilder)
	{
		String actionString = LobbyMessages.ErrorInGameState;
		boolean imInIt = getMyPlayerID() != null; 
		if (imInIt)
		{
			if (lastGameInfo.canJoin())
			{
				logger.error("already in but can join? " + lastGameInfo);
				actionString = LobbyMessages.ErrorInGameState;
			}
			gameNameBuilder.append(LobbyMessages.YourGame);
			// canStart takes precedence over the phase switch; the phase is only cross-checked
			// here and a mismatch is logged.
			if (lastGameInfo.canStart())
			{
				if (!lastGameInfo.getPhase().equals(GamePhase.CAN_START))
				{
					logger.error("phase/state mismatch (can start):" + lastGameInfo);
				}
				action = GameAction.Start;
				actionString = LobbyMessages.StartGame;
			}
			else 
			{
				switch (lastGameInfo.getPhase())
				{
				case CAN_START:
					{
						logger.error("phase/state mismatch (cant start):" + lastGameInfo);
						break;
					}
				case CANT_START:
				case PAUSED:
					{
						action = GameAction.Leave;
						actionString = LobbyMessages.LeaveGame;
						break;
					}
				case STARTED:
					{
						action = GameAction.Play;
						// The action is Play even while waiting for a turn; only the label
						// differs.
						actionString = (lastGameInfo.canPlay()) ? LobbyMessages.Play : LobbyMessages.WaitForTurn;
						break;
					}
				case FINISHED:
					{
						action = GameAction.Remove;
						actionString = LobbyMessages.Finished;
						break;
					}
				default:
					{
						actionString = LobbyMessages.ErrorInGameState;
						logger.error("unknown state:" + lastGameInfo);
						break;
					}
				}
			}
		}
		else
		{
			// This only logs; the join and finished branches below still overwrite the label and
			// action.
			if (lastGameInfo.canStart() || lastGameInfo.canPlay())
			{
				logger.error("phase/state mismatch (can start play before join):" + lastGameInfo);
				actionString = LobbyMessages.ErrorInGameState;
			}
			if (lastGameInfo.canJoin())
			{
				action = GameAction.Join;
				actionString = LobbyMessages.JoinGame;
				// An empty player list shows "no one", and the "'s Game" suffix is added only when
				// there is exactly one player.
				final String first = (lastGameInfo.getPlayers().isEmpty()) ? "no one" : GainServerProtocol.playerToUser(lastGameInfo.getPlayers().get(0));
				gameNameBuilder.append(first);
				if (lastGameInfo.getPlayers().size() == 1)
				{
					gameNameBuilder.append(LobbyMessages.HisGameSuffix);
				}
			}
			else if (lastGameInfo.getPhase() == GamePhase.FINISHED)
			{
				action = GameAction.None;
				actionString = LobbyMessages.Finished;
				final String first = (lastGameInfo.getPlayers().isEmpty()) ? "no one" : GainServerProtocol.playerToUser(lastGameInfo.getPlayers().get(0));
				gameNameBuilder.append(first);
				if (lastGameInfo.getPlayers().size() == 1)
				{
					gameNameBuilder.append(LobbyMessages.HisGameSuffix);
				}
			}
		}
		
		// Every "Game:" occurrence is stripped, so "Game:12" is shown as "#12".
		gameNameBuilder.append("#" + lastGameInfo.getGameId().replace("Game:", ""));
		gameNameBuilder.append(actionString);
		
		if (lastInvite != null)
		{
			gameNameBuilder.append("<<" + lastInvite.getInviter());
		}
	}

	public String getMyPlayerID()
	{
		return myPlayerID;
	}

	public GainGameInfoMessage getGameInfo()
	{
		return lastGameInfo;
	}

	/**
	 * lastGameInfo must already be set by update, otherwise equals is called on null and throws.
	 */
	public boolean hasUpdates(GainGameInfoMessage gameInfo)
	{
		return !lastGameInfo.equals(gameInfo);
	}
}
