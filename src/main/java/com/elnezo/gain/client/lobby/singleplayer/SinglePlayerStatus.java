package com.elnezo.gain.client.lobby.singleplayer;

/**
 * A status report of the single player reconciler.
 */
public class SinglePlayerStatus {
  private final State state;
  /**
   * Set by the reconciler only for FAILED.
   */
  private final String reason;
  /**
   * Null until the goal's game has been opened or found.
   */
  private final String gameId;

  public enum State {
    /**
     * The goal is being set up - querying and advancing the game.
     */
    STARTING,
    /**
     * Waiting for the robot to join, or for the game to progress.
     */
    WAITING_FOR_ROBOT,
    /**
     * The game was started and the user was activated into it. Terminal.
     */
    READY,
    /**
     * The goal is dead. The reason is human-readable. Terminal.
     */
    FAILED
  }

  public SinglePlayerStatus(State state, String reason, String gameId) {
    this.state = state;
    this.reason = reason;
    this.gameId = gameId;
  }

  public State getState() {
    return state;
  }

  public String getReason() {
    return reason;
  }

  public String getGameId() {
    return gameId;
  }

  /**
   * READY or FAILED - the last report of the goal.
   */
  public boolean isDone() {
    // The reconciler sends at most one done status per goal.
    return state == State.READY || state == State.FAILED;
  }

  @Override
  public String toString() {
    // FAILED with reason "r" and game "g1" prints "FAILED(r) game:g1".
    return state + (reason != null ? "(" + reason + ")" : "") + (gameId != null ? " game:" + gameId : "");
  }
}
