/*
 * Holds the sprites that a GainImage creates and tracks which one is current. It steps through
 * them in a cycle, either when a caller invokes increment or on a timer driven by the pace in an
 * AnimationDescriptor. draw renders only the current sprite, and processSprites hands every sprite
 * to a consumer.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.elnezo.gain.infra.Consumer;
import com.elnezo.gain.shared.entities.visual.AnimationDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpriteSet {
	AnimationDescriptor animationDescriptor;
	
	private static Logger logger = LoggerFactory.getLogger(SpriteSet.class.getSimpleName());
	
	private GainImage image;
	private Sprite[] sprites;
	/**
	 * Index into sprites; increment keeps it between 0 and length-1, and it stays 0 when the array
	 * is empty.
	 */
	private int         currentSprite = 0;
	
	/**
	 * Time gathered toward the next frame advance; the remainder left after each step carries over
	 * to the next call.
	 */
	private float autoAnimatePhase   = 0.0f; 
	
	public SpriteSet(GainImage image) {
		this.image	    = image;
		this.currentSprite = 0;
		sprites = image.createSprites();
		// An empty result is only logged, so the object still exists; draw checks hasSprite, but a
		// direct currentSprite() call would then throw.
		if (sprites.length==0) {
			logger.warn("zero GainDimension - failed to load image");
		}
	}
	
	public void SetAnimationDescriptor(AnimationDescriptor animationDescriptor)
	{
		this.animationDescriptor = animationDescriptor;
	}
	
	public Sprite currentSprite() {
		// Throws rather than returning null; with an empty array even index 0 fails this check.
		if (sprites.length<=currentSprite) {
			throw new RuntimeException("sprite index oob:"+currentSprite);
		}
		return sprites[currentSprite];
	}
	boolean hasSprite() {
		return sprites.length>0;
	}
	public void increment() {
		// Wraps to 0 after the last sprite, so with 3 sprites the index goes 0, 1, 2, 0; with an
		// empty array length-1 is -1 and the index stays 0.
		if (currentSprite < sprites.length-1) {
			currentSprite++;
		} else {
			currentSprite = 0;
		}
	}

	public void draw(Batch batch, float parentAlpha) {
		if (sprites==null || !hasSprite()) {
			logger.error("null/empty sprite");
			return;
		}
		currentSprite().draw(batch, parentAlpha);
	}
	
	public void onGLContextResumed() {
		if (!(image instanceof GainImage)) {
			logger.warn("can't resume GL context. unexpected image type : "+image.getClass());
			return;
		}
		GainImage imageGdx = (GainImage)image;
	}

	public void autoAnimateIfShould(float delta) {
		// A null descriptor or a pace of 0 turns auto-animation off; with a pace of 0 the loop
		// below would subtract nothing and never end.
		if (animationDescriptor==null || animationDescriptor.autoAnimatePace==0) return;
		autoAnimatePhase += delta;

		// One call can advance several frames: with pace 0.1, a phase of 0.05 plus a delta of 0.27
		// gives 0.32, so there are three increments and 0.02 is kept.
		while (autoAnimatePhase>=animationDescriptor.autoAnimatePace) {
			autoAnimatePhase-=animationDescriptor.autoAnimatePace;
			increment();
		}
	}

	public void processSprites(Consumer<Sprite> consumer) {
		for (Sprite s : sprites) {
			consumer.accept(s);
		}
	}
}
