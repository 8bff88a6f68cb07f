package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;
import com.elnezo.hexgain.shared.steps.StepEquip;

/**
 * Base for piece actions that move an item, with a span of 0. When a planned step is given, its
 * item id must match itemId, and a mismatch is reported through err. An unplanned action passes a
 * null step and skips that check.
 */
public abstract class EventInventory extends EventPieceAction {
	protected final int itemId;
	public EventInventory(int _time, GainHTGWeGoGame _game, int _pieceID, int itemId, StepEquip _step) {
		super(_time, _game, _pieceID, _step, 0);
		if (_step != null && _step.getItemId() != itemId)
			err("item ID should match step if planned");
		this.itemId = itemId;
	}

	protected Entity getItem() {
		return getHTGGame().getTheState().getPiece(itemId);
	}
	
	/**
	 * The move counts as successful only when changePieceLocation returns MoveResponseLegal. The
	 * item's visual location is unset whether the move succeeds or fails. Only on success does the
	 * holder's inventory change go into the same change set, which is then returned.
	 */
	protected ChangeSet doInventoryAction(ILocation target,boolean isDrop) {
		ChangeSet ret = new ChangeSet();
		IMoveResponse er = getHTGGame().changePieceLocation(itemId,target, ret);
		boolean successful = er instanceof MoveResponseLegal;

		getPiece().elog(GainGame.timeStr(getHTGGame().getCurrentTime()),(successful?"successfuly ":"failed ")+(isDrop?"drop ":"equip ")+itemId+" target:"+target);
		EntityVisual.unsetVisualLocation(getHTGGame().getTheState().getPiece(itemId));
		if (successful) {
			getHTGGame().applyInventoryChange(pieceID, ret);
		}
		return ret;
	}


}
