package com.badlogic.gdx.graphics.g2d;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;

/**
 * Project helper, not part of libGDX: draws a particle effect faded by an extra alpha. It sits in
 * libGDX's package to reach the emitters' particles ({@link ParticleEmitter#getParticles()} is protected).
 */
public class ParticleAlpha {

	private ParticleAlpha() {
	}

	/**
	 * Draws the effect like {@link ParticleEffect#draw(Batch)}, with every particle's tint alpha scaled
	 * by alpha (and its colour too when the emitter uses premultiplied alpha). The particles' colours are
	 * restored afterwards.
	 */
	public static void draw(ParticleEffect effect, Batch batch, float alpha) {
		// Each emitter is tinted, drawn and restored in turn, so its particles hold the faded
		// colour only while it draws.
		Array<ParticleEmitter> emitters = effect.getEmitters();
		for (int i = 0; i < emitters.size; i++) {
			ParticleEmitter emitter = emitters.get(i);
			ParticleEmitter.Particle[] particles = emitter.getParticles();
			if (particles == null) {
				continue;
			}
			// Premultiplied colours carry alpha in r, g and b, so fading scales all four channels:
			// alpha 0.5 turns (1,0,0,1) into (0.5,0,0,0.5).
			boolean premultiplied = emitter.isPremultipliedAlpha();
			float[] saved = new float[particles.length];
			for (int j = 0; j < particles.length; j++) {
				ParticleEmitter.Particle p = particles[j];
				if (p != null) {
					Color c = p.getColor();
					saved[j] = c.toFloatBits();
					if (premultiplied) {
						p.setColor(c.r * alpha, c.g * alpha, c.b * alpha, c.a * alpha);
					} else {
						p.setColor(c.r, c.g, c.b, c.a * alpha);
					}
				}
			}
			emitter.draw(batch);
			// Restoring must come after the draw, which reads the tints set above.
			for (int j = 0; j < particles.length; j++) {
				if (particles[j] != null) {
					particles[j].setPackedColor(saved[j]);
				}
			}
		}
	}
}
