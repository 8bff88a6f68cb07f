/*
 * Move event for a piece lying on the floor that labels the move with a motion kind, such as the
 * ROLL that EventHeadLand uses for rolling heads.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.events.EventMove;
import com.elnezo.hexgain.shared.changes.PieceVisualChange;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

public class EventFloorPieceMove extends EventMove {

    private final PieceGbdShared.GbdMotion motion;

    /**
     * There is no acting step, so null is passed to EventMove.
     */
    public EventFloorPieceMove(int _time, GainHTGWeGoGame _game, int pieceId, LocationOnBoard to, int span, PieceGbdShared.GbdMotion motion) {
        super(_time, _game, null, pieceId, to, span);
        this.motion = motion;
    }

    @Override
    protected PieceVisualChange getMoveStartChange() {
        PieceVisualChange change = super.getMoveStartChange();
        // The motion is set both on the visual delta sent at move start and on the piece entity
        // itself, so the server's copy of the piece records it too.
        PieceGbdShared.setMotion(change.getVisualViewChange().getDelta(), motion);
        PieceGbdShared.setMotion(getPiece(), motion);
        return change;
    }

    @Override
    protected String myToString() {
        return motion + " " + super.myToString();
    }

}
