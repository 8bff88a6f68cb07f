/*
 * Handles clicks on lobby game buttons. Play and Start create and activate a game client on the
 * calling thread, then hand the lobby over to it. Every other action runs on the shared lobby
 * executor: a Remove, or any action on a FINISHED game, hides the button and closes the game.
 * Otherwise Join and Leave go to the lobby client. The InputEvent overload only recovers the
 * GameButton and delegates.
 */
package com.elnezo.gbd.client.lobby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.elnezo.gain.client.GameClient;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.GuiLobby;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;
import com.elnezo.hexgain.client.lobby.GameButton;
import com.elnezo.hexgain.client.lobby.GameClickListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Variant of the game click listener that runs every action except play and start on the lobby executor. */
public class AsyncGameClickListener extends GameClickListener {
	private static final Logger logger = LoggerFactory.getLogger(AsyncGameClickListener.class.getSimpleName());
	private final GainLobbyClient lobbyClient;
	private final GuiLobby lobby;

	public AsyncGameClickListener(GainLobbyClient lobbyClient, GuiLobby lobby) {
		super(lobbyClient, lobby);
		this.lobbyClient = lobbyClient;
		this.lobby = lobby;
	}

	@Override
	public void clicked(GameButton gameButton) {
		final GameButton.GameAction action = gameButton.getAction();
		final GainGameInfoMessage gameInfo = gameButton.getGameInfo();
		// Game info can be null; the id is then null and every executor-side branch skips its
		// server call.
		final String gameId = gameInfo != null ? gameInfo.getGameId() : null;
		final String myPlayerId = gameButton.getMyPlayerID();
		logger.info("AsyncGameClickListener action: {} for game: {}", action, gameId);
		if (action == GameButton.GameAction.Play || action == GameButton.GameAction.Start) {
			try {
				GameClient gameClient = lobbyClient.createGameClient(myPlayerId);
				// The lobby is deactivated only after activate returns. A throw from either is
				// only logged, so the lobby stays as it was.
				if (gameClient != null) {
					gameClient.activate();
					lobby.deactivate(gameClient);
				}
			} catch (Exception e) {
				logger.warn("failed to activate gameClient for game " + gameId, e);
			}
			return;
		}
		com.elnezo.gain.client.lobby.GainLobbyClient.lobbyExecutionService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The phase check wins over the action, so a Join click on a FINISHED game
					// archives it instead of joining.
					if (action == GameButton.GameAction.Remove || (gameInfo != null && gameInfo.getPhase() == GamePhase.FINISHED)) {
						if (gameId != null) {
							logger.info("Archiving finished game {}", gameId);
							// The hide is queued for the render thread before closeGame, so the
							// button goes even if closing throws.
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									gameButton.setVisible(false);
								}
							});
							lobbyClient.closeGame(gameId);
							// refresh the game list so the closed game drops out of it.
							try {
								lobbyClient.listGames();
							} catch (Exception ignore) {}
							return;
						}
					}
					switch (action) {
					case Join:
						if (gameId != null) {
							lobbyClient.sendJoinSignal(gameId, "?");
						}
						break;
					case Leave:
						if (gameId != null) {
							lobbyClient.leaveGame(gameId);
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					logger.warn("AsyncGameClickListener failed action " + action + " on game " + gameId, e);
				}
			}
		});
	}

	@Override
	public void clicked(InputEvent event, float x, float y) {
		Actor listenerActor = event.getListenerActor();
		// A non-button actor is logged and dropped rather than cast.
		if (!(listenerActor instanceof GameButton)) {
			logger.warn("click received from unexpected actor: " + listenerActor);
			return;
		}
		GameButton gameButton = (GameButton) listenerActor;
		clicked(gameButton);
	}
}
