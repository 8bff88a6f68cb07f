package com.elnezo.gbd.client.common;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Disposable;

/**
 * Generated glow around a lamp.
 *
 * <p>Visually it is several nested circles of differing size, drawn with
 * additive blending and flickering together, plus small sparks drifting up.</p>
 */
public class LampLight extends Actor implements Disposable {

	private static final int SIZE = 128;
	/** (radius multiplier, strength) relative to the light radius — outer,
	 * mid, core. */
	private static final float[][] CIRCLES = {
			{1.00f, 0.55f},
			{0.55f, 0.55f},
			{0.22f, 1.20f},
	};

	private final Texture glow;
	private final float radius, strength;

	private float time, noise, noiseTarget, noiseTimer;
	private final float pulseSpeed;

	/** sparks as [x, y, vy, age, ttl, size] in local units */
	private static final int SPARKS = 7;
	private final float[][] sparks = new float[SPARKS][6];

	public LampLight(float x, float y, float radius, float strength) {
		this.radius = radius;
		this.strength = strength;
		setPosition(x, y);
		setTouchable(Touchable.disabled);
		// soft warm glow fading out from the centre — stacked per circle
		this.glow = radialTexture(1f, 0.72f, 0.38f, 2f);
		this.time = MathUtils.random(10f); // de-sync lamps from each other
		this.pulseSpeed = MathUtils.random(1.1f, 1.6f);
		// Random starting ages keep the sparks from all respawning in the same frame.
		for (float[] sp : sparks) { spawn(sp); sp[3] = MathUtils.random(sp[4]); /* stagger */ }
	}

	/** Radial texture tinted by (r,g,b), alpha falling off as pow(1-d, falloff)
	 * from the centre to the edge. */
	static Texture radialTexture(float r, float g, float b, float falloff) {
		Pixmap p = new Pixmap(SIZE, SIZE, Pixmap.Format.RGBA8888);
		// Without blending, each pixel's alpha is written as given instead of being mixed with the
		// blank pixmap.
		p.setBlending(Pixmap.Blending.None);
		// The centre is 63.5, between the middle pixels, so the glow is symmetric. Corner pixels
		// have d > 1 and get alpha 0.
		float c = (SIZE - 1) / 2f;
		for (int py = 0; py < SIZE; py++)
			for (int px = 0; px < SIZE; px++) {
				float d = (float) Math.hypot(px - c, py - c) / c; // 0 centre → 1 edge
				float a = d >= 1f ? 0f : (float) Math.pow(1f - d, falloff);
				p.setColor(r, g, b, a);
				p.drawPixel(px, py);
			}
		Texture t = new Texture(p);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		p.dispose();
		return t;
	}

	private void spawn(float[] sp) {
		sp[0] = MathUtils.random(-0.12f, 0.12f) * radius; // x offset
		sp[1] = MathUtils.random(-0.05f, 0.08f) * radius; // y offset (flame zone)
		sp[2] = MathUtils.random(0.06f, 0.16f) * radius;  // rise speed
		sp[3] = 0f; sp[4] = MathUtils.random(0.9f, 2.2f); // age / ttl
		sp[5] = MathUtils.random(0.018f, 0.035f) * radius; // size
	}

	/** Flicker value for this frame, roughly -1..1. */
	public float getFlicker() {
		return 0.45f * MathUtils.sin(time * pulseSpeed) + 0.55f * noise;
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		time += delta;
		// smoothed random flicker noise (gentle wobble on top of the sine)
		noiseTimer -= delta;
		if (noiseTimer <= 0f) {
			noiseTarget = MathUtils.random(-1f, 1f);
			noiseTimer = MathUtils.random(0.15f, 0.4f);
		}
		// Noise eases toward its target at a rate of 5 per second. The min(1) stops a long frame
		// from overshooting the target.
		noise += (noiseTarget - noise) * Math.min(1f, delta * 5f);
		// sparks rise and recycle
		for (float[] sp : sparks) {
			sp[3] += delta;
			sp[1] += sp[2] * delta;                       // rise
			sp[0] += MathUtils.sin(time * 3f + sp[4] * 7f) * 0.02f * radius * delta; // sway
			if (sp[3] >= sp[4]) spawn(sp);
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		final float f = getFlicker();
		// The batch's blend function is saved so it can be restored after the additive passes.
		// Otherwise every actor drawn later would also blend additively.
		final int src = batch.getBlendSrcFunc(), dstF = batch.getBlendDstFunc();

		// additive blending for both the light circles and the sparks
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
		for (int i = 0; i < CIRCLES.length; i++) {
			// The outer circle breathes by ±6% of its radius, the mid one by ±4% and the core by
			// ±2%. E.g. f=1 makes the outer radius 1.06 times the light radius.
			float rCur = radius * CIRCLES[i][0] * (1f + (0.06f - 0.02f * i) * f); // breathe, outer barely
			// Alpha swings between 70% and 100% of base (0.85 ± 0.15). The core's 1.2 factor can
			// go past 1, hence the clamp.
			float aCur = strength * CIRCLES[i][1] * (0.85f + 0.15f * f);
			batch.setColor(1f, 1f, 1f, Math.min(1f, aCur) * parentAlpha);
			batch.draw(glow, getX() - rCur, getY() - rCur, rCur * 2f, rCur * 2f);
		}

		// sparks fade in over the first fifth of their life, then fade out
		for (float[] sp : sparks) {
			float life = sp[3] / sp[4];
			// Alpha rises to 0.9 at 20% of the spark's life, then falls linearly to 0. E.g. life
			// 0.1 and life 0.6 both give 0.45.
			float a = (life < 0.2f ? life / 0.2f : 1f - (life - 0.2f) / 0.8f) * 0.9f;
			batch.setColor(1f, 0.95f, 0.8f, a * parentAlpha);
			float s = sp[5];
			batch.draw(glow, getX() + sp[0] - s, getY() + sp[1] - s, s * 2f, s * 2f);
		}
		// Resetting the colour keeps the tint from carrying over into the next actor drawn.
		batch.setColor(1f, 1f, 1f, 1f);
		batch.setBlendFunction(src, dstF);
	}

	@Override
	public void dispose() {
		// The glow texture is created by and owned only by this actor, so it must be disposed
		// here.
		glow.dispose();
	}
}
