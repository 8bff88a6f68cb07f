/*
 * Merges the fields of view of many pieces, keyed by integer id, into one Fov that holds, for each
 * cell, the best FovCell among the pieces viewing it. Three structures must stay consistent:
 * uid2fov (each piece's own view), cell2viewers (the piece ids viewing each cell) and fov (the
 * merged result). updateFromPieceDelta changes all three from one piece's delta and returns the
 * resulting delta of the merged view. Equality, hashing and the deep copy made by serialization
 * cover all four fields, including the name.
 */
package com.elnezo.hexgain.shared.fov;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.elnezo.gain.utils.Cloner;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergedFOV implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;
    private final Fov fov;
    private final String name;
    private final ViewMap<Integer, Integer> cell2viewers;
    private final Map<Integer, Fov> uid2fov;

    protected static final Logger logger = LoggerFactory.getLogger(MergedFOV.class.getSimpleName());

    public MergedFOV(String name) {
        this.name = name;
        fov = new Fov();
        cell2viewers = new ViewMap<>();
        uid2fov = new HashMap<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MergedFOV mergedFOV = (MergedFOV) o;
        return Objects.equal(fov, mergedFOV.fov) && Objects.equal(name, mergedFOV.name) &&
                Objects.equal(cell2viewers, mergedFOV.cell2viewers) &&
                Objects.equal(uid2fov, mergedFOV.uid2fov);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fov, name, cell2viewers, uid2fov);
    }

    @Override
    public synchronized Object clone() {
        Object copy = null;
        try {
            copy = Cloner.deepCloneFastSerialization(this);
            return copy;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        throw new RuntimeException("clone failed");
    }

    /**
     * Records the piece's value for the cell in its own Fov and adds the piece to the cell's
     * viewers. Repeating the call overwrites the value and still leaves a single viewer entry.
     */
    private void setViewer(int piece, int cell, FovCell view) {
        Fov ufov = uid2fov.get(piece);
        if (ufov==null) {
            ufov = new Fov();
            uid2fov.put(piece, ufov);
        }
        ufov.put(cell, view);
        cell2viewers.add(cell, piece);
    }

    // go over cell viewers, calc best
    private FovCell recalcMFovCell(int cell) {
        FovCell best = null;
        ImmutableSet<Integer> viewers = cell2viewers.roGet(cell);
        for (int viewer:viewers) {
            Fov ufov = uid2fov.get(viewer);
            if (ufov==null) {
                logger.warn("null fov for :"+viewer);
                continue;
            }
            FovCell view = ufov.get(cell);
            if ((best == null) || view.betterThan(best)) {
                best = view;
            }
        }
        fov.put(cell, best);
        return best;
    }

    /**
     * Drops the piece from the cell's viewers. When none remain, the cell is cleared from both the
     * viewer map and the merged fov, and true is returned, which the caller reports as FOV_GONE.
     */
    private boolean removeViewer(int cell, int piece) {
        if (!cell2viewers.remove(cell, piece)) {
            logger.error("(1) piece "+piece+" did not view "+cell);
        }
        if (cell2viewers.roGet(cell).isEmpty()) {
            cell2viewers.removeAll(cell);
            fov.remove(cell);
            return true;
        }
        return false;
    }

    public Fov getFov() {
        return fov;
    }
    @Override
    public String toString() {
        String ret = "MFOV id="+this.hashCode()+" fov:";
        ret += fov.toString();
        ret+= " H2V:"+cell2viewers.toString();
        return ret;
    }


    /**
     * Example: piece 3 views cell 10 at [8]. A delta {10:[5]} from piece 7 leaves the best at [8],
     * so nothing is emitted. A delta {10:[9]} emits {10:[9]} and appends "#10(9)" to the info line
     * when one is given.
     */
    public Fov updateFromPieceDelta(Fov pieceDelta, int pid, StringBuilder optionalInfoLine) {
        if (pieceDelta.isEmpty()) {
            logger.warn("should not be called with empty delta:"+pid);
        }
        Fov ret = new Fov();
        if (optionalInfoLine != null)
            optionalInfoLine.append("p:" + pid + " mfovD#" + name + ":");
        for (Integer cell : pieceDelta.keySet()) {
            FovCell deltaVal = pieceDelta.get(cell);
            if (deltaVal == null) {
                logger.error("null delta val for" + cell);
            }
            // Captured before any change so it can be compared after the recalculation.
            FovCell bestBefore = fov.get(cell);
            boolean wasLast = false;
            // The piece's own Fov is trimmed first; removeViewer then decides whether the merged
            // cell disappears altogether.
            if (deltaVal.equals(FovCell.FOV_GONE)) {
                removeViewerFromUfov(cell, pid);
                wasLast = removeViewer(cell, pid);
            } else {
                setViewer(pid, cell, deltaVal);
            }
            if (wasLast) {
                if (optionalInfoLine != null)
                    optionalInfoLine.append("-" + cell);
                ret.put(cell, FovCell.FOV_GONE);
            } else {
                FovCell bestAfter = recalcMFovCell(cell);
                // A cell new to the merged view is reported with a "+" prefix; a changed cell uses
                // "#".
                if (bestBefore == null) {
                    if (optionalInfoLine != null)
                        optionalInfoLine.append("+" + cell + "(" + bestAfter.getViewQuality() + ")");
                    ret.put(cell, bestAfter);
                } else {
                    if (!bestAfter.equals(bestBefore)) {
                        if (optionalInfoLine != null)
                            optionalInfoLine.append("#" + cell + "(" + bestAfter.getViewQuality() + ")");
                        ret.put(cell, bestAfter);
                    } else {
                        logger.trace("remains the same: after:" + bestAfter + " before:" + bestBefore);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Removes the cell from the piece's own Fov; a cell the piece never viewed is logged.
     */
    void removeViewerFromUfov(int cell, int piece) {
        Fov ufov = uid2fov.get(piece);
        if (ufov==null) {
            logger.error("no fov for:"+piece);
        }
        if (ufov.remove(cell)==null) {
            logger.error("piece "+piece+" did not view "+cell);
        }
    }
}
