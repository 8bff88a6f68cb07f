/*
 * Legal mortar response with the shooter cell, target cell and mortar id; the hazard is always the
 * empty string.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

public class MoveResponseMortarLegal extends MoveResponseLegal {
    /**
     * MortarLogic sets both cells to -1 in its prerequisite-only response, so -1 means no shot
     * position was computed.
     */
    private final int shooterCell;
    private final int targetCell;
    private final int mortarId;

    public MoveResponseMortarLegal(int timeToMove, int shooterCell, int targetCell,
                                   int mortarId) {
        super(timeToMove, "");
        this.shooterCell = shooterCell;
        this.targetCell = targetCell;
        this.mortarId = mortarId;
    }

    public int getTargetCell() {
        return targetCell;
    }

    public int getShooterCell() {
        return shooterCell;
    }

    public int getMortarId() {
        return mortarId;
    }

    @Override
    public String toString() {
        return "MoveResponseMortarLegal{" +
                "shooterCell=" + shooterCell +
                ", targetCell=" + targetCell +
                ", mortarId=" + mortarId +
                '}';
    }
}
