/*
 * Turns a touch on a piece actor into a game action, chosen by what kind of piece it is and who
 * owns it. touchDown passes the actor to doAction, which looks the piece up in the viewer's model
 * by the actor's id. A friendly goblin becomes the selection. A non-goblin is offered to the
 * selected goblin as an equip, and the controller's answer plays a confirm or reject sound. An
 * enemy goblin is shot at when crossbow aim is on; otherwise the view tries to move to that
 * goblin's board cell.
 */
package com.elnezo.gbd.client.viewer.input;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gbd.client.GbdController;
import com.elnezo.gbd.client.viewer.GbdViewer;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.client.viewer.HTGActor;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseIllegal;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GbdActorInputListener extends InputListener {
	private static Logger logger = LoggerFactory.getLogger(GbdActorInputListener.class.getSimpleName());

	private final GbdViewer viewer;
	private final GbdController controller;
	
	public GbdActorInputListener(GbdController controller, GbdViewer viewer) {
		this.controller = controller;
		this.viewer = viewer;
	}

	/**
	 * Equips the touched item on the piece selected in the viewer. The controller is asked only
	 * when that piece's type is GOBLIN; any other type gets an illegal response built here. Each
	 * outcome plays exactly one sound: confirm for a MoveResponseLegal, reject for anything else.
	 */
	private IMoveResponse equipGesture(HTGActor item) {
		// doAction calls this only after hasSelectedPiece is true, so this id comes from an actual
		// selection.
		int goblinId = viewer.getPieceSelection().getSelectedPieceId();
		Entity goblinEnt = viewer.getModel().getCurrentPieceById(goblinId);
		PieceGbdShared.GbdEntityType targetType = PieceGbdShared.getGbdEntityType(goblinEnt);
		IMoveResponse moveResponse;
		if (targetType != PieceGbdShared.GbdEntityType.GOBLIN) 
			moveResponse = new MoveResponseIllegal("equip drag target is not a goblin");
		else 
			moveResponse = controller.equip(item.getId(), goblinId, false);
		if (moveResponse instanceof MoveResponseLegal)
			viewer.playConfirmSound();
		else
			viewer.playRejectSound();
		return moveResponse;
	}
        
    @Override
	public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
		Actor listenerActor = event.getListenerActor();
		// Java asserts run only when enabled, so without them a non-HTGActor fails with a
		// ClassCastException on the cast below.
		assert listenerActor instanceof HTGActor;
		HTGActor source = (HTGActor)listenerActor;
		doAction(source);
		// Returning true claims the touch in scene2d, so this listener also gets the later touchUp
		// and drag events for this pointer.
		return true;
	}

		private void doAction(HTGActor source) {
			int id = source.getId(); 
			Entity e = viewer.getModel().getCurrentPieceById(id); 
			// If the model has no piece for the actor's id, the touch is logged and nothing else
			// happens.
			if (e == null) 
			{
				logger.error("not entity found for selected : " +id); return;
			}
			String owner = PieceShared.getPlayerName(e);
			// The three branches below cover every case: friendly goblin, any non-goblin, and a
			// goblin that is not friendly.
			boolean friendly = viewer.getModel().getMyPlayerName().equals(owner);
			boolean goblin = PieceGbdShared.isGoblin(e); 
			if (goblin && friendly) {
				viewer.select(source.getId());
			} else if (!goblin) {
				// Touching an item with no goblin selected does nothing.
				if (viewer.getPieceSelection().hasSelectedPiece())
				{
					IMoveResponse moveResponse = equipGesture(source);
					logger.info("equip done. source:"+source+" res:"+moveResponse);
				}
			} else { // clicked on enemy piece
				logger.info("clicked on enemy piece");
				// While crossbow aim is on, touching an enemy shoots instead of moving toward it.
				if (viewer.isCrossbowAimOn()) {
					viewer.attemptCrossbowShoot(source.getId());
				} else {
					ILocation loc = PiecePhysical.getLocation(e);
					// An enemy that is not on a board cell cannot be moved to, so the touch is
					// logged and dropped.
					if (!(loc instanceof LocationOnBoard)) {
						logger.warn("unexpected location for clicked piece:"+e);
						return;
					}
					LocationOnBoard boardLocation = (LocationOnBoard)loc;
					//TODO attack enemy piece via client actor listener? what if stood on it?
					viewer.attemptMoveToCell(boardLocation.getCell());
				}
			}
		}
}
