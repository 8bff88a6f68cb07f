/*
 * Immutable, serializable single flag, scaleToCell, fixed at construction and read through
 * isScaleToCell.
 */
package com.elnezo.gbd.shared.entities.aspects;

import java.io.Serializable;

/**
 * VisHint: how the client should visualize an entity.
 */
public class GbdVisHint implements Serializable {

    private final boolean scaleToCell;

    @Override
    public String toString() {
        return "GbdVisHint{" +
                "scaleToCell=" + scaleToCell +
                '}';
    }

    public GbdVisHint(boolean scaleToCell) {
        this.scaleToCell = scaleToCell;
    }

    public boolean isScaleToCell() {
        return scaleToCell;
    }
}
