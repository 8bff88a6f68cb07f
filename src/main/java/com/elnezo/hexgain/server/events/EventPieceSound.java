/*
 * Plays a sound once at the piece's board location: it builds a sound change stamped with the
 * game's event tick and lets the game apply it to the returned change set.
 */
package com.elnezo.hexgain.server.events;

import com.elnezo.gain.infra.GainSoundDescriptor;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.changes.SoundChange;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.steps.Step;

/**
 * a one-time sound broadcast event - sent out as a sound change
 *
 */
public class EventPieceSound extends EventPiece {
	private static final long serialVersionUID = 1L;
	private final GainSoundDescriptor sound;

	public EventPieceSound(GainHTGWeGoGame _game, int _time, GainSoundDescriptor sound, int _pieceID, Step _step) {
		// Time comes second here, unlike the other event constructors.
		super(_time, _game, _pieceID, _step);
		this.sound = sound;
	}

	@Override
	public ChangeSet execute() throws GainServerException {
		ChangeSet ret = new ChangeSet();

		ILocation loc = PiecePhysical.getLocation(getPiece());
		// Off-board pieces yield an empty change set and a warning.
		if(!(loc instanceof LocationOnBoard)){
			this.getGame().gwarn("cant make sounds off board:" + this);
			return ret;
		}
		// Each sound takes the next value of the game's event tick, which also advances it for
		// later changes.
		SoundChange soundChange = new SoundChange(getTime(), this.getHTGGame().eventTick().getAndIncrement(), 
				sound,(LocationOnBoard)loc, 1.0F, true, null,0);
		if(loc instanceof LocationOnBoard){
			getHTGGame().applySound((LocationOnBoard) loc, soundChange, ret);
		} else {
			this.getGame().gwarn("playing sound not on board not supported:" + getPiece());
		}
		return ret;
	}

	@Override
	protected String myToString() {
		return "EventPieceSound [sound=" + sound
				+ ", vol=" + sound + "]";
	}



}
