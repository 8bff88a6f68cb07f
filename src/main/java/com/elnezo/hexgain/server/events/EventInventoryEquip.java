package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.steps.StepEquip;

/**
 * Puts an item into this piece's inventory. There is no check here of where the item currently is,
 * so legality is left to changePieceLocation inside doInventoryAction.
 */
public class EventInventoryEquip extends EventInventory {

	public EventInventoryEquip(int _time, GainHTGWeGoGame _game, int _pieceID, int itemId, StepEquip _step) {
		super(_time, _game, _pieceID, itemId,  _step);
	}

	@Override
	public ChangeSet execute() throws GainServerException {
		ILocation target = new LocationInInventory(pieceID);
		return doInventoryAction(target, false);
	}

	@Override
	protected String myToString() {
		return "EventInventoryEquip [ "+pieceID+" item:"+itemId+"]";
	}

}
