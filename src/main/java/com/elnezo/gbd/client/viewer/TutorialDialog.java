/*
 * Builds a tutorial dialog with the game's goal text, which is dismissed either by its button or
 * by Enter, both giving the result true.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public class TutorialDialog {
	private final Dialog tutorial;

	public TutorialDialog(Skin skin) {
		tutorial=new Dialog("Tutorial",skin,"dialog");
		tutorial.text("Goal of the game is either (1) set all 3 switches or (2) put goat head in enemy's circle");
		tutorial.button("Got it !",true);
		tutorial.key(Keys.ENTER,true);
	}
}
