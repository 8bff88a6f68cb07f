package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.steps.StepAttack;

/**
 * Piece action with a span of 0 that resolves an attack in a single execution. Target and weapon
 * are read from the attached step and handed to the game's attack handling.
 */
public class EventAttack extends EventPieceAction {
	private final StepAttack stepAttack;
	public EventAttack(int time,GainHTGWeGoGame game,int piece,StepAttack stepAttack) {
		super(time,game,piece,stepAttack,0);
		this.stepAttack = stepAttack;
	}
	@Override
	public ChangeSet execute() throws GainServerException {
		//TODO - verify atatcker, target, and weapon
		return getHTGGame().onAttack(pieceID,stepAttack.getTarget(),stepAttack.getWeapon());
	}
	
	@Override protected String myToString() {
		return "[ EventAttack now:"+getTime()+" pid:"+pieceID+" stepAttack:"+stepAttack+" end:"+getEndTime()+" ]";
	}

}
