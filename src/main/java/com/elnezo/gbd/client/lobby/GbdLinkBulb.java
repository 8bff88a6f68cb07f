package com.elnezo.gbd.client.lobby;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gbd.client.lobby.GbdVersionSign.Link;
import com.elnezo.gbd.client.viewer.GbdClientVisualDefs;

/**
 * Three-layer bulb for the {@link GbdVersionSign}, driven by the shared {@link GbdVersionSign.Link}
 * state: a glow, the bulb surface, and a lighter core. CONNECTED is a steady green, DISCONNECTED a
 * steady red, and the in-flight states (CONNECTING / RETRYING) pulse amber.
 */
public class GbdLinkBulb extends Group {
	private static final Color CONNECTED_COLOR = new Color(0.2f, 0.95f, 0.2f, 1f);
	private static final Color CONNECTING_COLOR = new Color(1f, 0.8f, 0.1f, 1f);
	private static final Color DISCONNECTED_COLOR = new Color(1f, 0.1f, 0.05f, 1f);

	private static final float GLOW_SCALE = 2.2f;
	private static final float CORE_SCALE = 0.7f;
	private static final float PULSE_SEC = 0.4f;

	private final Image glow = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.bulbLightImage));
	private final Image bulb = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.bulbImage));
	private final Image core = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.bulbLightImage));

	public GbdLinkBulb() {
		addActor(glow);
		addActor(bulb);
		addActor(core);
		setTouchable(Touchable.disabled);
		// The bulb shows red until the first state arrives.
		show(Link.DISCONNECTED);
	}

	/** Layout - the bulb's base height; the glow + core are derived from it. */
	public void setBulbSize(float size) {
		setSize(size, size);
		bulb.setBounds(0, 0, size, size);
		float glowSize = size * GLOW_SCALE;
		// The glow and core are centred on the bulb. For size 10 the glow is 22 wide at offset -6,
		// and the core is 7 wide at offset 1.5.
		glow.setBounds((size - glowSize) / 2f, (size - glowSize) / 2f, glowSize, glowSize);
		float coreSize = size * CORE_SCALE;
		core.setBounds((size - coreSize) / 2f, (size - coreSize) / 2f, coreSize, coreSize);
	}

	/** Switch the bulb to the given link state (idempotent). */
	public void show(Link link) {
		// Any state other than CONNECTED or DISCONNECTED falls through to amber.
		Color c = link == Link.CONNECTED ? CONNECTED_COLOR
				: link == Link.DISCONNECTED ? DISCONNECTED_COLOR : CONNECTING_COLOR;
		// This drops any running pulse and restores full alpha, so a repeated or changed state
		// starts from a steady bulb.
		clearActions();
		getColor().a = 1f;
		glow.setColor(c);
		bulb.setColor(c);
		// The colour is copied because lerp changes the colour it is called on. Green becomes
		// (0.6, 0.975, 0.6).
		core.setColor(new Color(c).lerp(Color.WHITE, 0.5f));
		if (link == Link.CONNECTING || link == Link.RETRYING) {
			// Alpha is set on the group, so all three layers fade together. One pulse cycle lasts
			// 0.8 s.
			addAction(Actions.forever(Actions.sequence(Actions.alpha(0.3f, PULSE_SEC), Actions.alpha(1f, PULSE_SEC))));
		}
	}
}
