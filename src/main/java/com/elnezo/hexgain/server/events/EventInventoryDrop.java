package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.steps.StepEquip;

/**
 * Moves an item from this piece's inventory to the cell where the piece currently stands.
 */
public class EventInventoryDrop extends EventInventory {

	public EventInventoryDrop(int _time, GainHTGWeGoGame _game, int _pieceID, int itemId, StepEquip _step) {
		super(_time, _game, _pieceID, itemId,  _step);
	}

	/**
	 * Throws if the item is not in any inventory, or if it is in another piece's inventory. Only
	 * then is the holder's current location used as the drop target.
	 */
	@Override
	public ChangeSet execute() throws GainServerException {
		ILocation itemLoc = PiecePhysical.getLocation(getItem());
		if (!(itemLoc instanceof LocationInInventory)) {
			throw new GainServerException("dropped item not in inventory");
		}
		LocationInInventory lii = (LocationInInventory) itemLoc;
		if (lii.getInventoryHolder()!=pieceID)
			throw new GainServerException("dropped item in wrong inventory");
		ILocation holderLoc = PiecePhysical.getLocation(getPiece());
		return doInventoryAction(holderLoc,true);
	}

	@Override
	protected String myToString() {
		return "EventInventoryDrop [ "+pieceID+" item:"+itemId+"]";
	}

}
