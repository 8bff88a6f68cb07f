/*
 * Runs an AI player that writes each turn's game state to text files in a per-match directory,
 * gets that turn's orders, carries them out through the controller and submits the turn. move()
 * runs on the caller's thread: it checks the turn cap, folds the previous turn's history into the
 * mortar intel and exports the state files, then hands the rest to one worker thread and returns
 * at once. On the worker, orders come either from the native Jev solver or from polling an orders
 * file. executeOrders then runs them, writes result files and status.json, and the worker submits
 * the turn. The single-thread executor runs turn jobs one at a time, in the order they were
 * submitted. mortarIntel is refilled on the caller's thread and then read and updated by the
 * worker.
 */
package com.elnezo.gbd.client.ai;

import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gbd.client.GbdController;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.gbd.shared.logic.MoveResponseMortarLegal;
import com.elnezo.hexgain.client.ai.AIPlayerBase;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.changes.TimedChange;
import com.elnezo.hexgain.shared.logic.IMoveResponse;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI player that bridges GBD with an external order source via file-drop
 * polling. Turn work runs asynchronously on a worker thread.
 */
public class GbdLlmBridgePlayer extends AIPlayerBase {

	private static final Logger logger = LoggerFactory.getLogger(GbdLlmBridgePlayer.class.getSimpleName());
	/**
	 * Pause between checks in waitForOrders; against the 30-minute limit that is at most about
	 * 3600 checks (1800000 / 500).
	 */
	private static final long POLL_INTERVAL_MS = 500;

	// Maximum wait for orders: 30 minutes
	private static final long MAX_WAIT_TIMEOUT_MS = 1800000;

	// Single-threaded daemon executor that runs turn polling and order execution
	private final ExecutorService turnExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "GbdLlmBridge-TurnWorker");
		// A daemon worker does not stop the JVM from exiting, so a worker still polling for an
		// orders file does not hold the process open.
		t.setDaemon(true);
		return t;
	});

	/** Accumulates mortar launches seen in the history across the whole match. */
	private GbdMortarIntel mortarIntel = new GbdMortarIntel();
	/**
	 * Player that mortarIntel was built for; it starts null, so the first collectMortarLaunches
	 * call always starts fresh intel.
	 */
	private String mortarIntelPlayer = null;
	/** Usage tracker for the current match; recreated on turn 1. */
	private GbdBrainUsageTracker brainUsageTracker = null;
	/** Lazily created native Jev turn solver. */
	private GbdJevTurnSolver jevSolver = null;

	/**
	 * Resolves the base directory in this order: the gbd.playtests.dir property if not blank, then
	 * gen/playtests if it exists, then ../gen/playtests if it exists, and otherwise gen/playtests
	 * even though it is missing (getMatchDir's mkdirs creates it).
	 */
	public static File getPlaytestsBaseDir() {
		String custom = System.getProperty("gbd.playtests.dir");
		if (custom != null && !custom.trim().isEmpty()) {
			return new File(custom);
		}
		File genDir = new File("gen/playtests");
		if (genDir.exists()) {
			return genDir;
		}
		File parentGenDir = new File("../gen/playtests");
		if (parentGenDir.exists()) {
			return parentGenDir;
		}
		return new File("gen/playtests"); // default
	}

	/**
	 * Builds <base>/matches/<game>/<user>, replacing colons with underscores, lowercasing the game
	 * name and removing "User:" from the user. Any exception from the protocol lookups sends the
	 * player to game_default/user_default, so every player whose lookup fails shares one
	 * directory.
	 */
	public static File getMatchDir(String myPlayer) {
		String cleanGameId;
		String cleanUser;
		try {
			cleanGameId = GainServerProtocol.gameName(myPlayer).replace(":", "_").toLowerCase();
			String userName = GainServerProtocol.playerToUser(myPlayer).replace("User:", "").replace(":", "_");
			cleanUser = userName;
		} catch (Exception e) {
			cleanGameId = "game_default";
			cleanUser = "user_default";
		}

		File baseDir = new File(new File(getPlaytestsBaseDir(), "matches"), cleanGameId);
		File matchDir = new File(baseDir, cleanUser);
		// Called on every use; the result is ignored, so if creation fails the later file writes
		// fail and are only logged.
		matchDir.mkdirs();
		return matchDir;
	}

	/**
	 * Jev System-One native brain is ON by default. Set
	 * {@code -Dgbd.robot.brain=sparring_bot} (or GBD_ROBOT_BRAIN) to read
	 * orders from files instead.
	 */
	public static boolean isJevBrainEnabled() {
		// The system property wins over the environment variable. Only the trimmed value
		// sparring_bot, in any case, turns Jev off; any other value, including an empty one,
		// leaves it on.
		String prop = System.getProperty("gbd.robot.brain");
		if (prop != null) {
			return !"sparring_bot".equalsIgnoreCase(prop.trim());
		}
		String env = System.getenv("GBD_ROBOT_BRAIN");
		if (env != null) {
			return !"sparring_bot".equalsIgnoreCase(env.trim());
		}
		return true;
	}

	@Override
	protected boolean move() {
		// The worker reads the view reference taken here and the logic built from it, not a view
		// fetched when it starts.
		GainHTGGameView theState = model.getCurrentView();
		int turnNumber = com.elnezo.hexgain.shared.entities.aspects.ViewVar.getTurnNumber(theState.getVariableViewEntity());
		String myPlayer = model.getMyPlayerName();
		File matchDir = getMatchDir(myPlayer);

		GbdGameLogic logic = getGbdController().getLogic(theState);
		int availableCommands = logic.getTotalCommandTrackers(myPlayer);

		logger.info("=== GbdLlmBridgePlayer: Starting Turn {} for Player {} in {} (Commands: {}) ===",
				turnNumber, myPlayer, matchDir.getAbsolutePath(), availableCommands);

		// Turn cap (gbd.max_turns, default 60)
		int maxTurns = Integer.getInteger("gbd.max_turns", 60);
		// Integer.getInteger falls back to 60. With the default, turn 61 submits an empty turn on
		// the worker, with no mortar collection, no state export and no orders.
		if (turnNumber > maxTurns) {
			logger.warn("Turn {} exceeds max turn limit ({} turns). Submitting PASS without querying brain.", turnNumber, maxTurns);
			turnExecutor.submit(() -> {
				try {
					controller.submitTurn(); // submit with no orders
				} catch (Exception e) {
					logger.error("Error submitting max turn cap pass", e);
				}
			});
			return false;
		}

		// Collect mortar launches from the previous turn's history
		collectMortarLaunches(myPlayer, turnNumber);

		// Dump the per-turn state file for the order source to read
		exportTurnState(matchDir, theState, logic, turnNumber, myPlayer, availableCommands);

		// Run the turn on the worker thread
		turnExecutor.submit(() -> {
			// Set just before submitTurn, so the catch block submits again only when the failure
			// came before any submit attempt; a throw from submitTurn itself is not followed by a
			// second submit.
			boolean submitAttempted = false;
			try {
				List<String> orders;
				if (isJevBrainEnabled()) {
					logger.info("GbdLlmBridgeWorker: Using native Jev System-One commitment planner for turn {}...", turnNumber);
					// Created on the worker thread and reused for every later turn this player
					// handles.
					if (jevSolver == null) {
						jevSolver = new GbdJevTurnSolver();
					}
					// Fresh usage tracker per match: reset on turn 1 or when none exists yet
					if (turnNumber == 1 || brainUsageTracker == null) {
						brainUsageTracker = new GbdBrainUsageTracker(myPlayer, "jev", "systemone");
					}
					// Rendered again on the worker with the same inputs as exportTurnState, so it
					// matches the text in turn_N_state.txt.
					String turnStateText = GbdTurnStateRenderer.render(theState, logic, turnNumber, myPlayer, availableCommands, mortarIntel);
					orders = jevSolver.solveTurn(theState, logic, turnNumber, myPlayer, availableCommands, turnStateText);
					jevSolver.recordTurnUsage(brainUsageTracker, turnNumber);
					// Overwrites brain_usage.json each turn with the tracker's running totals.
					brainUsageTracker.saveToFile(new File(matchDir, "brain_usage.json"));
					// Writes the solver's orders to the same turn_N_orders.txt name that polling
					// mode reads, so both modes leave the same files. A write failure only logs a
					// warning, and the orders are still carried out.
					File turnOrdersFile = new File(matchDir, String.format("turn_%d_orders.txt", turnNumber));
					try (FileWriter fw = new FileWriter(turnOrdersFile)) {
						for (String o : orders) {
							fw.write(o + "\n");
						}
					} catch (java.io.IOException e) {
						logger.warn("Failed to write turn orders file: " + e.getMessage());
					}
				} else {
					// Poll until turn orders are written (empty list on timeout)
					logger.info("GbdLlmBridgeWorker: Waiting for orders for turn {}...", turnNumber);
					// Gives an empty list on timeout or interrupt; the turn is then submitted with
					// no orders, and the result file holds only its header line.
					orders = waitForOrders(matchDir, turnNumber);
				}

				// Execute orders
				executeOrders(matchDir, orders, theState, turnNumber);

				// Submit turn
				logger.info("GbdLlmBridgeWorker: Submitting Turn {}...", turnNumber);
				submitAttempted = true;
				controller.submitTurn();
			} catch (Exception e) {
				logger.error("Error executing asynchronous turn " + turnNumber, e);
				if (!submitAttempted) {
					try {
						controller.submitTurn(); // submit with the orders executed so far
					} catch (Exception e2) {
						logger.error("Error submitting turn " + turnNumber + " after failure", e2);
					}
				}
			}
		});

		// Return immediately; the worker submits the turn
		return false;
	}

	/**
	 * Gathers the changes between the last two turn starts in the match history
	 * and folds them into the accumulated {@link GbdMortarIntel} as turn
	 * {@code turnNumber - 1}. The intel is reset when the player changes.
	 */
	private void collectMortarLaunches(String myPlayer, int turnNumber) {
		// myPlayer must not be null. Because the null-safe comparison runs in this direction, a
		// change of player, or the first call, throws away intel gathered for another player.
		if (!myPlayer.equals(mortarIntelPlayer)) {
			mortarIntel = new GbdMortarIntel();
			mortarIntelPlayer = myPlayer;
		}
		List<Integer> turnStarts = model.getTurnHistoryReadonly();
		// With fewer than two recorded turn starts, for example on turn 1, there is no complete
		// earlier turn to read.
		if (turnStarts.size() < 2) {
			return;
		}
		List<TimedChange> changes = new ArrayList<TimedChange>();
		// The history lock is held only while changes are copied into the local list; collectTurn
		// works on that copy after the lock is released.
		model.lockHistory();
		try {
			// Reads the range from the second-last to the last turn start. With starts [0, 40, 95]
			// it reads the changes from time 40 to 95, which covers the turn just finished.
			for (Collection<TimedChange> atTime : model.getHistoryFromTo(
					turnStarts.get(turnStarts.size() - 2), turnStarts.get(turnStarts.size() - 1)).values()) {
				changes.addAll(atTime);
			}
		} finally {
			model.unlockHistory();
		}
		// Recorded as turnNumber - 1 because the range read above is the previous turn.
		mortarIntel.collectTurn(turnNumber - 1, changes);
	}

	private void exportTurnState(
			File matchDir, GainHTGGameView theState, GbdGameLogic logic,
			int turnNumber, String myPlayer, int availableCommands) {

		String text = GbdTurnStateRenderer.render(theState, logic, turnNumber, myPlayer, availableCommands, mortarIntel);

		// Write turn state file
		File turnStateFile = new File(matchDir, String.format("turn_%d_state.txt", turnNumber));
		// turn_state.txt is overwritten every turn as the latest copy, next to the numbered
		// per-turn file.
		File latestStateFile = new File(matchDir, "turn_state.txt");

		try (FileWriter fw = new FileWriter(turnStateFile)) {
			fw.write(text);
		} catch (java.io.IOException e) {
			logger.error("Failed to write " + turnStateFile.getName(), e);
		}

		try (FileWriter fw = new FileWriter(latestStateFile)) {
			fw.write(text);
		} catch (java.io.IOException e) {
			logger.error("Failed to write turn_state.txt", e);
		}

		// Write status.json signaling we are waiting for orders
		File statusFile = new File(matchDir, "status.json");
		try (FileWriter fw = new FileWriter(statusFile)) {
			// game_id and robot are the directory names made by getMatchDir (the cleaned game and
			// user names), while player is the raw player name.
			fw.write(String.format("{\"waiting_for_orders\": true, \"turn\": %d, \"game_id\": \"%s\", \"robot\": \"%s\", \"player\": \"%s\", \"commands\": %d}\n",
					turnNumber, matchDir.getParentFile().getName(), matchDir.getName(), myPlayer, availableCommands));
		} catch (java.io.IOException e) {
			logger.error("Failed to write status.json", e);
		}
	}

	/**
	 * Returns the trimmed order lines from turn_N_orders.txt once the file has any; otherwise it
	 * gives an empty list after MAX_WAIT_TIMEOUT_MS or on interrupt.
	 */
	private List<String> waitForOrders(File matchDir, int turnNumber) {
		File turnOrdersFile = new File(matchDir, String.format("turn_%d_orders.txt", turnNumber));

		logger.info("Waiting for orders in {}...", turnOrdersFile.getAbsolutePath());

		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < MAX_WAIT_TIMEOUT_MS) {
			File fileToRead = null;
			// An empty file is treated as not yet written, and polling goes on.
			if (turnOrdersFile.exists() && turnOrdersFile.length() > 0) {
				fileToRead = turnOrdersFile;
			}

			if (fileToRead != null) {
				try {
					// Read as UTF-8, dropping blank lines and # comments
					List<String> lines = readLines(fileToRead);
					List<String> cleanLines = new ArrayList<>();
					for (String l : lines) {
						String trimmed = l.trim();
						if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
							cleanLines.add(trimmed);
						}
					}
					// A file holding only blank or # lines is also treated as not ready, so it is
					// read again on the next poll.
					if (!cleanLines.isEmpty()) {
						logger.info("Received {} orders from file {}.", cleanLines.size(), fileToRead.getName());
						return cleanLines;
					}
				} catch (java.io.IOException e) {
					// A read error is logged and the file is tried again after the next sleep.
					logger.error("Error reading orders file", e);
				}
			}

			try {
				Thread.sleep(POLL_INTERVAL_MS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the executor can see it, and stops waiting, which
				// leads to the empty-list return.
				Thread.currentThread().interrupt();
				break;
			}
		}

		logger.warn("Timed out waiting for orders! Returning empty list.");
		return Collections.emptyList();
	}

	/**
	 * Runs each order on its own: the line is split on whitespace, the first token is uppercased
	 * as the command, and any exception is caught per order so later orders still run. Every
	 * outcome is added to resLog, which is written to the result files at the end.
	 */
	private void executeOrders(File matchDir, List<String> orders, GainHTGGameView theState, int turnNumber) {
		StringBuilder resLog = new StringBuilder();
		resLog.append("--- Turn ").append(turnNumber).append(" Order Execution Results ---\n");

		for (String order : orders) {
			String[] tokens = order.split("\\s+");
			String cmd = tokens[0].toUpperCase();

			try {
				// Verify goblins are still alive and on board before executing
				if (!"PASS".equals(cmd) && !"DEPLOY".equals(cmd) && !"EQUIP".equals(cmd) && tokens.length >= 2) {
					// A non-numeric argument throws NumberFormatException here, and the catch
					// below records it as ERROR EXECUTING.
					int gid = Integer.parseInt(tokens[1]);
					com.elnezo.gain.shared.entities.Entity gEnt = model.getCurrentPieceById(gid);
					if (gEnt == null || !(com.elnezo.hexgain.shared.entities.aspects.PiecePhysical.getLocation(gEnt)
							instanceof com.elnezo.hexgain.shared.location.LocationOnBoard)) {
						resLog.append(String.format("ORDER REJECTED: Goblin %d is DEAD or not on board! (%s)\n", gid, order));
						logger.warn("Order rejected for dead/missing goblin {}: {}", gid, order);
						continue; // skip this order
					}
				}

				if ("DEPLOY".equals(cmd) && tokens.length >= 3) {
					int gid = Integer.parseInt(tokens[1]);
					int cell = Integer.parseInt(tokens[2]);
					IMoveResponse res = controller.move(gid, cell);
					resLog.append(String.format("DEPLOY %d -> %d : %s\n", gid, cell, res));
				} else if ("MOVE".equals(cmd) && tokens.length >= 3) {
					int gid = Integer.parseInt(tokens[1]);
					// Sends one move per listed cell, in order: "MOVE 7 12 13" moves goblin 7 to
					// cell 12 and then to 13. A rejected step does not stop the later steps, and
					// each response is logged separately.
					for (int i = 2; i < tokens.length; i++) {
						int cell = Integer.parseInt(tokens[i]);
						IMoveResponse res = controller.move(gid, cell);
						resLog.append(String.format("MOVE %d -> %d : %s\n", gid, cell, res));
					}
				} else if ("EQUIP".equals(cmd) && tokens.length >= 3) {
					// EQUIP takes the item id first and the goblin second.
					int itemId = Integer.parseInt(tokens[1]);
					int gid = Integer.parseInt(tokens[2]);
					IMoveResponse res = getGbdController().equip(itemId, gid, false);
					resLog.append(String.format("EQUIP %d -> %d : %s\n", itemId, gid, res));
				} else if ("SWITCH".equals(cmd) && tokens.length >= 3) {
					int gid = Integer.parseInt(tokens[1]);
					// Boolean.parseBoolean gives true only for "true" in any case; any other text
					// sets false.
					boolean isSet = Boolean.parseBoolean(tokens[2]);
					IMoveResponse res = getGbdController().setSwitch(gid, isSet, true);
					resLog.append(String.format("SWITCH %d (set=%s) : %s\n", gid, isSet, res));
				} else if ("THROW".equals(cmd) && tokens.length >= 3) {
					int gid = Integer.parseInt(tokens[1]);
					int targetCell = Integer.parseInt(tokens[2]);
					IMoveResponse res = getGbdController().aimHead(gid, targetCell, true);
					resLog.append(String.format("THROW %d -> %d : %s\n", gid, targetCell, res));
				} else if ("TAKE_HEAD".equals(cmd) && tokens.length >= 2) {
					int gid = Integer.parseInt(tokens[1]);
					IMoveResponse res = getGbdController().takeHead(gid, true);
					resLog.append(String.format("TAKE_HEAD %d : %s\n", gid, res));
				} else if ("HIDE".equals(cmd) && tokens.length >= 2) {
					int gid = Integer.parseInt(tokens[1]);
					IMoveResponse res = getGbdController().hide(gid, true);
					resLog.append(String.format("HIDE %d : %s\n", gid, res));
				} else if ("FEIGN".equals(cmd) && tokens.length >= 2) {
					// Move onto the given target cell, or an adjacent enemy's cell, before feigning
					int gid = Integer.parseInt(tokens[1]);
					// Uses the given cell, or else the first neighbouring cell with an enemy
					// goblin. At -1 the setup move is skipped but the feign is still sent; the
					// setup move's response goes only to the logger, not to resLog.
					int targetCell = (tokens.length >= 3) ? Integer.parseInt(tokens[2]) : findAdjacentEnemyCell(theState, model.getMyPlayerName(), gid);
					if (targetCell >= 0) {
						IMoveResponse mRes = controller.move(gid, targetCell);
						logger.info("FEIGN setup move for goblin {} -> cell {}: {}", gid, targetCell, mRes);
					}
					IMoveResponse res = getGbdController().feign(gid, true);
					resLog.append(String.format("FEIGN %d (target=%d) : %s\n", gid, targetCell, res));
				} else if ("LOAD_MORTAR".equals(cmd) && tokens.length >= 2) {
					int gid = Integer.parseInt(tokens[1]);
					IMoveResponse res = getGbdController().loadMortar(gid, true);
					resLog.append(String.format("LOAD_MORTAR %d : %s\n", gid, res));
				} else if (("SHOOT_MORTAR".equals(cmd) || "FIRE_MORTAR".equals(cmd)) && tokens.length >= 3) {
					int gid = Integer.parseInt(tokens[1]);
					int cell = Integer.parseInt(tokens[2]);
					IMoveResponse res = getGbdController().shootMortar(gid, cell, true);
					// Only a legal response records the shooter's cell in mortarIntel as this
					// player's own planned shot.
					if (res instanceof MoveResponseMortarLegal) {
						mortarIntel.ownShotPlanned(gid, ((MoveResponseMortarLegal) res).getShooterCell());
					}
					resLog.append(String.format("SHOOT_MORTAR %d -> %d : %s\n", gid, cell, res));
				} else if ("LOAD_CROSSBOW".equals(cmd) && tokens.length >= 2) {
					int gid = Integer.parseInt(tokens[1]);
					IMoveResponse res = getGbdController().loadCrossbow(gid, true);
					resLog.append(String.format("LOAD_CROSSBOW %d : %s\n", gid, res));
				} else if (("SHOOT_CROSSBOW".equals(cmd) || "FIRE_CROSSBOW".equals(cmd)) && tokens.length >= 3) {
					int gid = Integer.parseInt(tokens[1]);
					int targetCell = Integer.parseInt(tokens[2]);
					// Convert targetCell to enemy targetPieceId
					Integer targetPieceId = null;
					// Maps the target cell to the first enemy goblin on that cell in the model's
					// current view. If none is found, an illegal-response text is logged and the
					// controller is not called.
					for (Entity e : model.getCurrentView().getEntities().values()) {
						ILocation loc = com.elnezo.hexgain.shared.entities.aspects.PiecePhysical.getLocation(e);
						if (com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.isGoblin(e)) {
							if (!model.getMyPlayerName().equals(com.elnezo.hexgain.shared.entities.aspects.PieceShared.getPlayerName(e))) {
								if (loc instanceof com.elnezo.hexgain.shared.location.LocationOnBoard) {
									if (((com.elnezo.hexgain.shared.location.LocationOnBoard) loc).getCell() == targetCell) {
										targetPieceId = com.elnezo.gain.shared.entities.aspects.EntityShared.getId(e);
										break;
									}
								}
							}
						}
					}
					if (targetPieceId != null) {
						IMoveResponse res = getGbdController().shootCrossbow(gid, targetPieceId, true);
						resLog.append(String.format("SHOOT_CROSSBOW %d %d -> enemy %d : %s\n", gid, targetCell, targetPieceId, res));
					} else {
						resLog.append(String.format("SHOOT_CROSSBOW %d %d : %s\n", gid, targetCell, new com.elnezo.hexgain.shared.logic.MoveResponseIllegal("no spotted enemy goblin at Cell:" + targetCell)));
					}
				} else if ("DISABLE_NIM".equals(cmd) && tokens.length >= 2) {
					int gid = Integer.parseInt(tokens[1]);
					IMoveResponse res = getGbdController().disableNim(gid, true);
					resLog.append(String.format("DISABLE_NIM %d : %s\n", gid, res));
				} else if ("PASS".equals(cmd)) {
					// PASS does nothing but log; any further tokens are ignored.
					resLog.append(String.format("PASS (Fallback turn skip for Turn %d)\n", turnNumber));
					// Print a highly visible warning in logs for developer alert
					logger.warn(">>> [DEVELOPER WARNING] Player {} received PASS fallback order for Turn {} <<<",
							model.getMyPlayerName(), turnNumber);
				} else {
					// Also reached when a known command has too few tokens, for example "MOVE 7".
					resLog.append(String.format("UNKNOWN / MALFORMED ORDER: %s\n", order));
				}
			} catch (Exception ex) {
				// If the exception has no message, the entry shows "null".
				resLog.append(String.format("ERROR EXECUTING '%s': %s\n", order, ex.getMessage()));
				logger.error("Error executing order: " + order, ex);
			}
		}

		// Write result file
		File turnResultFile = new File(matchDir, String.format("turn_%d_result.txt", turnNumber));
		// order_result.txt is overwritten every turn as the latest copy of the numbered result
		// file.
		File genericResultFile = new File(matchDir, "order_result.txt");

		try (FileWriter fw = new FileWriter(turnResultFile)) {
			fw.write(resLog.toString());
		} catch (java.io.IOException e) {
			logger.error("Failed to write " + turnResultFile.getName(), e);
		}

		try (FileWriter fw = new FileWriter(genericResultFile)) {
			fw.write(resLog.toString());
		} catch (java.io.IOException e) {
			logger.error("Failed to write order_result.txt", e);
		}

		// Write status.json marking ready for next state
		File statusFile = new File(matchDir, "status.json");
		try (FileWriter fw = new FileWriter(statusFile)) {
			// Clears waiting_for_orders and keeps only turn and game_id, dropping the fields
			// written by exportTurnState.
			fw.write(String.format("{\"waiting_for_orders\": false, \"turn\": %d, \"game_id\": \"%s\"}\n",
					turnNumber, matchDir.getParentFile().getName()));
		} catch (java.io.IOException e) {
			logger.error("Failed to update status.json", e);
		}
	}

	/**
	 * Returns the first neighbour, in getNeighbours order, that holds an enemy goblin on the
	 * board. It returns -1 when the goblin is missing, is off the board, or has no such neighbour.
	 * Negative neighbour entries are skipped, and every entity is scanned once for each neighbour.
	 */
	private int findAdjacentEnemyCell(GainHTGGameView theState, String myPlayer, int gid) {
		com.elnezo.gain.shared.entities.Entity gEnt = theState.getPiece(gid);
		if (gEnt == null) return -1;
		ILocation loc = com.elnezo.hexgain.shared.entities.aspects.PiecePhysical.getLocation(gEnt);
		if (!(loc instanceof com.elnezo.hexgain.shared.location.LocationOnBoard)) return -1;
		int curCell = ((com.elnezo.hexgain.shared.location.LocationOnBoard) loc).getCell();
		int[] neighbors = theState.getCellSpace().getNeighbours(curCell);
		for (int n : neighbors) {
			if (n >= 0) {
				for (com.elnezo.gain.shared.entities.Entity e : theState.getEntities().values()) {
					if (com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.isGoblin(e)) {
						if (!myPlayer.equals(com.elnezo.hexgain.shared.entities.aspects.PieceShared.getPlayerName(e))) {
							ILocation eLoc = com.elnezo.hexgain.shared.entities.aspects.PiecePhysical.getLocation(e);
							if (eLoc instanceof com.elnezo.hexgain.shared.location.LocationOnBoard) {
								if (((com.elnezo.hexgain.shared.location.LocationOnBoard) eLoc).getCell() == n) {
									return n;
								}
							}
						}
					}
				}
			}
		}
		return -1;
	}

	private GbdController getGbdController() {
		// Assumes the controller is a GbdController; any other type throws ClassCastException.
		return (GbdController) controller;
	}

	/**
	 * Decodes the file as UTF-8 instead of the platform default; readLine removes the line
	 * endings, whether \n or \r\n.
	 */
	private static List<String> readLines(java.io.File file) throws java.io.IOException {
		List<String> lines = new ArrayList<String>();
		java.io.BufferedReader reader = new java.io.BufferedReader(
				new java.io.InputStreamReader(new java.io.FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			reader.close();
		}
		return lines;
	}
}
