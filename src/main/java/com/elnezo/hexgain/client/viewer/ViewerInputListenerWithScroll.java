/*
 * Adds drag scrolling and debug hover info to the base listener. A touch-down that selects no
 * piece stores a drag anchor. While the anchor is set, drag events scroll the viewer by the
 * pointer's raw delta, and touch-up clears it. In debug mode, mouse moves report the hovered cell,
 * but only when it changes.
 */
package com.elnezo.hexgain.client.viewer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.ObjectCompare;
import com.elnezo.hexgain.client.controller.Controller;
import com.elnezo.hexgain.client.viewer.background.TileImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewerInputListenerWithScroll extends ViewerInputListener {
	private GainPoint lastDragLocation = null;
	private Integer lastOver = null;
	private static Logger logger = LoggerFactory.getLogger(ViewerInputListenerWithScroll.class.getSimpleName());
	
	public ViewerInputListenerWithScroll(Viewer viewer, Controller controller) {
		super(viewer, controller);
	}

	@Override
	protected boolean touchUp(Actor actor, float wx, float wy) {
		// Touch-up only logs the clicked cell. Tile images give their own cell id; other targets
		// are mapped from world coordinates.
		if (actor instanceof TileImage) {
			TileImage ti = (TileImage)actor;
			logger.info("clicked on tile:" + ti.getCellId());
		} else {
			Integer h = viewer.world2cell(wx, wy);
			if (h != null) {
				logger.info("selected by cell coord:" + h);
				logger.info("clicked on position for cell :" + h);
			}
		}
		// Clearing the anchor stops later drags from scrolling until a new background touch.
		lastDragLocation = null;
		return true;
	}
	
	@Override
	protected boolean touchDown(Actor actor, float wx, float wy) {
		// Returns true either way, so every touch-down is consumed.
		if (!super.touchDown(actor, wx, wy)) {
			// means background
			logger.info("touch has no actor, starting scroll");
			lastDragLocation = new GainPoint(wx, wy);
		}
		return true;
	}
	@Override
	protected boolean scroll(float x, float y) {
		if (lastDragLocation != null) {
			// The scroll amount comes from Gdx.input's delta, not the stored point, which only
			// marks that a drag is active.
			viewer.scroll(Gdx.input.getDeltaX(), Gdx.input.getDeltaY());
			lastDragLocation = new GainPoint(x, y);
		}
		return true;
	}
	
	@Override
	protected boolean mouseMoved(float stageX, float stageY) {
		if (viewer.getDebug()) {
			Integer h = viewer.world2cell(stageX, stageY);
			// Debug info is updated only when the hovered cell changes, so moving within one cell
			// does not repeat it.
			if (!ObjectCompare.equals(h, lastOver)) {
				lastOver = h;
				viewer.addDebugInfo("over", "h:" + h + " x:" + stageX + " y:" + stageY);
			}
			return true;
		}
		return false;
		
	}
}
