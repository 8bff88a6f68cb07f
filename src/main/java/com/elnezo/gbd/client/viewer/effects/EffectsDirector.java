package com.elnezo.gbd.client.viewer.effects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the cosmetic effects allowed to run at one time.
 *
 * This is purely a budget: effects manage themselves. Configuring a maximum of
 * 2 means that if three fire in the same frame, the last one is dropped.
 *
 * Ticked once per frame, on the render thread, where the rest of the effects
 * code runs as well.
 */
public class EffectsDirector {
    private static final Logger logger = LoggerFactory.getLogger(EffectsDirector.class.getSimpleName());
    private final List<CosmeticEffect> active = new ArrayList<>();
    private final List<CosmeticEffect> pending = new ArrayList<>();
    /**
     * True while tick walks the active list. Effects played during that walk go to pending
     * instead, so the ArrayList iterator is not modified under it.
     */
    private boolean ticking;
    
    private int maxConcurrent;
    
    public EffectsDirector(int maxConcurrent) {
	this.maxConcurrent = maxConcurrent;
    }

    public void setMaxConcurrent(int maxConcurrent) {
	this.maxConcurrent = maxConcurrent;
    }

    public int getActiveCount() {
	return active.size();
    }

    /**
     * @return true if a played one shot effect is still playing
     */
    public boolean isPlayingOneShot() {
	for(List<CosmeticEffect> effects : Arrays.asList(active, pending)) {
	    for(CosmeticEffect e : effects) {
		if(e.isOneShot() && !e.isDone()) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Start an effect. If the concurrency limit is reached, the effect is not
     * played at all.
     * @return true if the effect was started
     */
    public boolean play(CosmeticEffect effect) {
	// Pending effects count against the budget too. With a maximum of 2, one active and one
	// pending, a third play is refused. A maximum of zero or less refuses everything.
	if(active.size()+pending.size() >= maxConcurrent) {
	    logger.debug("effect limit reached, dropping:"+effect);
	    //effect hasn't started yet, so there's nothing to cancel
	    return false;
	}
	
	//queue the effect, then run it, so if starting the
	//effect cause play on another effect, this effect will know
	(ticking ? pending : active).add(effect);
	// The effect is listed before start runs, so a play made from inside start already counts it.
	effect.start();
	return true;
    }

    public void tick(float realDeltaSec, Integer gameTime) {
	ticking = true;
	try {
	    Iterator<CosmeticEffect> it = active.iterator();
	    while(it.hasNext()) {
		CosmeticEffect e = it.next();
		e.update(realDeltaSec, gameTime);
		if(e.isDone()) {
		    // Finished effects are also cancelled, so every effect restores its visual state when
		    // it leaves the director.
		    it.remove();
		    e.cancel();
		    
		}
	    }
	} finally {
	    ticking = false;
	}

	//queue the pending ones, so they will play next frame
	//effects should be aware they are running together with others here
	active.addAll(pending);
	pending.clear();
    }

    /**
     * React to the engine state jumping to a new source of truth. One-shot
     * effects, which can't resume, end here; persistent effects are kept and
     * sample the new state on their next update.
     */
    public void onTimeJump() {
	// Persistent effects stay in the list and take their values from the new game time on their
	// next update.
	Iterator<CosmeticEffect> it = active.iterator();
	while(it.hasNext()) {
	    CosmeticEffect e = it.next();
	    //cancel one shots only.
	    if(e.isOneShot()) {
		it.remove();
		e.cancel();
	    }
	}
    }

    /**
     * Remove all the effects, restoring their visual state.
     */
    public void cancelAll() {
	// Both lists are emptied before any cancel runs. An effect played from inside a cancel lands
	// in the emptied lists and is kept.
	List<CosmeticEffect> toCancel = new ArrayList<>(active);
	toCancel.addAll(pending);
	active.clear();
	pending.clear();
	for(CosmeticEffect e : toCancel) {
	    e.cancel();
	}
    }
}
