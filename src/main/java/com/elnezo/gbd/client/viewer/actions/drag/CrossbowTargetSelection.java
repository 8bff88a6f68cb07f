package com.elnezo.gbd.client.viewer.actions.drag;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gbd.client.viewer.GbdViewer;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aiming the crossbow. Only a piece can be a target, and legality is checked while hovering, so a
 * release never asks the controller again.
 */
class CrossbowTargetSelection implements TargetSelectionClient {
    private static Logger logger = LoggerFactory.getLogger(CrossbowTargetSelection.class.getSimpleName());
    
    private final GbdViewer viewer;
    // last crossbow value recieved, null if it was already used / over a non target
    // this is used to assume that releasing on a previous target will lead to the same result (meh)
    Integer lastTarget = null;
    

    CrossbowTargetSelection(GbdViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onStop(Actor stopActor, Image cursor) {
	// The last thing hovered was not a legal target, so releasing does nothing.
	if(lastTarget == null) {
	    return;
	}
	if(!(stopActor instanceof GainActor)) {
	    logger.error("stopped on non GainActor "+stopActor+" , yet we have a valid target:"+lastTarget);
	    return;
	}
	GainActor ga = (GainActor)stopActor;
	// The release must land on the same piece that was checked while hovering; anywhere else,
	// nothing is shot.
	if(ga.getId() != lastTarget) {
	    logger.error("stopped on actor ID "+ga.getId()+" , yet we have a different target:"+lastTarget);
	    return;
	}
	viewer.attemptCrossbowShoot(lastTarget);
    }

    @Override
    public void overCellChanged(Integer cellId, Image cursor) {
        logger.info("crossbow over cell:"+cellId);
        // shooting the crossbow cannot happen at a cell since the target must always be a piece
        cursor.setColor(Color.DARK_GRAY);
        lastTarget = null;
    }

    /**
     * A null id means no game object is under the cursor, and that is never a target. Only a
     * MoveResponseLegal for the selected piece counts.
     */
    private boolean isActive(Integer targetActorId) {
	if(targetActorId == null) {
	    return false;
	}
	int pid = viewer.getPieceSelection().getSelectedPieceId();
	IMoveResponse moveResponse = viewer.getGbdController().shootCrossbow(pid, targetActorId, false);
	logger.info("shootCrossbow on target piece ID : "+targetActorId+" move response:"+moveResponse);
	if(moveResponse instanceof MoveResponseLegal) {
	    return true;
	}
	return false;
    }
    
    @Override
    public void overActorChanged(Integer id, Image cursor) {
        boolean active = isActive(id);
        if(active) {
            cursor.setColor(Color.WHITE);
            lastTarget = id;
        } else {
            cursor.setColor(Color.DARK_GRAY);
            lastTarget = null;
        }
    }

}
