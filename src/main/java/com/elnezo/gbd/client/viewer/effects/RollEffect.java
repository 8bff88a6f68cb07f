package com.elnezo.gbd.client.viewer.effects;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.elnezo.gain.client.gdx.GainActorBase;

/**
 * The piece's figure rotates by the given degrees over an interval of game
 * time, and is upright again once the interval ends.
 */
public class RollEffect implements CosmeticEffect {
    private final Group piece;
    private final int startTime;
    private final int endTime;
    private final float degrees;

    private boolean done;

    public RollEffect(Group piece, int startTime, int endTime, float degrees) {
	this.piece = piece;
	this.startTime = startTime;
	this.endTime = endTime;
	this.degrees = degrees;
    }

    @Override
    public void start() {
    }

    @Override
    public void update(float realDeltaSec, Integer gameTime) {
	if(gameTime == null) {
	    return;
	}
	// From 0 to 100 with 360 degrees, a game time of 25 gives 90 degrees. The ratio is only finite
	// when endTime exceeds startTime.
	float t = ((float)(gameTime-startTime))/((float)(endTime-startTime));
	float p = Math.min(Math.max(t, 0), 1);

	// Before startTime, p clamps to 0, so the figure stays upright.
	done = gameTime >= endTime;
	//once upright again the rotation must be exactly neutral
	setImageRotation(done ? 0 : p*degrees);
    }

    private void setImageRotation(float rotation) {
	for(Actor child : piece.getChildren()) {
	    if(!(child instanceof GainActorBase)) {
		//centre the spin on the figure, not the corner of the group
		child.setOrigin(child.getWidth()/2, child.getHeight()/2);
		child.setRotation(rotation);
	    }
	}
    }

    @Override
    public boolean isDone() {
	// The effect also ends when the piece has left the stage, so a removed piece does not keep it
	// in the director.
	return done || piece.getStage() == null;
    }

    @Override
    public void cancel() {
	// Only the rotation is reset; the origin stays at the centre of the figure.
	setImageRotation(0);
    }

    @Override
    public boolean isOneShot() {
	return true;
    }

    @Override
    public String toString() {
	return "roll:"+piece.getName()+" "+startTime+"-"+endTime;
    }
}
