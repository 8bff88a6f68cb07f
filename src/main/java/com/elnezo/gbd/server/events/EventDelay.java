/*
 * Piece action that takes up time in a piece's step sequence but changes no game state.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.shared.steps.Step;

/**
 * be aware the step may be a problem...
 */
public class EventDelay extends EventPieceAction {

    public EventDelay(int _time, GainHTGWeGoGame _game, int _piece, Step _step) {
        super(_time, _game, _piece, _step, 0);
    }

    @Override
    public ChangeSet execute() throws GainServerException {
        // Returns null rather than an empty ChangeSet, the same result EventHit gives when it has
        // no changes.
        return null;
    }

    @Override
    protected String myToString() {
        return "[ EventDelay ]";
    }
}
