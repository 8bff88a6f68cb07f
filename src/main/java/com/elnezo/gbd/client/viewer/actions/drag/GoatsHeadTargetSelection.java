package com.elnezo.gbd.client.viewer.actions.drag;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.elnezo.gbd.client.viewer.GbdViewer;
import com.elnezo.hexgain.client.viewer.background.TileImage;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aiming a throw at a cell. Unlike the crossbow, the hovered cell is kept even when the throw is
 * not legal; only the gray cursor shows it.
 */
class GoatsHeadTargetSelection implements TargetSelectionClient {
    private static Logger logger = LoggerFactory.getLogger(GoatsHeadTargetSelection.class.getSimpleName());
    
    private final GbdViewer viewer;
    // last head value recieved, null if it was already used / over a non valid head target
    // this is used to assume that releasing on a previous target will lead to the same result (meh)
    Integer lastCellId = null;
    

    GoatsHeadTargetSelection(GbdViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onStop(Actor stopActor, Image cursor) {
	if(lastCellId == null) {
	    return;
	}
	// Releasing over anything that is not a tile throws nothing.
	if(!(stopActor instanceof TileImage)) {
	    //throw head at piece...?
	    logger.warn("expected tile actor on stop");
	    return;
	}
	// The throw goes to the last reported cell, not to a cell read from the release point.
	viewer.attemptGoatsHeadThrow(lastCellId);
    }

    @Override
    public void overCellChanged(Integer cellId, Image cursor) {
	if(cellId != null) {
	    int pid = viewer.getPieceSelection().getSelectedPieceId();
	    IMoveResponse moveResponse = viewer.getGbdController().aimHead(pid, cellId, false);
	    logger.info("throw to: "+cellId+" move response:"+moveResponse);
	    if(moveResponse instanceof MoveResponseLegal) {
		cursor.setColor(Color.WHITE);
	    } else {
		cursor.setColor(Color.GRAY);
	    }
	} else {
	    // generic cursor
	    cursor.setColor(Color.GRAY);
	}
	// Stored whether the throw is legal or not. It is null once the cursor leaves the board.
	lastCellId = cellId;
    }

    /**
     * Hovering a game object does not change the aimed cell.
     */
    @Override
    public void overActorChanged(Integer id, Image cursor) {
        logger.debug("head over actor:"+id);
    }

}
