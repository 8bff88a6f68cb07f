/*
 * Highlights the tile under a drag in pink and gives the previous tile back the color it had
 * before.
 */
package com.elnezo.gbd.client.viewer.input;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.elnezo.hexgain.client.viewer.background.TileImage;

public class OverBoardDragListener extends DragListener {
	private final Color prevColorOver = new Color();
	private TileImage currentOver = null;
	private static final Color dragOverHighlight = Color.PINK; 
	
	protected void updateDragOver(Actor a) {
		// Repeated calls for the same actor do nothing, so the saved color is not overwritten by
		// the pink.
		if (a != currentOver) {
			if (currentOver != null) {
				currentOver.setColor(prevColorOver);
			}
			if (a instanceof TileImage) {
				TileImage tile = (TileImage) a;
				if (tile != null) {
					prevColorOver.set(tile.getColor());
					tile.setColor(dragOverHighlight);
				}
				currentOver = tile;
			}
		}
	}

}
