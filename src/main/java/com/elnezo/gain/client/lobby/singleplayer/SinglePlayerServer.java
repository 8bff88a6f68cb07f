package com.elnezo.gain.client.lobby.singleplayer;

import com.elnezo.gain.shared.commands.game.GainConfigureCommand;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * The server side a {@link SinglePlayerReconciler} drives a goal with. The
 * reconciler queries the game again on each tick, so calls may be repeated.
 */
public interface SinglePlayerServer {

  /**
   * The game of the goal, or null.
   */
  GainGameInfoMessage findGame(String user, UUID goalId) throws IOException;

  /**
   * Create the configured game for the goal; the goal id is its lookup handle.
   *
   * @return the id of the game.
   */
  String openGame(String user, GameConfiguration configuration, UUID goalId) throws IOException;

  /**
   * Join the user to the game.
   */
  void join(String gameId, String user) throws IOException;

  /**
   * Send an invite to {@code invitee} for the game.
   */
  void invite(String gameId, String user, String invitee) throws IOException;

  /**
   * Configure the user's player in the game.
   */
  void configure(String gameId, String user, GainConfigureCommand command) throws IOException;

  /**
   * playerIds the server waits on - the reconciler configures only if its user
   * is still among them.
   */
  List<String> getWaitingFor(String gameId) throws IOException;

  /**
   * Start the game. A failure here is only logged - the next tick will find
   * the game not yet started.
   */
  void start(String gameId, String user) throws IOException;

  /**
   * Cancel a failed goal's game.
   */
  void cancel(String gameId) throws IOException;

  /**
   * Enter the game as the given player and leave the lobby.
   */
  void activate(String gameId, String playerId);
}
