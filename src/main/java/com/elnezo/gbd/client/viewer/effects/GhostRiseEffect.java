package com.elnezo.gbd.client.viewer.effects;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ghostly, whitened copy of the figure rises from the spot and dissipates.
 */
public class GhostRiseEffect implements CosmeticEffect {
    private static final Logger logger = LoggerFactory.getLogger(GhostRiseEffect.class.getSimpleName());

    private final Group layer;
    private final GhostCopy ghost;
    private final float x, y;
    private final float riseHeight;
    private final float durationSec;
    private final float maxAlpha;
    private final float paleAlpha;
    private final float fadeInSec;
    //seconds after start when the ghost begins fading in, and when it begins rising
    private float appearAt;
    private float riseAt;

    private float elapsed;
    private boolean risen;
    //run once the ghost has been removed
    private final Runnable afterRemove;

    public GhostRiseEffect(Group layer, GhostCopy ghost, Runnable afterRemove, float x, float y,
	    float riseHeight, float durationSec, float maxAlpha, float fadeInSec, float paleAlpha) {
	this.layer = layer;
	this.ghost = ghost;
	this.afterRemove = afterRemove;
	this.x = x;
	this.y = y;
	this.riseHeight = riseHeight;
	this.durationSec = durationSec;
	this.maxAlpha = maxAlpha;
	this.fadeInSec = fadeInSec;
	this.paleAlpha = paleAlpha;
    }

    @Override
    public void start() {
	ghost.setTouchable(Touchable.disabled);
	ghost.setPosition(x, y);
	layer.addActor(ghost);
	logger.info(String.format("ghost at %.0f,%.0f", x, y));
    }

    /**
     * Hold the ghost during a splash of the given length: it starts to appear
     * at the given fraction of it, and rises once the splash is over.
     *
     * @param splashSec      how long the splash plays
     * @param appearFraction when the ghost appears, as a fraction of that time
     */
    public void holdDuring(float splashSec, float appearFraction) {
	// A splashSec of 1.2 and an appearFraction of 0.5 make the ghost appear 0.6 s after start and
	// rise at 1.2 s. Calling this only has an effect until the ghost has risen.
	appearAt = splashSec * appearFraction;
	riseAt = splashSec;
    }

    private void rise() {
	risen = true;
	// Clearing first means no earlier action keeps moving or fading the ghost during the rise.
	ghost.clearActions();
	//rise and fade out together over durationSec
	ghost.addAction(Actions.parallel(
		Actions.moveBy(0, riseHeight, durationSec, Interpolation.sineOut),
		Actions.alpha(0, durationSec, Interpolation.pow2In)));
    }

    @Override
    public void update(float realDeltaSec, Integer gameTime) {
	elapsed += realDeltaSec;
	//fades into the ghostly look over fadeInSec, starting at appearAt
	float ghostly = Math.min(Math.max((elapsed - appearAt) / fadeInSec, 0), 1);
	// At full ghostliness the colour weight drops to paleAlpha and the white weight reaches
	// maxAlpha. A paleAlpha of 0.3 with ghostly at 0.5 gives a colour weight of 0.65.
	ghost.setColorWeight(1 - (1-paleAlpha)*ghostly);
	ghost.setWhiteWeight(maxAlpha*ghostly);
	if(!risen && elapsed >= riseAt) {
	    rise();
	}
    }

    @Override
    public boolean isDone() {
	// Done once the rise actions have run out. The ghost is still on the layer until the
	// director's cancel removes it.
	return risen && !ghost.hasActions();
    }

    @Override
    public void cancel() {
	ghost.clearActions();
	ghost.remove();
	// This runs on every way out of the director, since finished effects are cancelled as well.
	afterRemove.run();
    }

    @Override
    public boolean isOneShot() {
	//the ghost has no position mapping on the timeline
	return true;
    }

    @Override
    public String toString() {
	return "ghost@"+x+","+y;
    }
}
