/*
 * Toggles an armed flag each time the given image is clicked, tinting it red while armed and white
 * otherwise; disarm clears both the flag and the tint.
 */
package com.elnezo.gbd.client.viewer.actions;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class AimClickListener extends ClickListener {
	private final Image button;
	private boolean isSet = false;

	public boolean isSet() {
		return isSet;
	}

	public AimClickListener(Image button) {
		this.button = button;
		// Registers itself, so building the listener is enough to wire the image.
		button.addListener(this);
	}

	@Override
	public void clicked(InputEvent event, float x, float y) {
		isSet = !isSet;
		button.setColor(isSet ? Color.RED : Color.WHITE);
	}

	public void disarm() {
		isSet = false;
		button.setColor(Color.WHITE);
	}
}
