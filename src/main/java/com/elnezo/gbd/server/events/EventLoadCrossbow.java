/*
 * Loads a crossbow for the acting piece. Executing the event asks CrossbowLogic whether this piece
 * may load, and only on a MoveResponseLoadLegal reply records the load into a fresh ChangeSet. Any
 * other reply is logged through gerr and the event returns an empty ChangeSet.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gbd.server.CrossbowChanges;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.shared.logic.CrossbowLogic;
import com.elnezo.gbd.shared.logic.MoveResponseLoadLegal;
import com.elnezo.gbd.shared.steps.StepLoadCrossbow;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.shared.logic.IMoveResponse;

public class EventLoadCrossbow extends EventPieceAction {

	/**
	 * The cast holds because the constructor accepts only a StepLoadCrossbow.
	 */
	private final StepLoadCrossbow getLoadStep(){
		return (StepLoadCrossbow)getStep();
	}

	public EventLoadCrossbow(int _time, GainHTGWeGoGame _game,int _piece,StepLoadCrossbow _step) {
		super(_time, _game,_piece,_step,0);
	}

	@Override
	public ChangeSet execute() throws GainServerException {
		ChangeSet ret = new ChangeSet();
		GbdGame gbdGame = (GbdGame)getHTGGame();
		IMoveResponse mr = CrossbowLogic.getLoadCrossbowResponse(gbdGame.getGbdGameLogic(), pieceID);
		if(!(mr instanceof MoveResponseLoadLegal)){
			getHTGGame().gerr("failed to load:"+mr);
		}else{
			// Legality is checked by piece id, but the crossbow that gets loaded is the id carried
			// by the step, not one taken from the response.
			int crossbowId = getLoadStep().getCrossbowId();
			CrossbowChanges.load(gbdGame, crossbowId, ret);
		}
		return ret;
	}

	@Override
	protected String myToString() {
		return"[ EventLoad now:"+getTime()+" pid:"+pieceID+" ]";
	}

}
