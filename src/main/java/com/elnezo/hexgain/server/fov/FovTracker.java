/*
 * Keeps, for one sensor type, a reverse index from each cell to the IDs of pieces whose FOV
 * includes it, and reacts when pieces or cells change. updatePiece asks the view logic for a
 * piece's FOV delta, applies it to the index, then passes it to the subclass hook onFovUpdate, and
 * ends with checkViewGraphForChangedTarget whatever the delta was. updateCell looks up a cell's
 * viewers in the index and either patches that one cell for each viewer or recomputes each viewer
 * in full. A piece no longer found in the state is purged from the index instead of recomputed.
 */
package com.elnezo.hexgain.server.fov;

import com.google.common.collect.ImmutableSet;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.server.game.Gamelog;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.fov.ViewMap;
import com.elnezo.hexgain.shared.logic.IViewLogic;

import java.util.List;

abstract public class FovTracker implements IFovTracker {
    final private org.slf4j.Logger staticLogger = org.slf4j.LoggerFactory.getLogger(FovTracker.class.getSimpleName());
    /**
     * Cell ID to the set of piece IDs currently viewing it; changed only through
     * updateCell2VieweingPiece and purgePiece.
     */
    final protected ViewMap<Integer, Integer> cell2vieweingPieces = new ViewMap<>();
    final protected Gamelog glog;
    final protected IViewLogic viewLogic;
    final protected GainHTGGameView state;
    final protected SensorType fovSensor;

    public FovTracker(SensorType fovSensor, Gamelog glog, IViewLogic logic, GainHTGGameView state) {
        this.fovSensor = fovSensor;
        this.glog = glog;
        this.state = state;
        this.viewLogic = logic;
    }

    protected void fovlog(String msg) {
        glog.glog("FOVTRK_" + fovSensor + " " + msg);
    }

    /**
     * recalculates the FOV of every piece from the state - use with caution.
     */
    public void initFromState() {
        // One change set collects whatever every piece's recomputation emits, so once it is
        // non-empty the log line below repeats for each later piece with the accumulated contents.
        ChangeSet nullChanges = new ChangeSet();   // should produce no changes
        List<Entity> onBoardOrWithFov = state.getEntities(new FovEntityFilters.WithPotentialFov(fovSensor));
        fovlog("refreshing FOVs for " + onBoardOrWithFov.size() + " on board pieces with FOV ");
        for (Entity piece : onBoardOrWithFov) {
            int pieceID = EntityShared.getId(piece);
            // The old FOV is cloned before being replaced, so after updatePiece it can be compared
            // with the recomputed FOV and any difference logged.
            Fov curFov = (Fov) PieceShared.getFov(piece, fovSensor).clone();
            PieceShared.setFov(piece, fovSensor, new Fov());  // make sure it will change
            updatePiece(pieceID, nullChanges);
            if (!nullChanges.isEmpty())
                glog.glog("changes due to FOV re-init:" + nullChanges);
            Fov newFov = PieceShared.getFov(piece, fovSensor);
            if (!curFov.equals(newFov)) {
                glog.glog("FOV was changed on reinit. old:" + curFov + " new:" + newFov );
            }

        }

        fovlog("initialized fov tracker, " + nullChanges + " changes skipped");

    }

    protected void updateCell2VieweingPiece(int pieceID, Fov pieceDelta) {
        // Each delta entry is either FOV_GONE, which removes the piece from that cell's viewer
        // set, or any other FovCell, which adds it; a failed removal is logged as an error, a
        // duplicate add only as a trace.
        for (Integer cell : pieceDelta.keySet()) {
            FovCell fc = pieceDelta.get(cell);
            if (fc.equals(FovCell.FOV_GONE)) {
                if (!cell2vieweingPieces.remove(cell, pieceID))
                    glog.gerr("piece " + pieceID + " does not view removed cell " + cell);
            } else {
                if (!cell2vieweingPieces.add(cell, pieceID))
                    glog.gtrace("piece " + pieceID + " already views added cell " + cell);
            }
        }

    }

    /**
     * should be called when a piece moves or gets FOV change.
     */
    public void updatePiece(int pieceID, ChangeSet changes) {
        Entity piece = state.getPiece(pieceID);
        if (piece == null) {
            purgePiece(pieceID, changes);
            return;

        }
        // A null delta means the piece is blind to this sensor and an empty one means nothing
        // changed; both skip the index and onFovUpdate, but checkViewGraphForChangedTarget below
        // still runs.
        Fov pieceDelta = viewLogic.reCalcFOV(piece);
        if (pieceDelta == null) {
            // no need to recalc fov from store, if the piece has no store fov.
            staticLogger.trace("skipping FOV update for blind piece " + pieceID);
        } else if (pieceDelta.isEmpty()) {
            // just because we got a ping does not mean that the piece moved.
            staticLogger.trace("skipping FOV update. no changes for " + pieceID);
        } else {
            state.getPiece(pieceID)
                    .elog(GainGame.timeStr(state.getCurrentTime()), "fov changed. count:" + PieceShared.getFov(piece, fovSensor).keySet().size() + " delta:" + pieceDelta);

            // The index is updated before onFovUpdate so subclass hooks see the viewer sets after
            // the change; LightFovTracker depends on this when it asks whether a cell still has
            // any viewer.
            updateCell2VieweingPiece(pieceID, pieceDelta);
            onFovUpdate(pieceID, pieceDelta, changes);
        }
        checkViewGraphForChangedTarget(pieceID, changes);


    }

    abstract protected void checkViewGraphForChangedTarget(int pieceID, ChangeSet changes);

    abstract protected void onFovUpdate(int pieceID, Fov pieceDelta, ChangeSet changes);

    /**
     * Builds a one-cell delta for cellId through the view logic, writes it into the piece's stored
     * FOV and hands it to onFovUpdate, without touching the index, so the piece stays listed as a
     * viewer of that cell.
     */
    private void updateSingleExistingFovCell(int pieceID, int cellId, ChangeSet changes) {
        Fov newfov = new Fov();
        Entity piece = state.getPiece(pieceID);
        viewLogic.addSingleFovCell(piece, newfov, cellId, FovCell.FOV_GONE);
        PieceShared.updateExistingFovCells(piece, fovSensor, newfov);
        onFovUpdate(pieceID, newfov, changes);
    }

    public ImmutableSet<Integer> getCellViewers(int cellId) {
        return cell2vieweingPieces.roGet(cellId);
    }

    /**
     * to be used whenever a property of a cell changes.
     */
    public void updateCell(int cellId, boolean noAffectOnOtherCellsExpected, ChangeSet changes) {
        // With noAffectOnOtherCellsExpected each viewer only has this cell re-evaluated; otherwise
        // every viewer's whole FOV is recomputed through updatePiece, which may add or remove
        // index entries for other cells.
        ImmutableSet<Integer> viewers = cell2vieweingPieces.roGet(cellId);

        for (int pieceID : viewers)
            if (noAffectOnOtherCellsExpected)
                updateSingleExistingFovCell(pieceID, cellId, changes);
            else
                updatePiece(pieceID, changes);

    }

    /**
     * Scans every indexed cell and removes the piece wherever it appears, so the cost grows with
     * the number of indexed cells; the changes argument is not used here.
     */
    protected void purgePiece(int pieceID, ChangeSet changes) {
        for (int cell : cell2vieweingPieces.roGetKeys())
            if (cell2vieweingPieces.has(cell, pieceID))
                cell2vieweingPieces.remove(cell, pieceID);
    }

}
