/*
 * Loads a mortar for the acting piece. MortarLogic first judges whether the load is legal for this
 * piece. Only a MoveResponseLoadLegal reply records the load through MortarChanges into a fresh
 * ChangeSet; any other reply is logged and yields an empty set.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.server.MortarChanges;
import com.elnezo.gbd.shared.logic.MortarLogic;
import com.elnezo.gbd.shared.logic.MoveResponseLoadLegal;
import com.elnezo.gbd.shared.steps.StepLoadMortar;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.shared.logic.IMoveResponse;

public class EventLoadMortar extends EventPieceAction {

	/**
	 * The cast holds because the constructor accepts only a StepLoadMortar.
	 */
	private final StepLoadMortar getLoadStep(){
		return (StepLoadMortar)getStep();
	}

	public EventLoadMortar(int _time, GainHTGWeGoGame _game,int _piece,StepLoadMortar _step) {
		super(_time, _game,_piece,_step,0);
	}

	@Override
	public ChangeSet execute() throws GainServerException {
		ChangeSet ret = new ChangeSet();
		GbdGame gbdGame = (GbdGame)getHTGGame();
		IMoveResponse mr = MortarLogic.getLoadMortarResponse(gbdGame.getGbdGameLogic(), pieceID);
		if(!(mr instanceof MoveResponseLoadLegal)){
			getHTGGame().gerr("failed to load:"+mr);
		}else{
			// The mortar that gets loaded comes from the step, while legality was judged from the
			// piece id alone.
			int mortarId = getLoadStep().getMortarId();
			MortarChanges.load(gbdGame, mortarId, ret);
		}
		return ret;
	}

	@Override
	protected String myToString() {
		return"[ EventLoad now:"+getTime()+" pid:"+pieceID+" ]";
	}

}
