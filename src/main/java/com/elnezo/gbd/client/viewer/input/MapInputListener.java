/*
 * Handles input on the map background. Dragging scrolls the view. Touching a tile asks for a move
 * to it and toggles its alpha, and touching an actor that is not a GainActor clears the selection.
 * Arrow keys zoom and F1 toggles debug.
 */
package com.elnezo.gbd.client.viewer.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gbd.client.viewer.GbdViewer;
import com.elnezo.hexgain.client.controller.Controller;
import com.elnezo.hexgain.client.viewer.background.TileImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapInputListener extends DragListener {
	private static Logger logger = LoggerFactory.getLogger(MapInputListener.class.getSimpleName());

	private final GbdViewer viewer;
	private final Controller controller;
	
	public MapInputListener(GbdViewer viewer, Controller controller) {
		this.viewer = viewer;
		this.controller = controller;
	}

	/*********************
	 * map input listener 
	 *********************/
	@Override
	public void drag(InputEvent event, float x, float y, int pointer) {
		// Scrolls by the pointer's movement since the last frame as Gdx.input reports it, not by
		// the local x and y of the event.
		viewer.scroll(Gdx.input.getDeltaX(), Gdx.input.getDeltaY());
	}

	@Override
	public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
		// getTarget is the deepest actor hit, not the actor holding this listener, so it tells
		// which tile or piece was touched.
		Actor target = event.getTarget();
		if (target instanceof TileImage) {
			TileImage tile = (TileImage)target;
			logger.info("clicked on:"+tile.getCellId());
			viewer.attemptMoveToCell(tile.getCellId());
			viewer.toggleAlpha(tile.getCellId());
		} else if (!(target instanceof GainActor)) {
			viewer.unselect();
		}
		// The DragListener parent must see touchDown to start tracking, or drag would never be
		// called.
		return super.touchDown(event, x, y, pointer, button);
	}

	@Override
	public boolean keyDown(InputEvent event, int keycode) {
		// The steps do not cancel out: one UP then one DOWN leaves the zoom at 1.5 × 0.75 = 1.125
		// times its start. Other keys return false and stay unhandled.
		if (event.getKeyCode() == Keys.UP) {
			viewer.zoomBy(1.5f); 
			return true;
		}
		else if (event.getKeyCode() == Keys.DOWN) {
			viewer.zoomBy(0.75f); 
			return true;
		}
		else if (event.getKeyCode() == Keys.F1) {
			viewer.toggleDebug(); 
			return true;
		}
		return false;
	}
	
}
