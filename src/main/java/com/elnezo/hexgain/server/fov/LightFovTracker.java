/*
 * Maintains each cell's light level from the Light-sensor FOVs of pieces. A cell becomes LIGHT
 * when the first piece's Light FOV reaches it and DARK when the last one leaves, and each such
 * transition is sent to the vision tracker as a single-cell update so its viewers re-evaluate that
 * cell. Removing a piece darkens the cells no other piece still reaches.
 */
package com.elnezo.hexgain.server.fov;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.Gamelog;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.logic.IViewLogic;

public class LightFovTracker extends FovTracker {
    final private org.slf4j.Logger staticLogger = org.slf4j.LoggerFactory.getLogger(FovTracker.class.getSimpleName());
    final private IMergedFovTracker visionFovTracker;

    public LightFovTracker(Gamelog glog, IViewLogic logic, GainHTGGameView state, IMergedFovTracker visionFovTracker) {
        super(SensorType.Light, glog, logic, state);
        this.visionFovTracker = visionFovTracker;
    }

    @Override
    protected void checkViewGraphForChangedTarget(int pieceID, ChangeSet changes) {
        // do nothing.
    }

    @Override
    protected void onFovUpdate(int pieceID, Fov pieceDelta, ChangeSet changes) {
        // the piece can cause cells to be lit or dark.
        for (int cell : pieceDelta.keySet()) {
            FovCell fc = pieceDelta.get(cell);
            if (fc.equals(FovCell.FOV_GONE)) {
                // This runs after the index has dropped the piece for this cell, so an empty
                // viewer set means no other piece still lights it.
                if (!cell2vieweingPieces.hasViewers(cell)) {
                    // last light goes off
                    Entity cellE = state.getCells()[cell];
                    if (CellShared.getLight(cellE)!= CellShared.LightLevel.LIGHT)
                        staticLogger.error("light goes out on " + cell+ " but is not marked lit");
                    CellShared.setLight(cellE,CellShared.LightLevel.DARK);
                    fovlog("last light goes out on "+cell);
                    visionFovTracker.updateCell(cell,true,changes);
                }
            }else {
                Entity cellE = state.getCells()[cell];
                // Only a DARK to LIGHT transition changes the cell and notifies the vision
                // tracker; a cell already lit by another piece is left as it is.
                if (CellShared.getLight(cellE)== CellShared.LightLevel.DARK) {
                    CellShared.setLight(cellE, CellShared.LightLevel.LIGHT);
                    fovlog("first light shines on "+cell);
                    visionFovTracker.updateCell(cell,true,changes);
                }
            }
        }
    }

    @Override
    protected void purgePiece(int pieceID, ChangeSet changes) {
        // the cells lit by the removed piece go dark where no other light reaches them
        Fov goneDelta = new Fov();
        // The piece's cells are collected before super.purgePiece clears them from the index,
        // since afterwards they can no longer be found; onFovUpdate then runs on the cleared
        // index, so hasViewers reflects only the remaining pieces.
        for (int cell : cell2vieweingPieces.roGetKeys())
            if (cell2vieweingPieces.has(cell, pieceID))
                goneDelta.put(cell, FovCell.FOV_GONE);
        super.purgePiece(pieceID, changes);
        onFovUpdate(pieceID, goneDelta, changes);
    }
}
