/*
 * A Step that names, by integer id, the mortar to load. The id is fixed at construction, so new
 * StepLoadMortar(3) prints as [Load :3].
 */
package com.elnezo.gbd.shared.steps;

import com.elnezo.hexgain.shared.steps.Step;

public class StepLoadMortar extends Step {
    private final int mortarId;

    public int getMortarId() {
        return mortarId;
    }

    public StepLoadMortar(int MortarId) {
        this.mortarId = MortarId;
    }

    @Override
    protected String myToString() {
        return "[Load :" + mortarId + "]";
    }
}
