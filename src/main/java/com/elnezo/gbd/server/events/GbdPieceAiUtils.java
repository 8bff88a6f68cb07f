/*
 * Turns a piece's next planned step into the server event that performs it. getAction tests the
 * step's runtime type against the game-specific step classes and builds the matching event,
 * stamped with the game's current time and given the game, piece id and cast step; any other step
 * goes to the base PieceAiUtils mapping.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.shared.steps.StepBurn;
import com.elnezo.gbd.shared.steps.StepDisableNim;
import com.elnezo.gbd.shared.steps.StepHide;
import com.elnezo.gbd.shared.steps.StepLoadCrossbow;
import com.elnezo.gbd.shared.steps.StepLoadMortar;
import com.elnezo.gbd.shared.steps.StepSetSwitch;
import com.elnezo.gbd.shared.steps.StepThrowHead;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.server.events.PieceAiUtils;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepAttack;

//maps gbd specific steps to their server events
public class GbdPieceAiUtils extends PieceAiUtils 
{
	public GbdPieceAiUtils(GbdGame	game)
	{super(game);}

	
	/**
	 * The first matching instanceof wins, so a step class that extends another tested class must
	 * be checked before it.
	 */
	@Override
	protected EventPieceAction getAction(int piece , Step nextStep , GainHTGWeGoGame	game)
	{
		if (nextStep instanceof StepThrowHead)
			return new EventThrow(game.getCurrentTime(),game,piece,(StepThrowHead)nextStep);
		if (nextStep instanceof StepLoadCrossbow)
			return new EventLoadCrossbow(game.getCurrentTime(),game,piece,(StepLoadCrossbow)nextStep);
		if (nextStep instanceof StepLoadMortar)
			return new EventLoadMortar(game.getCurrentTime(),game,piece,(StepLoadMortar)nextStep);
		if (nextStep instanceof StepSetSwitch)
			return new EventSetSwitch(game.getCurrentTime(),game,piece,(StepSetSwitch)nextStep);
		
		
		// Nothing is imported under this name, so EventAttack resolves to the class in this
		// package.
		if (nextStep instanceof StepAttack)
			return new EventAttack(game.getCurrentTime(),game,piece,(StepAttack)nextStep);
		// A disable-nimbleness step is carried out by a delay event.
		if (nextStep instanceof StepDisableNim)
			return new EventDelay(game.getCurrentTime(),game,piece,(StepDisableNim)nextStep);
		if (nextStep instanceof StepBurn)
			return new EventBurn(game.getCurrentTime(),game,piece,(StepBurn)nextStep);
		if (nextStep instanceof StepHide)
			return new EventHide(game.getCurrentTime(),game,piece,(StepHide)nextStep);
			
		// Unmatched steps, null included since instanceof is false for null, are left to the base
		// class.
		return super.getAction(piece,nextStep,game);
	}
}
