/*
 * Turns a click on a GameButton into the lobby request that matches the button's current action:
 * Play or Start opens a game client, while Join, Leave and Remove send the matching request for
 * the game's ID. IOException and runtime failures are logged rather than thrown, so a failed click
 * leaves the lobby running.
 */
package com.elnezo.hexgain.client.lobby;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elnezo.gain.client.GameClient;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.GuiLobby;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameClickListener extends ClickListener
{
	private static Logger logger = LoggerFactory.getLogger(GameClickListener.class.getSimpleName());

	
	private final GainLobbyClient lobbyClient;
	private final GuiLobby lobby;
	
	public GameClickListener(GainLobbyClient lobbyClient, GuiLobby lobby)
	{
		super();
		this.lobbyClient = lobbyClient;
		this.lobby = lobby;
	}

	public void clicked(GameButton source)
	{
		try
		{
			switch (source.getAction())
			{
			case Play:
			case Start:
			{
				try
				{
					// On success the client is activated first and then handed to the lobby
					// through deactivate; a null client changes nothing.
					GameClient gameClient = lobbyClient.createGameClient(source.getMyPlayerID());
					if(gameClient!=null)
					{
						gameClient.activate();
						lobby.deactivate(gameClient);
					}
				}
				catch (Exception e)
				{
					
					logger.warn("failed to activate:" + source.getGameInfo(), e);
				}
				break;
			}
			case Join:
				lobbyClient.sendJoinSignal(source.getGameInfo().getGameId(), "?");
				break;
			case Leave:
				lobbyClient.leaveGame(source.getGameInfo().getGameId());
				break;
			case Remove:
				// The button stops taking touches before the close is sent, so further clicks
				// cannot repeat the request while it is still listed.
				source.setTouchable(Touchable.disabled);
				lobbyClient.closeGame(source.getGameInfo().getGameId());
				break;
			case None:
				break;
			default:
				break;
			}
		}
		catch (IOException ioe)
		{
			logger.warn("failed action", ioe);
		}
	}
	
	@Override
	public void clicked(InputEvent event, float x, float y)
	{
		try
		{
			// The listener actor is the one this listener was added to, so it is expected to be
			// attached to GameButton instances.
			Actor actor = event.getListenerActor();
			if (!(actor instanceof GameButton))
			{
				logger.warn("changed received wrong source");
			}
			GameButton source = (GameButton) actor;
			clicked(source);
		}
		catch (RuntimeException e)
		{
			logger.error("error on game action even from :", e);
		}
	}
}
