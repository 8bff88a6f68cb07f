/*
 * Builds the knock sound's path from the core sound folder once per class and loads the sound once
 * per listener, when it is built. Each click then plays it.
 */
package com.elnezo.gbd.client.lobby;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.shared.GainSharedResources;

import java.io.File;

/**
 * Plays a knock sound when clicked.
 */
public class KnockListener extends ClickListener {
	private static final String knockSoundStr = GainSharedResources.getCoreSoundDir(false) + File.separator
			+ "knock.mp3";

	private final Sound knockSound;

	public KnockListener() {
		this.knockSound = GdxUtils.instance.getSound(knockSoundStr);
	}

	@Override
	public void clicked(InputEvent event, float x, float y) {
		// If no sound came back from loading, clicks do nothing instead of failing.
		if (knockSound != null) {
			knockSound.play();
		}
	}
}
