/*
 * Charges each plan change against the owner's command tracker, which is kept in the game state's
 * variable-view entity, using a cost the game logic gives for that piece. A negative remainder is
 * reported to the game as a security violation; otherwise the change is logged with the commands
 * left.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.shared.entities.aspects.GbdViewVar;
import com.elnezo.hexgain.server.events.PlayerEventStartTurn;
import com.elnezo.hexgain.shared.GainHTGTurnCommand;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;

public class GbdPlayerEventStartTurn extends PlayerEventStartTurn 
{
	/**
	 * Kept with its concrete type so the game logic, the violation report and logging are
	 * reachable without casts.
	 */
	private final GbdGame gbdGame;
	public GbdPlayerEventStartTurn(String _player, GainHTGTurnCommand _command,GbdGame	gbdGame) 
	{
		super(_player, _command,gbdGame);
		this.gbdGame=gbdGame;
	}

	
	
	@Override
	protected void onPlanUpdated(int pieceID)
	{
		Entity		vve=getHTGGame().getTheState().getVariableViewEntity();
		Entity e=getHTGGame().getTheState().getPiece(pieceID);
		String	owner=PieceShared.getPlayerName(e);
		int		commandCost=gbdGame.getGbdGameLogic().getCommandCost(e);
		int		trackerRemaining=GbdViewVar.subtractCommandTracker(vve,owner,commandCost);
		if (trackerRemaining<0)
			gbdGame.onSecurityViolation("player submitted too many commands: " +owner +" cost:" + commandCost + " planned piece:" + pieceID );
		else
			gbdGame.glog("changed plan for:"+pieceID + ". owner:" + owner + " remaining commands:" + trackerRemaining);	};


}
