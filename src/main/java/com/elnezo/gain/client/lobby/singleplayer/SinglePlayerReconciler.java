package com.elnezo.gain.client.lobby.singleplayer;

import static com.elnezo.gain.client.lobby.singleplayer.SinglePlayerStatus.State.FAILED;
import static com.elnezo.gain.client.lobby.singleplayer.SinglePlayerStatus.State.READY;
import static com.elnezo.gain.client.lobby.singleplayer.SinglePlayerStatus.State.STARTING;
import static com.elnezo.gain.client.lobby.singleplayer.SinglePlayerStatus.State.WAITING_FOR_ROBOT;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.elnezo.gain.client.lobby.singleplayer.SinglePlayerStatus.State;
import com.elnezo.gain.client.rest.GainRestRejectedException;
import com.elnezo.gain.shared.commands.game.GainConfigureCommand;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Desired-state reconciler for single player goals.
 * <p>
 * A goal starts a game titled {@code prefix + goalId} and holds the
 * configuration, user and robot identity. Each tick the game is queried again
 * (find game -> open/join -> invite -> configure -> start) and advanced by one
 * step. Starting a goal while another is active does nothing. A goal that does
 * not progress in time fails (listener + cancelling its game).
 */
public class SinglePlayerReconciler {
  private static final Logger logger = LoggerFactory.getLogger(SinglePlayerReconciler.class.getSimpleName());

  /**
   * Defaults give a 15 s timeout, about 15 ticks at one per second.
   */
  public static final long DEFAULT_TICK_MILLIS = 1000L;
  public static final long DEFAULT_TIMEOUT_MILLIS = 15000L;

  private final SinglePlayerServer server;
  private final SinglePlayerListener listener;
  private final Clock clock;
  private final long tickMillis;
  private final long timeoutMillis;

  private SinglePlayerGoal goal;
  private ScheduledExecutorService scheduler;
  private ScheduledFuture<?> tickTask;

  public SinglePlayerReconciler(SinglePlayerServer server, SinglePlayerListener listener) {
    this(server, listener, System::currentTimeMillis, DEFAULT_TICK_MILLIS, DEFAULT_TIMEOUT_MILLIS);
  }

  /**
   * With tickMillis <= 0 no scheduler is created and tick() must be called by the caller.
   */
  public SinglePlayerReconciler(SinglePlayerServer server, SinglePlayerListener listener,
                                Clock clock, long tickMillis, long timeoutMillis) {
    this.server = server;
    this.listener = listener;
    this.clock = clock;
    this.tickMillis = tickMillis;
    this.timeoutMillis = timeoutMillis;
  }

  /**
   * Submit a goal. Ignored (null) while another goal is active.
   */
  public SinglePlayerGoal start(String user, String robotUser, String titlePrefix, String scenario) {
    return start(user, robotUser, titlePrefix, scenario, null);
  }

  /**
   * Submit a goal with a configuration command to be applied while the server
   * waits for the user's player.
   */
  public SinglePlayerGoal start(String user, String robotUser, String titlePrefix, String scenario,
                                GainConfigureCommand configureCommand) {
    final SinglePlayerGoal newGoal;
    synchronized (this) {
      if (goal != null) {
        logger.info("start ignored, goal already active: " + goal);
        return null;
      }
      UUID goalId = UUID.randomUUID();
      // The goal id makes the title unique; prefix "sp-" gives "sp-" followed by the UUID.
      GameConfiguration configuration = new GameConfiguration(titlePrefix + goalId, scenario, true);
      newGoal = new SinglePlayerGoal(goalId, user, robotUser, configuration, configureCommand, clock.millis());
      goal = newGoal;
      logger.info("new goal: " + newGoal);
      if (tickMillis > 0) {
        // One daemon thread is created lazily, reused for later goals, and released only by
        // shutdown.
        if (scheduler == null) {
          scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
              .setNameFormat("sp_reconciler_%d").setDaemon(true).build());
        }
        // The first tick runs at once; a fixed delay means a slow REST call pushes the next tick
        // back instead of overlapping it.
        tickTask = scheduler.scheduleWithFixedDelay(this::tick, 0, tickMillis, TimeUnit.MILLISECONDS);
      }
    }
    // Reported outside the lock so the listener never runs while this monitor is held.
    report(newGoal, STARTING, null);
    return newGoal;
  }

  public synchronized boolean isActive() {
    return goal != null;
  }

  public synchronized void shutdown() {
    // Drops the goal with no terminal report and no cancel of its game; shutdownNow interrupts a
    // running tick.
    goal = null;
    if (scheduler != null) {
      scheduler.shutdownNow();
      scheduler = null;
      tickTask = null;
    }
  }

  // -------------------------------------------------------------------------
  // reconciling
  // -------------------------------------------------------------------------

  /**
   * Query the game and advance the goal by at most one step.
   */
  public void tick() {
    // Only the read is locked, so slow server calls do not block start or isActive; finish
    // rechecks that the goal is still active.
    SinglePlayerGoal g;
    synchronized (this) {
      g = goal;
    }
    if (g == null) {
      return;
    }
    // Strictly greater: with defaults, a goal created at 0 is still alive at 15000 ms and fails on
    // the first tick after it.
    if (clock.millis() - g.getCreatedAt() > timeoutMillis) {
      fail(g, timeoutReason(g));
      return;
    }
    try {
      reconcile(g);
    } catch (IOException e) {
      // can't decide on this tick - we will query again on the next one
      logger.warn("tick failed, retrying next tick. goal:" + g + " error:" + e.getMessage());
    } catch (RuntimeException e) {
      logger.error("tick failed. goal:" + g, e);
      fail(g, "unexpected error: " + e.getMessage());
    }
  }

  private void reconcile(SinglePlayerGoal g) throws IOException {
    GainGameInfoMessage game = server.findGame(g.getUser(), g.getGoalId());
    if (game == null) {
      // Not confirmed here; the next tick's findGame, keyed by the goal id, picks the game up even
      // if this response was lost.
      String gameId = server.openGame(g.getUser(), g.getConfiguration(), g.getGoalId());
      logger.info("opened game " + gameId + " for goal " + g.getGoalId());
      g.setGameId(gameId);
      report(g, STARTING, null);
      return;
    }
    g.setGameId(game.getGameId());
    GamePhase phase = game.getPhase();
    if (phase == GamePhase.FINISHED) {
      // a finished game cannot be used any more, fail the goal
      String reason = game.getFinishReason();
      fail(g, reason != null ? reason : ("game " + game.getGameId() + " finished before it started"));
      return;
    }
    // The user joins before the robot is invited, since the invite is sent as the user.
    String playerId = game.getPlayerIdFromGame(g.getUser());
    if (playerId == null) {
      logger.info("joining " + game.getGameId());
      server.join(game.getGameId(), g.getUser());
      report(g, STARTING, null);
      return;
    }
    if (game.getPlayerIdFromGame(g.getRobotUser()) == null) {
      // re-invited on every tick until the robot has joined
      logger.info("inviting " + g.getRobotUser() + " to " + game.getGameId());
      server.invite(game.getGameId(), g.getUser(), g.getRobotUser());
      report(g, WAITING_FOR_ROBOT, null);
      return;
    }
    // getWaitingFor is queried only when the phase and command checks pass; once configured the
    // player leaves the waiting list, so the command is not resent.
    if (phase == GamePhase.CANT_START && g.getConfigureCommand() != null &&
        server.getWaitingFor(game.getGameId()).contains(playerId)) {
      logger.info("configuring " + playerId);
      report(g, STARTING, null);
      try {
        server.configure(game.getGameId(), g.getUser(), g.getConfigureCommand());
      } catch (GainRestRejectedException e) {
        // a rejected configuration will not pass on a retry
        fail(g, "configuration rejected: " + e.getReason());
      }
      return;
    }
    if (phase == GamePhase.CAN_START) {
      logger.info("starting " + game.getGameId());
      report(g, STARTING, null);
      try {
        server.start(game.getGameId(), g.getUser());
      } catch (IOException e) {
        // confirm nothing: the next query decides again
        logger.warn("start of " + game.getGameId() + " not confirmed: " + e.getMessage());
      }
      return;
    }
    if (phase == GamePhase.STARTED) {
      // Claiming the goal first means activation runs at most once, even if fail or shutdown races
      // with it.
      if (!finish(g)) {
        return;
      }
      logger.info("game " + game.getGameId() + " is " + phase + ", activating " + playerId);
      try {
        server.activate(game.getGameId(), playerId);
      } catch (RuntimeException e) {
        // the goal is already finished, so report the failure directly
        logger.error("activate failed for " + playerId, e);
        // fail() would return early because finish already ran, so the terminal state is reported
        // directly.
        reportDone(g, FAILED, "could not activate the game: " + e.getMessage());
        return;
      }
      reportDone(g, READY, null);
      return;
    }
    // any other phase - keep waiting until we run out of time
    report(g, WAITING_FOR_ROBOT, null);
  }

  // -------------------------------------------------------------------------
  // timeout / failure
  // -------------------------------------------------------------------------

  private String timeoutReason(SinglePlayerGoal g) {
    // Integer division: 1500 ms reads as "1s".
    long seconds = timeoutMillis / 1000;
    // The reason follows the last reported state, not the current phase.
    if (g.getLastReported() == State.WAITING_FOR_ROBOT) {
      return "robot " + g.getRobotUser() + " did not join within " + seconds + "s";
    }
    return "server did not set up the game within " + seconds + "s";
  }

  private void fail(SinglePlayerGoal g, String reason) {
    // Whoever finishes the goal first owns its terminal report.
    if (!finish(g)) {
      // the goal is no longer the active one
      return;
    }
    logger.warn("goal failed: " + g + " reason: " + reason);
    String gameId = g.getGameId();
    try {
      // Null when openGame threw or never ran, or the game was not yet found.
      if (gameId == null) {
        // the game may exist without its id being known yet - look it up
        GainGameInfoMessage game = server.findGame(g.getUser(), g.getGoalId());
        gameId = game != null ? game.getGameId() : null;
      }
      if (gameId != null) {
        server.cancel(gameId);
        logger.info("cancelled game " + gameId);
      }
    } catch (IOException | RuntimeException e) {
      // the failure is reported to the listener anyway
      logger.warn("could not cancel game " + gameId + " of failed goal " + g.getGoalId() + ": " + e.getMessage());
    }
    // Sent whether or not the cancel succeeded.
    reportDone(g, FAILED, reason);
  }

  /**
   * Deactivate the goal iff it is still the active one.
   */
  private boolean finish(SinglePlayerGoal g) {
    synchronized (this) {
      if (goal != g) {
        return false;
      }
      goal = null;
      if (tickTask != null) {
        // No interrupt: this usually runs on the tick thread itself.
        tickTask.cancel(false);
        tickTask = null;
      }
      return true;
    }
  }

  // -------------------------------------------------------------------------
  // reporting - idempotent, same state is reported once
  // -------------------------------------------------------------------------

  private void report(SinglePlayerGoal g, State state, String reason) {
    // Deduplicated by state only, so a new reason or game id under the same state is not reported;
    // opening then joining yields one STARTING.
    if (g.getLastReported() == state) {
      return;
    }
    g.setLastReported(state);
    SinglePlayerStatus status = new SinglePlayerStatus(state, reason, g.getGameId());
    logger.info("status: " + status);
    try {
      listener.onStatus(status);
    } catch (RuntimeException e) {
      // a broken listener must not affect the goal
      logger.error("listener failed on " + status, e);
    }
  }

  /**
   * A terminal report, delivered even if it equals the last reported state.
   */
  private void reportDone(SinglePlayerGoal g, State state, String reason) {
    // Cleared so the terminal state is delivered even if it matches the last one.
    g.setLastReported(null);
    report(g, state, reason);
  }

  /**
   * Time source in milliseconds.
   */
  public interface Clock {
    /**
     * Must use the same unit as tickMillis and timeoutMillis; the default is
     * System.currentTimeMillis.
     */
    long millis();
  }
}
