/*
 * Assembles a settings dialog with a label and a horizontal slider for each of FX and music
 * volume, each ranging 0 to 1 in 0.1 steps, plus Quit and Close buttons.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class SettingsDialog {
	private Dialog settings;
	private void setupSettingsDialog(Skin skin) {
		settings=new Dialog("Settings",skin,"dialog");
		settings.add(new Label("FX Volume",skin));
		settings.add(new Slider(0,1,0.1f,false,skin));
		settings.add(new Label("Music Volume",skin));
		settings.add(new Slider(0,1,0.1f,false,skin));
		// Both buttons and the Enter key hand the dialog the same result object, true.
		settings.button("Quit",true).addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				
			}
		});
		settings.button("Close",true);
		settings.key(Keys.ENTER,true);
	}

}
