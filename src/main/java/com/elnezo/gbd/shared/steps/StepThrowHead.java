/*
 * A Step that targets a board location with the head identified by headId. Both values are fixed
 * at construction. The constructor takes the id first. The text form prints targetCell.getCell()
 * and then the id, so building it with a null target makes myToString throw a
 * NullPointerException.
 */
package com.elnezo.gbd.shared.steps;

import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.steps.Step;

public class StepThrowHead extends Step {

    private final LocationOnBoard targetCell;
    private final int headId;

    public int getHeadId() {
        return headId;
    }

    public LocationOnBoard getTargetCell() {
        return targetCell;
    }

    public StepThrowHead(int headId, LocationOnBoard targetCell) {
        this.headId = headId;
        this.targetCell = targetCell;
    }

    @Override
    protected String myToString() {
        return "[ThrwHd :" + targetCell.getCell() + "," + headId + "]";
    }
}
