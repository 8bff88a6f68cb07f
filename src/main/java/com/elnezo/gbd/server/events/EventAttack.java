/*
 * Timed piece action for an attack step. When executed it casts the game to GbdGame and hands the
 * acting piece, the step's target and its weapon to onAttack, which produces the resulting
 * changes.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.shared.steps.StepAttack;

/**
 * be aware the step may be a problem...
 *
 */
public class EventAttack extends EventPieceAction
{

    private final StepAttack getAttackStep()
    {
        return (StepAttack) getStep();
    }

    public EventAttack(int _time, GainHTGWeGoGame _game, int _piece, StepAttack _step)
    {
        super(_time, _game, _piece, _step, 0);
    }

    @Override
    public ChangeSet execute() throws GainServerException
    {
        GbdGame gbdGame = (GbdGame) getHTGGame();

        StepAttack step = getAttackStep();

        ChangeSet attackChanges = gbdGame.onAttack(pieceID, step.getTarget(), step.getWeapon());

        // onAttack may return null, and null is replaced with an empty ChangeSet, so execute never
        // returns null here.
        if (attackChanges == null)
        {
            attackChanges = new ChangeSet();
        }

        return attackChanges;
    }


    @Override
    protected String myToString()
    {
        return "[ EventAttack now:" + getTime() + " pid:" + pieceID + " ]";
    }

}
