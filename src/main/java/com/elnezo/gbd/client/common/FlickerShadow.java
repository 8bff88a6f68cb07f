package com.elnezo.gbd.client.common;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Disposable;

/**
 * A soft, stretched blot of shadow under a caster, leaning away from the lamp
 * and following its flicker (shorter and fainter as the flame flares).
 */
public class FlickerShadow extends Actor implements Disposable {

	private final Texture spot;
	private final LampLight lamp;
	private final float strength; /* alpha multiplier */
	private final float reach;

	public FlickerShadow (LampLight lamp, float x, float y, float w, float h, float strength, float reach) {
		this.lamp = lamp;
		this.strength = strength;
		this.reach = reach;
		setBounds(x, y, w, h);
		setTouchable(Touchable.disabled);
		// Each shadow owns its own texture and frees it in dispose().
		spot = LampLight.radialTexture(0.08f, 0.05f, 0.03f, 1.6f);
	}

	@Override
	public void draw (Batch batch, float parentAlpha) {
		float f = lamp.getFlicker();
		/* lean away from the lamp, by the horizontal share of the bearing */
		float dx = getX() - lamp.getX(), dy = getY() - lamp.getY();
		// At least 1 avoids dividing by zero when the caster sits on the lamp.
		float len = (float)Math.max(1, Math.hypot(dx, dy));
		// dx/len is in -1..1: reach 0.5, width 40, no flicker, lamp straight to the left gives a
		// lean of 20.
		float lean = reach * getWidth() * (1 - 0.12f * f) * dx / len;
		float sw = getWidth() * (1 + 0.08f * Math.abs(dx / len)) * (1 - 0.05f * f);
		float sh = getHeight() * (1 - 0.06f * f);
		batch.setColor(1, 1, 1, strength * (0.9f - 0.12f * f) * parentAlpha);
		batch.draw(spot, getX() + lean - sw / 2, getY() - sh / 2, sw, sh);
		// Resets the batch color so later draws are not tinted.
		batch.setColor(1, 1, 1, 1);
	}

	@Override
	public void dispose () {
		spot.dispose();
	}
}
