/*
 * Scene2d actor that plays one particle effect from the shared GdxUtils pool and keeps the
 * effect's position, emission angle, tint and scale in step with the actor. Each act advances the
 * effect. Once the effect completes, the actor removes itself if autoRemove is set, and otherwise
 * logs an error every frame. The effect is disposed when the actor is finalized.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleAlpha;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.elnezo.gain.shared.GainSharedResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticleActor extends Actor implements ZRanked {

	private int zRank = 0;

	@Override
	public int getZRank() {
		return zRank;
	}

	public void setZRank(int zRank) {
		this.zRank = zRank;
	}

	static Logger logger = LoggerFactory.getLogger(ParticleActor.class.getSimpleName());

	private final ParticleEffect particleEffect;

	private final boolean autoRemove;

	public ParticleActor(String path, boolean autoRemove) {
		this.autoRemove = autoRemove;

		String atlasName = GainSharedResources.getStandardCorePackFile(false);

		// All actors for the same path share one pool, sized by whichever call first loads it.
		particleEffect = GdxUtils.instance.getPooledParticleEffectByName(path, atlasName, 100, 10);

		particleEffect.start();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		logger.trace("finalized:" + this);
		particleEffect.dispose();
	}

	/**
	 * Centers each emitter's high angle range on the rotation while keeping its half-width. For
	 * example, highMin 80, highMax 100 and rotation 30 give a high range of 40 to 20 and a low of
	 * 30.
	 */
	@Override
	public void rotationChanged() {
		Array<ParticleEmitter> emitters = particleEffect.getEmitters();

		for (int i = 0; i < emitters.size; i++) {
			ParticleEmitter.ScaledNumericValue val = emitters.get(i).getAngle();
			float amplitude = (val.getHighMax() - val.getHighMin()) / 2;
			float h1 = getRotation() + amplitude;
			float h2 = getRotation() - amplitude;
			val.setHigh(h1, h2);
			val.setLow(getRotation());
		}
	}

	/**
	 * The color alpha is multiplied by the parent alpha. At full opacity the effect draws
	 * directly; anything less goes through ParticleAlpha.
	 */
	@Override
	public void draw(Batch batch, float parentAlpha) {
		float alpha = getColor().a * parentAlpha;
		if (alpha >= 1) {
			particleEffect.draw(batch);
		} else {
			ParticleAlpha.draw(particleEffect, batch, alpha);
		}
	}

	public void scaleAllEmitters(float scale) {
		Array<ParticleEmitter> emitters = particleEffect.getEmitters();

		for (int i = 0; i < emitters.size; i++) {
			emitters.get(i).scaleSize(scale);
		}

	}

	@Override
	public void act(float delta) {
		particleEffect.update(delta);

		if (particleEffect.isComplete()) {

			if (autoRemove) {
				remove();
			} else {
				logger.error("effect complete, but no auto-remove is set");
			}
		}
		super.act(delta);
	}

	@Override
	protected void positionChanged() {
		particleEffect.setPosition(getX(), getY());

	}

	/**
	 * Takes radians and sets both the low and high angle ranges of every emitter to the same
	 * degree range.
	 */
	public void setParticleAngle(double low, double high) {

		float degLow = (float) Math.toDegrees(low);
		float degHigh = (float) Math.toDegrees(high);

		for (ParticleEmitter pe : particleEffect.getEmitters()) {

			pe.getAngle().setLow(degLow, degHigh);
			pe.getAngle().setHigh(degLow, degHigh);
		}
	}

	/**
	 * An emitterIndex outside the emitter list throws from Array.get.
	 */
	public void setParticlePropertyCount(int emitterIndex, int min, int max) {
		ParticleEmitter e = particleEffect.getEmitters().get(emitterIndex);
		e.setMaxParticleCount(max);
		e.setMinParticleCount(min);
	}

	/**
	 * Overwrites only the first RGB entry of each emitter's tint gradient. super is not called, so
	 * the actor's own color, whose alpha draw reads, stays unchanged.
	 */
	@Override
	public void setColor(Color color) {

		for (int i = 0; i < particleEffect.getEmitters().size; i++) {

			ParticleEmitter e = particleEffect.getEmitters().get(i);
			ParticleEmitter.GradientColorValue tint = e.getTint();
			float[] colors = tint.getColors();
			colors[0] = color.r;
			colors[1] = color.g;
			colors[2] = color.b;

			tint.setColors(colors);
		}
	}

}
