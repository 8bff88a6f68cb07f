/*
 * Holds a goal's fixed inputs, set once in the constructor, and two mutable fields the reconciler
 * updates as it works: the game id it has found or opened, and the last state it reported. Both
 * are volatile because they are written from the reconciler's scheduler thread as well as from the
 * thread that calls start, which reports STARTING.
 */
package com.elnezo.gain.client.lobby.singleplayer;

import com.elnezo.gain.client.lobby.singleplayer.SinglePlayerStatus.State;
import com.elnezo.gain.shared.commands.game.GainConfigureCommand;
import com.elnezo.gain.shared.game.GameConfiguration;

import java.util.UUID;

/**
 * One single player goal: the game configuration, the user and robot
 * identities, and the game found for it so far.
 */
public class SinglePlayerGoal {
  private final UUID goalId;
  private final String user;
  private final String robotUser;
  private final GameConfiguration configuration;
  private final GainConfigureCommand configureCommand;
  /**
   * Clock time at submission. The reconciler fails the goal once now minus this exceeds its
   * timeout; for example, a goal created at 1000 with the 15000 default fails on a tick at 16001.
   */
  private final long createdAt;

  private volatile String gameId;
  private volatile State lastReported;

  SinglePlayerGoal(UUID goalId, String user, String robotUser, GameConfiguration configuration,
                   GainConfigureCommand configureCommand, long createdAt) {
    this.configureCommand = configureCommand;
    this.goalId = goalId;
    this.user = user;
    this.robotUser = robotUser;
    this.configuration = configuration;
    this.createdAt = createdAt;
  }

  public UUID getGoalId() {
    return goalId;
  }

  public String getUser() {
    return user;
  }

  public String getRobotUser() {
    return robotUser;
  }

  public GameConfiguration getConfiguration() {
    return configuration;
  }

  public GainConfigureCommand getConfigureCommand() {
    return configureCommand;
  }

  public long getCreatedAt() {
    return createdAt;
  }

  public String getGameId() {
    return gameId;
  }

  void setGameId(String gameId) {
    this.gameId = gameId;
  }

  State getLastReported() {
    return lastReported;
  }

  void setLastReported(State lastReported) {
    this.lastReported = lastReported;
  }

  @Override
  public String toString() {
    return "SinglePlayerGoal{goalId=" + goalId +
        ", user=" + user +
        ", robot=" + robotUser +
        ", gameId=" + gameId +
        "}";
  }
}
