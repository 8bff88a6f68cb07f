package com.elnezo.gbd.client.viewer.actions.drag;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gbd.client.viewer.GbdViewer;
import com.elnezo.hexgain.client.viewer.background.TileImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the cursor image with the drag and tells the target selection when the cell or game object
 * under the pointer changes. The selection itself decides what a release does.
 */
class AimDragListener extends DragListener {
	private static Logger logger = LoggerFactory.getLogger(AimDragListener.class.getSimpleName());

    // the actor the cursor is currently over (as opposed to where the drag click was pressed)
    private Actor currentOver = null;
    private final Image cursor;
    private final TargetSelectionClient targetSelection;
    private final GbdViewer viewer;

    /**
     * Only changes are reported, so hovering over the same actor again is ignored. A null actor
     * clears both the cell and the actor. Any other kind of actor becomes currentOver without a
     * report.
     */
    protected void updateDragOver(Actor actor) {
	if(actor == currentOver) {
	    return;
	}
	if(actor == null) {
	    targetSelection.overCellChanged(null, cursor);
	    targetSelection.overActorChanged(null, cursor);
	} else if(actor instanceof TileImage) {
	    targetSelection.overCellChanged(((TileImage)actor).getCellId(), cursor);
	} else if(actor instanceof GainActor) {
	    targetSelection.overActorChanged(((GainActor)actor).getId(), cursor);
	}
	currentOver = actor;
    }

    /**
     * Create an AimDragListener that will make the given cursor image follow mouse dragging, and
     * send events to targetSelection
     * @param cursor the cursor image to control
     */
    AimDragListener(Image cursor, GbdViewer viewer, TargetSelectionClient targetSelection) {
	this.cursor = cursor;
	this.targetSelection = targetSelection;
	this.viewer = viewer;
    }
    
    public void dragStart(InputEvent event, float x, float y, int pointer) {
	cursor.setVisible(true);
    }

    public void dragStop(InputEvent event, float x, float y, int pointer) {
	if(!viewer.getPieceSelection().hasSelectedPiece()) {
	    logger.error("no selected piece - cancel should not appear!");
	    return;
	}

	Actor target = viewer.getActor(Gdx.input.getX(), Gdx.input.getY(), true);

	// This must run before updateDragOver(null). Clearing the hover resets the target the
	// selection remembered, and onStop would then have nothing to act on.
	targetSelection.onStop(target, cursor);
	cursor.setVisible(false);
	// This also resets currentOver, so the first hover of the next drag is reported.
	updateDragOver(null);
    }

    // centres the cursor on the input position; screen y is flipped to stage coordinates
    public void drag(InputEvent event, float x, float y, int pointer) {
	// Gdx.input y grows downwards. With a height of 600 and an input y of 100, iy is 500.
	float iy = viewer.getContext().getSize().getHeight() - Gdx.input.getY();
	float ix = Gdx.input.getX();
	cursor.setPosition((float)ix-cursor.getWidth()/2f, iy-cursor.getHeight()/2f);

	Actor over = viewer.getActor(Gdx.input.getX(), Gdx.input.getY(), true);

	updateDragOver(over);
    }

}
