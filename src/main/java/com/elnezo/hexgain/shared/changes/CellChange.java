/*
 * Holds one timed change about a single board cell, pairing the cell number with the entity that
 * describes it; its text form prints the cell and the entity as rendered by CellShared.
 */
package com.elnezo.hexgain.shared.changes;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;

public class CellChange extends TimedChange {
    private final int cell;
    private final Entity cellEntity;

    private static final long serialVersionUID = 1L;

    /**
     * @return the cellEntity
     */
    public Entity getCellEntity() {
        return cellEntity;
    }

    /**
     * @return the cell
     */
    public int getCell() {
        return cell;
    }

    /**
     * The time and precedence go to TimedChange, which orders changes by time, then precedence,
     * then creation order.
     */
    public CellChange(int _time, int _precedence, int cell, Entity cellEntity) {
        super(_time, _precedence);
        this.cell = cell;
        this.cellEntity = cellEntity;
    }

    @Override
    public String MyToString() {
        return "< H: " + cell + " [" + CellShared.toString(cellEntity) + "] >";
    }
}
