package com.elnezo.gbd.client.viewer.effects;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.elnezo.gain.client.gdx.ParticleActor;

/**
 * A one shot particle burst (it will not reverse on time jumps)
 */
public class ParticleBurstEffect implements CosmeticEffect {
    private final Group layer;
    private final String path;
    private final float x, y;
    private ParticleActor actor;

    public ParticleBurstEffect(Group layer, String path, float x, float y) {
	this.layer = layer;
	this.path = path;
	this.x = x;
	this.y = y;
    }

    @Override
    public void start() {
	// The actor is created in start, so a burst refused by the director never builds one.
	actor = new ParticleActor(path, true);
	actor.setTouchable(Touchable.disabled);
	actor.setZRank(Integer.MAX_VALUE);
	actor.setPosition(x, y);
	layer.addActor(actor);
    }

    @Override
    public void update(float realDeltaSec, Integer gameTime) {
    }

    @Override
    public boolean isDone() {
	//done once the actor has left its parent
	return actor != null && actor.getParent() == null;
    }
    @Override
    public void cancel() {
	//remove prematurely, for time jumps/replays
	actor.remove();
    }

    @Override
    public boolean isOneShot() {
	return true;
    }
    
    @Override
    public String toString() {
	return "burst:"+path+"@" + x +","+y;
    }
}
