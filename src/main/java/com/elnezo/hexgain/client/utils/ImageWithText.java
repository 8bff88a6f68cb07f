/*
 * Stacks an empty text label over a blank background image in one group, both created here;
 * callers set the text and the picture through the two getters.
 */
package com.elnezo.hexgain.client.utils;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.elnezo.hexgain.client.lobby.GameButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageWithText extends Group {
	private static Logger logger = LoggerFactory.getLogger(GameButton.class.getSimpleName()); 

	private Label label;
	private Image background;
	public ImageWithText(Skin skin, String name) {
		setName(name);	
		label = new Label("",skin);
		background = new Image();
		// Added before the label so the label is drawn on top of it.
		addActor(background);
		addActor(label);
	}
	
	public Label getLabel() { return label; }
	public Image getBackground() { return background; }

}
