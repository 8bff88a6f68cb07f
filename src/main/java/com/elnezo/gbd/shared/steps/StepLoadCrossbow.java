/*
 * A Step that names, by integer id, the crossbow to load. The id is fixed at construction and
 * appears in the text form, for example [Load :7].
 */
package com.elnezo.gbd.shared.steps;

import com.elnezo.hexgain.shared.steps.Step;

public class StepLoadCrossbow extends Step {

    private final int crossbowId;

    public int getCrossbowId() {
        return crossbowId;
    }

    public StepLoadCrossbow(int crossbowId) {
        this.crossbowId = crossbowId;
    }

    @Override
    protected String myToString() {
        return "[Load :" + crossbowId + "]";
    }
}
