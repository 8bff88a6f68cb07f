/*
 * Builds a scene2d settings dialog from the given skin when constructed: a label and slider pair
 * for effects volume, another for music volume, then Quit and Close buttons.
 */
package com.elnezo.hexgain.client.lobby;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class BasicLobbySettingsDialog
{
	private Dialog settings;
	private Skin skin;

	public BasicLobbySettingsDialog(Skin skin)
	{
		super();
		this.skin = skin;
		setupSettingsDialog();
	}
	
	private void setupSettingsDialog()
	{
		settings = new Dialog("Settings", skin, "dialog");
		settings.add(new Label("FX Volume", skin));
		// Horizontal slider from 0 to 1 in steps of 0.1.
		settings.add(new Slider(0, 1, 0.1f, false, skin));
		settings.add(new Label("Music Volume", skin));
		settings.add(new Slider(0, 1, 0.1f, false, skin));
		settings.button("Quit", true).addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
			}
		});
		settings.button("Close", true);
		// Pressing Enter hides the dialog with result true, like both buttons.
		settings.key(Input.Keys.ENTER, true);
	}
}
