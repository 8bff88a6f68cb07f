/*
 * Carries out a piece's step that turns a switch on or off. It first asks the game logic whether
 * the switch action is legal for the acting piece, then checks that the switch found under the
 * piece has the step's switch id. Either failure is only logged and leaves the ChangeSet empty. On
 * success it sets the switch's ready flag and owner, queues a visual change with the on or off
 * sprite, and adds a buzz sound at the switch's cell.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.EntityVisualViewChange;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.server.GbdServerVisualDefs;
import com.elnezo.gbd.shared.GbdSoundDefs;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.logic.MoveResponseSwitchActionLegal;
import com.elnezo.gbd.shared.steps.StepSetSwitch;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.shared.changes.PieceVisualChange;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;

public class EventSetSwitch extends EventPieceAction {

	private final StepSetSwitch getSetStep(){
		return (StepSetSwitch)getStep();
	}

	public EventSetSwitch(int _time, GainHTGWeGoGame _game,int _piece,StepSetSwitch _step) {
		super(_time, _game,_piece,_step,0);
	}

	@Override
	public ChangeSet execute() throws GainServerException {
		ChangeSet ret = new ChangeSet();
		GbdGame gbdGame = (GbdGame)getHTGGame();
		IMoveResponse mr = gbdGame.getGbdGameLogic().getSwitchActionResponse(pieceID, getSetStep().isSet());
		if(!(mr instanceof MoveResponseSwitchActionLegal)){
			getHTGGame().gerr("failed to change switch status:"+mr + " step:"+getSetStep());
		}else{
			// A mismatch skips the whole step rather than acting on the switch that is actually
			// under the piece.
			if(  ((MoveResponseSwitchActionLegal) mr).getSwitchId() != getSetStep().getSwitchId()){
				getHTGGame().gerr("switch step does not match the switch under goblin "+pieceID+": step:"+getSetStep() + " switch here:"+((MoveResponseSwitchActionLegal) mr).getSwitchId()+". skipping step");
			}else{
				int switchId = getSetStep().getSwitchId();
				Entity lightSwitch = getHTGGame().getTheState().getPiece(switchId);
				// setReady reports whether the flag actually flipped. A no-op is only logged;
				// owner, sprite and sound are still applied.
				boolean stateChanged = PieceGbdShared.setReady(lightSwitch,getSetStep().isSet());
				if(!stateChanged){
					getHTGGame().gerr("lightSwitch state did not change ? "+lightSwitch);
				}
				// Setting the switch gives ownership to the acting piece's player; clearing it
				// stores "N".
				String owner = getSetStep().isSet() ? PieceShared.getPlayerName(getPiece()) : "N";
				PieceGbdShared.setSwitchOwner(lightSwitch, owner);
				SpriteSource newSource = getSetStep().isSet() ? GbdServerVisualDefs.switchOnSrc : GbdServerVisualDefs.switchOffSrc;
				// The cast assumes the switch sits on the board, since its cell is needed for the
				// log line and for placing the sound.
				LocationOnBoard lob = (LocationOnBoard) PieceShared.getLocation(lightSwitch);
				getHTGGame().glog(String.format("switch owner id:%d cell:%d owner:%s by:%d", switchId,lob.getCell(),owner,pieceID));
				EntityVisualViewChange evvc = new EntityVisualViewChange(switchId);
				EntityVisual.setSource(evvc.getDelta(), newSource);
				// The owner goes into the visual delta as well as onto the entity, so the view
				// change carries it along with the new sprite.
				PieceGbdShared.setSwitchOwner(evvc.getDelta(),owner);
				// Takes the current value of the game's event tick counter and advances it, so the
				// next visual change gets a fresh value.
				PieceVisualChange pvc = new PieceVisualChange(getTime(), switchId, getHTGGame().eventTick().getAndIncrement(), evvc);
				gbdGame.applyPieceVisualChange(pvc, ret);
				gbdGame.applyGbdSound(pieceID, lob, GbdSoundDefs.buzzSound, ret);
			}
		}
		return ret;
	}

	@Override
	protected String myToString() {
		return"[ EventSetSwitch now:"+getTime()+" pid:"+pieceID+" ]";
	}

}
