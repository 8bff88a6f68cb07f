/*
 * Base for AI players that react to model notifications and drive turns. attach stores the
 * controller and model and then registers as a listener. systemStateChanged starts the game once
 * the model allows it. viewChanged terminates the client when the game is finished; otherwise play
 * waits turnDelay ms, checks the turn number against lastSentTurn, calls the subclass's move and
 * submits the turn when move returns true. The remaining callbacks only log.
 */
package com.elnezo.hexgain.client.ai;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.responses.GainInfoMessage;
import com.elnezo.hexgain.client.controller.Controller;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AIPlayerBase implements AIPlayer {
	private static Logger logger = LoggerFactory.getLogger(AIPlayerBase.class.getSimpleName());
	protected static final String DELAY = "delay";
	protected static final String SCEANRIO = "scenario";
	protected Random random = new Random();
	/**
	 * Milliseconds slept before each play attempt; 0 skips the sleep.
	 */
	int turnDelay = 0;
	protected String outFile = null;

	protected Controller controller;
	protected Model model;
	/**
	 * Null until the first turn is recorded; after that it holds the turn number that
	 * incrementAndCheckTurnNumber last stored.
	 */
	private Integer lastSentTurn = null;

	/**
	 * The three log helpers read the player name from model, so they need attach to have run
	 * first.
	 */
	public void ailog(String msg) {
		logger.info("AI_" + model.getMyPlayerName() + " " + msg);
	}

	public void aiwarn(String msg) {
		logger.warn("AI_" + model.getMyPlayerName() + " " + msg);
	}

	public void aierr(String msg) {
		logger.error("AI_" + model.getMyPlayerName() + " " + msg);
	}

	@Override
	public void piecePropChanged(Entity u, String prop, int t) {
		ailog("piece prop changed: " + u + " prop:" + prop + " time:" + t);

	}

	@Override
	public void planChanged(int uid) {
		ailog("plan changed for + " + uid);
	}

	/**
	 * implement game playing instructions in this method. don't call controller.submitTurn manually.
	 * 
	 * @return true when the turn is done and enter should be pressed
	 */
	protected abstract boolean move();

	@Override
	public void hexPropChanged(int hex, String prop, int t) {
		ailog("hex prop changed: " + hex + " prop:" + prop + " time:" + t);

	}

	@Override
	public synchronized void systemStateChanged() {
		// Notifications that arrive before any view exists are ignored, so getGamePhase is never
		// called on a null view here.
		if (model.getCurrentView() != null) {
			ailog("game notification.  phase :" + model.getCurrentView().getGamePhase() + " start:" + model.canStart()
					+ " play:" + model.canPlay());
			checkStart();
		}
	}

	private boolean checkStart() {
		if (model.canStart()) {
			controller.startGame();
			ailog(model.getMyPlayerName() + " starting game");
			return true;
		}
		return false;
	}

	private boolean checkFinish() {
		if (model.getCurrentView().getGamePhase() == GamePhase.FINISHED) {
			ailog("game finished notification");
			// Only an active model triggers terminate; a later finished view on an inactive model
			// just logs a warning.
			if (model.isActive()) {
				logger.info(
						"game finished, terminating client via controller request. this should set model to inactive");
				controller.terminate();
				return true;
			} else {
				logger.warn("alredy terminated?");
			}
		}
		return false;
	}

	private void play() {
		if (turnDelay != 0) {
			logger.info("simulating turn delay: " + turnDelay + " ms");
			try {
				Thread.sleep(turnDelay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// This is checked again after the delay, because viewChanged checked it before the sleep.
		if (!model.canPlay()) {
			ailog(model.getMyPlayerName() + " can't play");
			return;
		}
		// The turn number is recorded before move runs, so if move returns false, a later view of
		// the same turn is skipped rather than calling move again.
		if (incrementAndCheckTurnNumber()) {
			return;
		}
		boolean doEnter = move();
		if (doEnter) {
			controller.submitTurn();
		} else {
			ailog("auto turn returned false. waiting for manual enter");
		}
	}

	/**
	 * @return true when this turn must not be played (already sent or turns were skipped)
	 */
	private boolean incrementAndCheckTurnNumber() {
		// Example: lastSentTurn 4 and view turn 5 records 5 and plays. A turn of 4 or less is
		// skipped. A turn of 7 records 7 and skips, so turn 8 plays next.
		int turnNumber = ViewVar.getTurnNumber(model.getCurrentView().getVariableViewEntity());
		if (lastSentTurn != null) {
			if (lastSentTurn >= turnNumber) {
				aiwarn(model.getMyPlayerName() + " already sent command " + lastSentTurn + " GEQ this turn ("
						+ turnNumber + ")");
				return true;
			}
			if (lastSentTurn + 1 != turnNumber) {
				aiwarn(model.getMyPlayerName() + " sent command " + lastSentTurn + " +1 should be EQ this turn ("
						+ turnNumber + ")");
				lastSentTurn = turnNumber;
				return true;
			}
		} else {
			// On the first call there is nothing to compare with, so the turn is recorded and
			// played.
			ailog("cant validate last turn yet. turn number:" + turnNumber);
		}

		lastSentTurn = turnNumber;
		return false;
	}

	@Override
	public void viewChanged() {
		int turnNumber = ViewVar.getTurnNumber(model.getCurrentView().getVariableViewEntity());
		ailog("got turn #" + turnNumber);
		// The finish check runs before play, so a finished game is never passed to move.
		if (checkFinish()) {
			return;
		}
		if (model.canPlay()) {
			play();
		}
	}

	@Override
	public void infoReceived(GainInfoMessage info) {
		ailog("message:" + info.getContent());
	}

	@Override
	public void playHistory(int from, int to) {
		ailog("play history from:" + from + " to:" + to);

	}

	@Override
	public void attach(Controller controller, Model model, String[] scriptFiles, String outFile) {
		this.controller = controller;
		this.model = model;
		this.outFile = outFile;

		// The listener is registered only after controller and model are set, so no callback sees
		// null fields.
		model.addListener(this);

		ailog("starting in non scripted mode");
	}

}
