package com.elnezo.hexgain.server.events;

import com.google.common.collect.ImmutableList;
import com.elnezo.gain.infra.platform.persistence.GainNameNotBoundException;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.GainHTGTurnCommand;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepGateIn;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * turn start event of a player
 * loads the new pieces of the command, adds them to the state
 * and updates the piece plans
 *
 */
public class PlayerEventStartTurn extends EventHTG {
	private static final long serialVersionUID = 1L;
	private final GainHTGTurnCommand command;
	private final String playerName;
	
	
	public PlayerEventStartTurn(String _player,GainHTGTurnCommand _command, GainHTGWeGoGame _htgGame) {
		super(_htgGame.getCurrentTime(), 100, _htgGame);
		command = _command;
		playerName = _player;
	}

	
	@Override
	public ChangeSet execute() {
		//add new pieces, updated plans
		updatePiecePlansFromCommand();
		
		return null;
	}
			
	private void updatePiecePlansFromCommand(){

		// Taken piecebox indexes are computed once for the whole command and passed to every piece
		// loaded from it.
		Set<Integer> pbPlacesTaken = getHTGGame().findTakenPbIndexes(playerName);		
		for (Iterator<Map.Entry<Integer, ImmutableList<Step>>> iterator = command.getPiecePlans().entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Integer, ImmutableList<Step>> plan = iterator.next();											
			updatePlan(pbPlacesTaken, plan.getKey(), plan.getValue());
		}
		
	}
	
	/**
	 * a plan starting with a gate in step that has loadNewEntity set
	 * first loads the piece from the db and adds it to the state
	 */
	private void updatePlan(
			Set<Integer> pbPlacesTaken, int pieceID, ImmutableList<Step> newPlan) {
		// A null plan is treated as empty, so it still clears the piece's current plan.
		if(newPlan == null){
			getGame().gtrace("null plan for " + pieceID);
			newPlan = ImmutableList.<Step>copyOf(new LinkedList<Step>());
		}
		//need to load a new piece to add
		if(!newPlan.isEmpty() && newPlan.get(0) instanceof StepGateIn && ((StepGateIn)newPlan.get(0)).isLoadNewEntity()){
			// The storage key is "Ent:" plus the id, e.g. piece 42 gives "Ent:42".
			String dbKey = "Ent:" + pieceID;
			try {
				Entity piece = getHTGGame().loadPiece(dbKey);
				getHTGGame().addPieceToStateAndAssignToPlayerAndPiecebox(playerName, piece, pbPlacesTaken);
			} catch (GainNameNotBoundException | IOException e) {
				getGame().gerr("failed to load piece:" + dbKey);
				// If loading fails, the plan is not applied and the hook does not run.
				return;
			}
		} 
		
		Entity p = getHTGGame().getTheState().getPiece(pieceID);
		if(p == null){
			getGame().gerr("piece specified in command not found:" + pieceID);
			return;
		} 
		// The ownership check also covers pieces just loaded, so a loaded piece must end up
		// assigned to this player.
		if(!PieceShared.getPlayerName(p).equals(playerName)){
			
			getGame().gerr("piece " + pieceID + " specified in command from player " + playerName + " belongs to:" + PieceShared.getPlayerName(p));			
			return;
		}
		//check plan if exists, clear in case it does
		List<Step> curPlan =  PieceShared.getPlan(p);
		if(!curPlan.isEmpty()){
			getGame().glog("piece plan non-empty when new orders received, clearing existing. piece:" + p);
			curPlan.clear();
		}
		// New orders replace the old plan completely and are never appended to it.
		curPlan.addAll(newPlan);

		// The hook runs only after the new plan is stored; every early return skips it.
		onPlanUpdated(pieceID);
		
	}


	/**
	 * HOOK
	 * @param pieceID
	 */
	protected void onPlanUpdated(int pieceID) {
		//for subclasses
	}


	@Override
	public String myToString() {
		return "[ PlayerEventStartTurn :" + playerName + " com:" + command + "]";
	}

}
