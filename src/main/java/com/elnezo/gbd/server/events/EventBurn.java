/*
 * Executes a burn step for a piece. At execution time it asks the game logic again whether burning
 * is legal. If it is, it ignites the straw on the piece's board cell and collects the ignition
 * changes into the returned ChangeSet.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.shared.logic.MoveResponseBurnLegal;
import com.elnezo.gbd.shared.steps.StepBurn;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;

/**
 * be aware the step may be a problem...
 */
public class EventBurn extends EventPieceAction {

    public EventBurn(int _time, GainHTGWeGoGame _game, int _piece, StepBurn _step) {
        super(_time, _game, _piece, _step, 0);
    }

    @Override
    public ChangeSet execute() throws GainServerException {
        ChangeSet ret = new ChangeSet();

        GbdGame gbdGame = (GbdGame) getHTGGame();

        IMoveResponse mr = gbdGame.getGbdGameLogic().getBurnResponse(pieceID);

        // Any response other than MoveResponseBurnLegal is logged as an error and yields an empty
        // ChangeSet instead of throwing.
        if (!(mr instanceof MoveResponseBurnLegal)) {
            getHTGGame().gerr("failed to burn:" + mr + " step:" + getStep());
        } else {
            Entity g = gbdGame.getTheState().getPiece(pieceID);
            ILocation loc = PieceShared.getLocation(g);
            // A piece that is off the board, or a cell with no straw, produces no changes even
            // when the burn was judged legal.
            if (loc instanceof LocationOnBoard) {
                Entity straw = gbdGame.getGbdGameLogic().getStrawAt(loc);
                if (straw != null) {
                    gbdGame.igniteStraw(straw, ret);
                }
            }
        }

        return ret;
    }

    @Override
    protected String myToString() {
        return "[ EventBurn now:" + getTime() + " pid:" + pieceID + " ]";
    }

}
