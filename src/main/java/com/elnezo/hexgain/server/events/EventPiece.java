/*
 * Base for events tied to one piece, kept by id so the entity is looked up from the game state
 * whenever needed; the optional plan step tells whether the event came from a plan.
 */
package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.steps.Step;

/**
 * event for an entity (either piecebox or board)
 * step - the plan step this event is part of (null if system-issued)
 */
public abstract class EventPiece extends EventHTG {
	private static final long serialVersionUID = 1L;
	private final Step step;
	protected final int pieceID;
	
	public EventPiece(final int _time, final GainHTGWeGoGame _game, final int _pieceID, Step _step) {
		super(_time, _game);
		this.pieceID = _pieceID;
		this.step = _step;
	}
	
	public EventPiece(final int _time, int _priority, final GainHTGWeGoGame _game, final int _pieceID, Step _step) {
		super(_time, _priority, _game);
		this.pieceID = _pieceID;
		this.step = _step;
	}
	
	public boolean isPlanned(){
		return step != null;
	}

	
	public Step getStep() {
		return step;
	}
	
	public Entity getPiece(){
		// Looked up on every call, so it reflects the current state rather than a stored
		// reference.
		return getHTGGame().getTheState().getPiece(pieceID);
	}
	
	public int getPieceId() {
		return pieceID;
	}
	
	/**
	 * Log and err write to the piece's own log, stamped with this event's time.
	 */
	public void log(String msg) {
		getPiece().elog(GainGame.timeStr(getTime()),msg);
	}
	
	public void err(String msg){
		getPiece().eerr(GainGame.timeStr(getTime()),msg);
	}

}
