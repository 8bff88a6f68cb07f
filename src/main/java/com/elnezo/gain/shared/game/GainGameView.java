/*
 * Base for serializable game views that hold a phase and an integer time, with subclasses
 * answering hasCell. setCurrentTime lets time stay or grow and throws when it would shrink.
 * setGamePhase checks each requested transition and logs and drops any it rejects, so the
 * constructors are the only way to set a phase without those checks. equals and hashCode use the
 * same two fields.
 */
package com.elnezo.gain.shared.game;

import com.elnezo.gain.infra.GainRuntimeException;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a serializable game state view
 */
public abstract class GainGameView implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(GainGameView.class.getSimpleName());

	private GamePhase phase;

	private int currentTime;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + currentTime;
		result = prime * result + ((phase == null) ? 0 : phase.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so two different subclasses with equal phase and time are unequal.
		if (getClass() != obj.getClass())
			return false;
		GainGameView other = (GainGameView) obj;
		if (currentTime != other.currentTime)
			return false;
		if (phase != other.phase)
			return false;
		return true;
	}

	public int getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(int newTime) {
		// Equal time is accepted: at time 5, setting 5 or 7 passes and setting 4 throws.
		if (currentTime > newTime) {
			throw new GainRuntimeException("time just went backward");
		}
		currentTime = newTime;
	}

	public void setGamePhase(GamePhase state) {
		if (phase == state) {
			logger.warn("state re-set:" + state);
			return;
		}

		if (phase == GamePhase.FINISHED) {
			logger.error("FINISHED is terminal. tried:" + state);
			return;
		}

		if (phase == GamePhase.STARTED && state != GamePhase.FINISHED) {
			logger.error("only FINISHED allowed after start. tried:" + state);
			return;
		}

		// STARTED can only follow CAN_START; from CANT_START or PAUSED the request is logged and
		// ignored.
		if (state == GamePhase.STARTED && phase != GamePhase.CAN_START) {
			logger.error("STARTED should only be set on CAN_START");
			return;
		}

		if (state == GamePhase.UNKNOWN) {
			logger.error("setting UNKNOWN state ");
			return;
		}

		logger.info("phase changed:" + phase + "->" + state);
		this.phase = state;
	}

	public GainGameView(GamePhase state) {
		this.phase = state;
	}

	public GainGameView(GamePhase _state, int time) {
		this.phase = _state;
		this.currentTime = time;
	}

	public GamePhase getGamePhase() {
		return phase;
	}

	public abstract boolean hasCell(int cellId);

	public String toString() {
		return "<phase:" + phase + " time:" + currentTime + ">";
	}
}
