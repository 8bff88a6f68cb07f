/*
 * Marks a mortar round landing on a cell. Execution passes the target cell, the firing cell and
 * the event time to MortarChanges.land, then queues every event it returns.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.server.MortarChanges;

public class EventMortarLanding extends GbdEventBase {

	private final int cellId;
	private final int shooterCell;

	public EventMortarLanding(int _time,GbdGame gbdGame, int cellId, int shooterCell) {
		super(_time,0,gbdGame);
		this.cellId = cellId;
		this.shooterCell = shooterCell;
	}

	@Override
	public ChangeSet execute() throws GainServerException {
		getHTGGame().getEventQueue().addAll(MortarChanges.land(gbdGame, cellId, shooterCell, getTime()));
		// Returns null instead of a ChangeSet, so all effects come through the queued events.
		return null;
	}

	@Override
	protected String myToString() {
		return "EventMortarLanding{" +
				"cellId=" + cellId +
				'}';
	}
}
