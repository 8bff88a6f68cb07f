/*
 * Legal crossbow shot response holding the shooter and target cells, the crossbow id, and a target
 * piece id that may be null; the hazard is always the empty string.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

public class MoveResponseCrossbowLegal extends MoveResponseLegal {
    private final int shooterCell;
    private final int targetCell;
    /**
     * Boxed so it can hold null; callers must check for null before unboxing it.
     */
    private final Integer optionalTargetPiece;
    private final int crossbowId;

    public MoveResponseCrossbowLegal(int timeToMove, int shooterCell, int targetCell,
                                     Integer optionalTargetPiece, int crossbowId) {
        super(timeToMove, "");
        this.shooterCell = shooterCell;
        this.targetCell = targetCell;
        this.optionalTargetPiece = optionalTargetPiece;
        this.crossbowId = crossbowId;
    }

    public int getTargetCell() {
        return targetCell;
    }

    public Integer getOptionalTargetPiece() {
        return optionalTargetPiece;
    }

    public int getCrossbowId() {
        return crossbowId;
    }

    public int getShooterCell() {
        return shooterCell;
    }

    /**
     * Lists the four crossbow fields but not the move time or hazard from the superclass.
     */
    @Override
    public String toString() {
        return "MoveResponseCrossbowLegal{" +
                "shooterCell=" + shooterCell +
                ", targetCell=" + targetCell +
                ", optionalTargetPiece=" + optionalTargetPiece +
                ", crossbowId=" + crossbowId +
                '}';
    }
}
