package com.elnezo.hexgain.server.fov;

import com.google.common.collect.ImmutableSet;
import com.elnezo.gain.server.changes.ChangeSet;

/**
 * Keeps per-sensor piece FOVs and the cell-to-viewer index in step with game state. Each update
 * collects its resulting changes in the given ChangeSet.
 */
public interface IFovTracker {
    /**
     * should be called when a piece moves or gets FOV change.
     */
    void updatePiece(int pieceID, ChangeSet changes);
    /**
     * to be used whenever a property of a cell changes.
     */
    void updateCell(int cellId, boolean noAffectOnOtherCellsExpected, ChangeSet changes) ;

    /**
     * get the list of pieces able to see a given cell.
     */
    ImmutableSet<Integer> getCellViewers(int cellId);

    /**
     * recalculates the FOV of every piece from the state - use with caution.
     */
    void initFromState();
}
