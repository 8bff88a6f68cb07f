/*
 * Executes a hide step. At execution time it asks the game logic whether the piece may hide, and
 * if the response is MoveResponseHideLegal it hides the goblin, gathering the changes into the
 * returned ChangeSet.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.shared.logic.MoveResponseHideLegal;
import com.elnezo.gbd.shared.steps.StepHide;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.shared.logic.IMoveResponse;

/**
 *         be aware the step may be a problem...
 */
public class EventHide extends EventPieceAction {

    public EventHide(int _time, GainHTGWeGoGame _game, int _piece, StepHide _step) {
        super(_time, _game, _piece, _step, 0);
    }

    @Override
    public ChangeSet execute() throws GainServerException {
        ChangeSet ret = new ChangeSet();

        GbdGame gbdGame = (GbdGame) getHTGGame();

        IMoveResponse mr = gbdGame.getGbdGameLogic().getHideResponse(pieceID);

        // Any other response, including a different legal response type, is logged as an error and
        // yields an empty ChangeSet instead of throwing.
        if (!(mr instanceof MoveResponseHideLegal)) {
            getHTGGame().gerr("failed to hide:" + mr + " step:" + getStep());
        } else {
            gbdGame.hideGoblin(pieceID, ret);
        }

        return ret;
    }

    @Override
    protected String myToString() {
        return "[ EventHide now:" + getTime() + " pid:" + pieceID + " ]";
    }

}
