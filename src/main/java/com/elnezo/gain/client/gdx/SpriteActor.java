/*
 * Group that draws a SpriteSet built from one GainImage after drawing its children. It forwards
 * size, rotation, mirroring and animation to every sprite in the set and advances the animation on
 * each act. setPosition is ignored with a warning, so callers move a wrapping group instead.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.elnezo.gain.infra.Consumer;
import com.elnezo.gain.shared.entities.visual.AnimationDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpriteActor extends Group {

	static Logger logger = LoggerFactory.getLogger(SpriteActor.class.getSimpleName());

	private SpriteSet spriteSet;

	@Override
	public String toString() {
		return getName();
	}

	public SpriteActor(GainImage image) {
		// spriteSet must be assigned first, because setWidth and setHeight trigger sizeChanged,
		// which uses it.
		spriteSet = new SpriteSet(image);
		setWidth(image.getWidth());
		setHeight(image.getHeight());
		setBounds(0, 0, getWidth(), getHeight());
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Children are drawn before the sprites, so the sprites appear on top.
		super.draw(batch, parentAlpha);
		spriteSet.draw(batch, parentAlpha);
	}

	@Override
	public Actor hit(float x, float y, boolean touchable) {
		return super.hit(x, y, touchable);
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		autoAnimateIfShould(delta);
	}

	/**
	 * Flips horizontally only; passing false restores the unflipped sprites.
	 */
	public void mirrorSprites(final boolean doMirror) {
		spriteSet.processSprites(new Consumer<Sprite>() {
			@Override
			public void accept(Sprite s) {
				s.setFlip(doMirror, false);
			}
		});
	}

	public void autoAnimateIfShould(float delta) {
		spriteSet.autoAnimateIfShould(delta);
	}

	public void setAnimation(AnimationDescriptor setAD) {
		spriteSet.SetAnimationDescriptor(setAD);

	}

	@Override
	public void setPosition(float x, float y) {
		logger.warn("setting position on sprite actor has no affect, wrap in a group and set it's position");
	}

	/**
	 * Stretches every sprite to the actor's new width and height.
	 */
	@Override
	protected void sizeChanged() {
		super.sizeChanged();
		spriteSet.processSprites(new Consumer<Sprite>() {
			@Override
			public void accept(Sprite s) {
				s.setSize(SpriteActor.this.getWidth(), SpriteActor.this.getHeight());
			}
		});
	}

	void parentSizeChanged() {
		// doing nothing by default
	}

	@Override
	protected void rotationChanged() {
		spriteSet.processSprites(new Consumer<Sprite>() {
			@Override
			public void accept(Sprite s) {
				s.setRotation(SpriteActor.this.getRotation());
			}
		});
	}

}
