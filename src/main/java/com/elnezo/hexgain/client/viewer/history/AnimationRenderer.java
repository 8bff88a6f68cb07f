/*
 * Turns elapsed real seconds into a steadily advancing game time, from the start value until it
 * reaches the end. Each step adds gametimePerSecond times the elapsed seconds and stops exactly at
 * end.
 */
package com.elnezo.hexgain.client.viewer.history;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnimationRenderer implements IAnimationRenderer {
private static Logger logger = LoggerFactory.getLogger(AnimationRenderer.class.toString());
private final double gametimePerSecond;
private final int end;
private int step = 0;
private double gameTime;

@Override
public String toString() {
	return "AnimationRenderer{" +
			"gametimePerSecond=" + gametimePerSecond +
			", end=" + end +
			", step=" + step +
			", gameTime=" + gameTime +
			'}';
}

public AnimationRenderer(double _gametimePerSecond,int _start,int _end) {
	gametimePerSecond = _gametimePerSecond;
	gameTime = _start;
	end = _end;
	logger.info("start:"+this);
}

/**
 * Example: with rate 10, start 0 and end 25, three calls of step(1.0) return 10, 20 and 25,
 * because the third sum of 30 is clamped.
 */
@Override public Integer step(float realTimeSec) {
	step++;
	gameTime += gametimePerSecond * realTimeSec;
	if (gameTime >= end) {
		gameTime = end;
		logger.info("end:"+ this);
	} else {
		logger.trace("step:"+ this);
	}
	return (int) gameTime;
}

@Override public boolean isDone() {
	// Exact equality works because step assigns end itself once the sum reaches or passes it.
	return gameTime == end;
}

@Override
public boolean isStarted() {
	return step > 0;
}
}
