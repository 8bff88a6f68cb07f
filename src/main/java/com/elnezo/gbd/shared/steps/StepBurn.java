/*
 * A Step subclass with no data, whose text form is [Burn].
 */
package com.elnezo.gbd.shared.steps;

import com.elnezo.hexgain.shared.steps.Step;

public class StepBurn extends Step {

    @Override
    protected String myToString() {
        return "[Burn]";
    }
}
