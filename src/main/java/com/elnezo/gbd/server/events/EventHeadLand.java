/*
 * Decides what happens when a thrown head lands on a board cell. If a goblin can catch it, an
 * inventory-equip event runs at once and its changes are returned. Otherwise, on a chalk circle,
 * the head starts a 10-tick ROLL to a cell computed from the previous and current cells, and
 * another EventHeadLand is chained at the roll's end. Rolling therefore repeats until the head is
 * caught or stops outside a chalk circle; anywhere else it stays where it landed.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.events.EventInventoryEquip;
import com.elnezo.hexgain.server.events.EventMove;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

public class EventHeadLand extends EventPieceAction {

    /**
     * Cell the head came from. Together with the landing cell it picks the roll cell, and each
     * chained landing passes the cell it just rolled from.
     */
    private final int thrownFrom;

    public EventHeadLand(int _time, GainHTGWeGoGame _game, int headId, int thrownFrom) {
        super(_time, _game, headId, null, 0);
        this.thrownFrom = thrownFrom;
    }

    @Override
    public ChangeSet execute() throws GainServerException {
        ILocation loc = PieceShared.getLocation(getPiece());

        // Catching and rolling both need a cell, so a head off the board is raised as a server
        // error.
        if (!(loc instanceof LocationOnBoard at)) {
            throw new GainServerException("a thrown head landed off the board: " + loc + " " + this);
        }

        GbdGameLogic logic = ((GbdGame) getHTGGame()).getGbdGameLogic();

        Integer catcher = logic.getCatcher(pieceID, at);
        if (catcher != null) {
            return (new EventInventoryEquip(getTime(), getHTGGame(), catcher, pieceID, null)).execute();
        } else if (logic.isChalkCircle(at)) {
            EventMove roll = new EventFloorPieceMove(getTime(), getHTGGame(), pieceID, new LocationOnBoard(logic.getRollCell(thrownFrom, at.getCell())), 10, PieceGbdShared.GbdMotion.ROLL);
            // The follow-up landing is tied to the roll's end time and passes the current cell as
            // its origin.
            roll.appendNewFinishChainEvent(new EventHeadLand(roll.getEndTime(), getHTGGame(), pieceID, at.getCell()));
            // The roll is attached to this event's finish chain rather than put on the event
            // queue.
            appendNewFinishChainEvent(roll);
        }

        return new ChangeSet();

    }

    @Override
    protected String myToString() {
        return "[ EventHeadLand now:" + getTime() + " head:" + pieceID + " from:" + thrownFrom + " ]";
    }
}
