package com.elnezo.gbd.client.viewer.effects;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.elnezo.gain.client.gdx.GainActorBase;

/**
 * A parabolic lift on the piece's figure over an interval of game time.
 *
 * The arc is derived from the game time on every frame, so a backwards time
 * skip finds it in the right place without that being remembered anywhere.
 */
public class FlightArcEffect implements CosmeticEffect {
    private final Group piece;
    private final int startTime;
    private final int endTime;
    private final float apex;
    //rotation reached towards the end of the flight, for effects which spin while in the air
    private final float degrees;
    private float lift;
    private boolean landed;

    public FlightArcEffect(Group piece, int startTime, int endTime, float apex, float degrees) {
	this.piece = piece;
	this.startTime = startTime;
	this.endTime = endTime;
	this.apex = apex;
	this.degrees = degrees;
    }

    @Override
    public void start() {
    }

    @Override
    public void update(float realDeltaSec, Integer gameTime) {
	if(gameTime == null) {
	    //no game time yet, so there is nothing to tween against
	    return;
	}
	// With a start of 100, an end of 200 and a game time of 150, t is 0.5, so lift is 1 and the
	// rotation is half of degrees. The ratio is only finite when endTime exceeds startTime.
	float t = ((float)(gameTime-startTime))/((float)(endTime-startTime));
	// Clamped so that times before the start or past the end keep the figure on the ground.
	float p = Math.min(Math.max(t,  0),  1);

	//4t(1-t) is zero at the ends and one in the middle
	lift = 4*p*(1-p);
	landed = gameTime >= endTime;
	//once the piece has landed it is exactly on the ground: no residual lift or spin
	setImage(lift * apex, landed ? 0 : p*degrees);
    }

    private void setImage(float y, float rotation) {
	for(Actor child : piece.getChildren()) {
	    // Children that are GainActorBase stay where they are; only the other children are lifted
	    // and turned.
	    if(!(child instanceof GainActorBase)) {
		// The y is set absolutely rather than added, and cancel restores the figure by writing 0.
		child.setY(y);
		//centre the spin on the figure, not the corner of the group
		child.setOrigin(child.getWidth()/2, child.getHeight()/2);
		child.setRotation(rotation);
	    }
	}
    }

    /**
     * @return the current height of the arc, in the [0..1] range
     */
    public float getLift() {
	return lift;
    }

    @Override
    public boolean isDone() {
	//guard against the piece having been removed
	return landed || piece.getStage() == null;
    }

    @Override
    public void cancel() {
	lift = 0;
	setImage(0, 0);
    }

    @Override
    public boolean isOneShot() {
	return true;
    }

    @Override
    public String toString() {
	return "flightArc:"+piece.getName()+" "+startTime+"-"+endTime;
    }
}
