/*
 * A Step that carries one immutable nim modifier, readable through getNimMod. Its text form,
 * [DisableNim], leaves that value out.
 */
package com.elnezo.gbd.shared.steps;

import com.elnezo.hexgain.shared.steps.Step;

public class StepDisableNim extends Step {
    private final int nimMod;

    public int getNimMod() {
        return nimMod;
    }

    public StepDisableNim(int nimMod) {
        this.nimMod = nimMod;
    }

    @Override
    protected String myToString() {
        return "[DisableNim]";
    }

}
