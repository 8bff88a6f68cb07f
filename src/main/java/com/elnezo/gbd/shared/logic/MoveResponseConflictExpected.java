/*
 * Legal move response that also carries the conflict result expected from the move; the hazard
 * given to the superclass is always null.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

public class MoveResponseConflictExpected extends  MoveResponseLegal{


    private final IConflictResult conflictResult;

    public IConflictResult getConflictResult() {
        return conflictResult;
    }

    public MoveResponseConflictExpected(int timeToMove, IConflictResult conflictResult)
    {
        super(timeToMove, null);
        this.conflictResult = conflictResult;
    }
}
