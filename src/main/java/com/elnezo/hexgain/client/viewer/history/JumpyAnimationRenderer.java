/*
 * Advances game time like a plain renderer, but skips idle stretches by jumping straight to the
 * next recorded event time. It can also wait out a lead-in delay first. Jumps happen only when no
 * actor change is flagged and the BusyQuery reports the presentation idle.
 */
package com.elnezo.hexgain.client.viewer.history;

import com.elnezo.gain.client.gdx.GainActorBase;
import com.elnezo.hexgain.client.model.Model;

import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JumpyAnimationRenderer implements IAnimationRenderer {
private static Logger logger = LoggerFactory.getLogger(JumpyAnimationRenderer.class.getSimpleName());
private final double gametimePerSecond;
private final int end;
private int step = 0;
private double gameTime;
/**
 * These are the sorted times that have history entries; ceiling lookups find the next one.
 */
private final TreeSet<Integer> eventTimes;
/**
 * This is the gap in game time that must lie ahead before a jump is taken.
 */
private final int jumpIfIdleFor;
private final BusyQuery presentationBusy;
/**
 * This counts down by real seconds. While it stays positive, step returns null and does not count
 * as started.
 */
private float leadInSec;

@Override
public String toString() {
	return "AnimationRenderer{" +
			"gametimePerSecond=" + gametimePerSecond +
			", end=" + end +
			", step=" + step +
			", gameTime=" + gameTime +
			", leadInSec=" + leadInSec +
			'}';
}

/**
 * Event times are the keys of the model's history between start and end.
 */
public JumpyAnimationRenderer(double _gametimePerSecond, int _start, int _end, Model model, int jumpIfIdleFor, BusyQuery presentationBusy, float leadInSec) {
	this(_gametimePerSecond, _start, _end,
			new TreeSet<Integer>(model.getHistoryFromTo(_start, _end).keySet()),
			jumpIfIdleFor, presentationBusy, leadInSec);
}

JumpyAnimationRenderer(double _gametimePerSecond, int _start, int _end, TreeSet<Integer> eventTimes, int jumpIfIdleFor, BusyQuery presentationBusy, float leadInSec) {
	this.jumpIfIdleFor = jumpIfIdleFor;
	this.presentationBusy = presentationBusy;
	this.leadInSec = leadInSec;
	gametimePerSecond = _gametimePerSecond;
	gameTime = _start;
	end = _end;
	this.eventTimes = eventTimes;
	logger.info("start:" + this);
}

@Override
public boolean isStarted() {
	return step > 0;
}

@Override public Integer step(float realTimeSec) {
	// Lead-in consumes the whole frame, so the first counted step begins at the start time.
	if (leadInSec > 0) {
		leadInSec -= realTimeSec;
		return null;
	}

	step++;
	if (step > 1) {// don't advance time on the first step
		gameTime += gametimePerSecond * realTimeSec;
	}
	int intGameTime = (int) gameTime;
	//jump only when no change is pending and the presentation is idle
	if (!GainActorBase.queryChangeFlag() && !presentationBusy.isBusy()) {
		// The ceiling of the truncated time counts an event at the current whole time, so no jump
		// happens then.
		Integer nextAbove = eventTimes.ceiling(intGameTime);
		if (nextAbove == null) {
			nextAbove = end;
		}
		// Example: at gameTime 3.4 with events {20} and jumpIfIdleFor 5, the gap of 16.6 exceeds
		// 5, so time jumps to 20. With no later event, the target is end.
		if (nextAbove - gameTime > jumpIfIdleFor) {
			logger.info("jumping from " + gameTime + " to " + nextAbove);
			gameTime = nextAbove;
		}
	}
	if (gameTime > end) {
		gameTime = end;
		logger.info("end:" + this);
	} else {
		logger.trace("step:" + this);
	}
	return (int) gameTime;
}


@Override public boolean isDone() {
	return gameTime == end;
}

public interface BusyQuery {
	boolean isBusy();
}
}
