/*
 * Adapts the reconciler's server operations to the lobby's REST client, with one REST call per
 * operation and a hand-over from lobby to game in activate. Each operation fetches the REST client
 * again through rest(). A lobby without a REST connection therefore fails just that call with an
 * IOException, which the reconciler's tick logs and retries on the next tick. The goal id is sent
 * as its string form both when creating a game and when listing games, which is how a later
 * findGame sees the game that openGame created.
 */
package com.elnezo.gain.client.lobby.singleplayer;

import com.elnezo.gain.client.GameClient;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.GuiLobby;
import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.shared.commands.game.GainConfigureCommand;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SinglePlayerServer} on top of the lobby's {@link GainRestClient}:
 * lookup by goal id, create with the whole configuration, join, invite the
 * robot, configure, poll the turn status, start and cancel.
 * <p>
 * The robot is invited by its explicit group id, so "User:" is prepended to
 * its user name.
 */
public class RestSinglePlayerServer implements SinglePlayerServer {
  private static final Logger logger = LoggerFactory.getLogger(RestSinglePlayerServer.class.getSimpleName());

  private final GainLobbyClient lobbyClient;
  private final GuiLobby lobby;

  public RestSinglePlayerServer(GainLobbyClient lobbyClient, GuiLobby lobby) {
    this.lobbyClient = lobbyClient;
    this.lobby = lobby;
  }

  /**
   * Turning a missing connection into an IOException keeps it on the retry path. A
   * NullPointerException would instead be caught by the reconciler as an unexpected error and fail
   * the goal.
   */
  private GainRestClient rest() throws IOException {
    GainRestClient rest = lobbyClient.getRestClient();
    if (rest == null) {
      throw new IOException("lobby client has no REST connection");
    }
    return rest;
  }

  @Override
  public GainGameInfoMessage findGame(String user, UUID goalId) throws IOException {
    List<GainGameInfoMessage> games = rest().listGamesDetailed(user, goalId.toString());
    if (games.isEmpty()) {
      return null;
    }
    // Several games for one goal are only logged. The first listed game is used, so the goal keeps
    // driving that one.
    if (games.size() > 1) {
      logger.warn("more than one game for goal " + goalId + ": " + games);
    }
    return games.get(0);
  }

  @Override
  public String openGame(String user, GameConfiguration configuration, UUID goalId) throws IOException {
    return rest().createGame(user, configuration, goalId.toString());
  }

  @Override
  public void join(String gameId, String user) throws IOException {
    rest().joinGame(gameId, user, "?");
  }

  @Override
  public void invite(String gameId, String user, String robotUser) throws IOException {
    rest().sendInvite(gameId, user, "User:" + robotUser);
  }

  @Override
  public void configure(String gameId, String user, GainConfigureCommand command) throws IOException {
    rest().configure(gameId, user, command);
  }

  @Override
  public List<String> getWaitingFor(String gameId) throws IOException {
    return rest().getTurnStatus(gameId).getWaitingFor();
  }

  @Override
  public void start(String gameId, String user) throws IOException {
    rest().startGame(gameId, user);
  }

  @Override
  public void cancel(String gameId) throws IOException {
    rest().closeGame(gameId);
  }

  @Override
  public void activate(String gameId, String playerId) {
    // A null game client becomes an IllegalStateException. The reconciler catches it as a
    // RuntimeException after it has already finished the goal and reports FAILED, and the lobby is
    // not deactivated.
    GameClient gameClient = lobbyClient.createGameClient(playerId);
    if (gameClient == null) {
      throw new IllegalStateException("no game client factory, cannot activate " + playerId);
    }
    gameClient.activate();
    // deactivate the lobby only once we are in the game
    lobby.deactivate(gameClient);
  }
}
