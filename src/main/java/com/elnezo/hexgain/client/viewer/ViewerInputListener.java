/*
 * Turns scene2d input events into viewer actions. A touch-down on a GainActor selects that piece,
 * F1 toggles debug, and the up and down arrows zoom. Touch-up, drag, enter/exit and mouse-move
 * events go to protected hooks that return false here, so subclasses can override them. Each
 * result is passed back from handle, and it tells scene2d whether the event was handled.
 */
package com.elnezo.hexgain.client.viewer;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.hexgain.client.controller.Controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewerInputListener implements EventListener {
	protected final Viewer viewer;
	protected final Controller controller;

	private static Logger logger = LoggerFactory.getLogger(ViewerInputListener.class.getSimpleName());

	public ViewerInputListener(Viewer viewer, Controller controller) {
		this.viewer = viewer;
		this.controller = controller;
	}


	/**
	 * Returns true only when the target is a GainActor, whose id becomes the selected piece; false
	 * lets subclasses treat the touch as on the background.
	 */
	protected boolean touchDown(Actor actor, float x, float y) {
		if (actor instanceof GainActor) {
			GainActor ga = (GainActor)actor;
			viewer.getPieceSelection().setSelectedPieceId(ga.getId());
			return true;
		}
		return false;
	}

	private boolean handleInput(InputEvent input) {
		if (input.getType() == InputEvent.Type.touchDown) {
			// Stage coordinates are cut to int, which drops the fraction, and then passed on as
			// floats.
			return touchDown(input.getTarget(), (int)input.getStageX(), (int)input.getStageY());
		} else if (input.getType() == InputEvent.Type.touchUp) {
			return touchUp(input.getTarget(), (int)input.getStageX(), (int)input.getStageY());
		} else if (input.getType() == InputEvent.Type.touchDragged) {
			// Drags are routed to the scroll hook.
			return scroll((int)input.getStageX(), (int)input.getStageY());
		} else if (input.getType() == InputEvent.Type.enter || input.getType() == InputEvent.Type.exit ) {
			// Enter and exit share one hook, which receives the related actor rather than the
			// target.
			return enterOrExit(input.getRelatedActor());
		} else if (input.getType() == InputEvent.Type.mouseMoved) {
			return mouseMoved((int)input.getStageX(), (int)input.getStageY());
		} else if (input.getType() == InputEvent.Type.keyDown) {
			logger.info("key:" + input.getKeyCode());
			boolean keyHandled = true;
			if (input.getKeyCode() == Keys.F1) {
				viewer.toggleDebug();
			} else if (input.getKeyCode() == Keys.UP) {
				// UP zooms by 1.5 and DOWN by 0.75, so one press of each gives 1.125 rather than
				// the starting zoom.
				viewer.zoomBy(1.5f);
			} else if (input.getKeyCode() == Keys.DOWN) {
				viewer.zoomBy(0.75f);
			} else {
				// Other keys return false, leaving them unhandled.
				keyHandled = false;
			}
			return keyHandled;
		}  
		return false;
	}

	protected boolean scroll(float stageX, float stageY) {
		return false;
	}
	protected boolean enterOrExit(Actor relatedActor) {
		return false;
	}
	protected boolean touchUp(Actor actor, float worldX, float worldY) {
		return false;
	}
	protected boolean mouseMoved(float stageX, float stageY) {
		return false;
	}


	@Override
	public boolean handle(Event event) {
		// Events that are not input events are ignored.
		if (event instanceof InputEvent) {
			return handleInput((InputEvent)event);
		} 
		return false;
	}
}
