/*
 * A Step that carries a boolean set flag and a switch id, both fixed at construction. The text
 * form prints the flag and then the id, so new StepSetSwitch(true, 4) shows as [Switch :true,4].
 */
package com.elnezo.gbd.shared.steps;

import com.elnezo.hexgain.shared.steps.Step;

public class StepSetSwitch extends Step {
    private final boolean set;
    private final int switchId;

    public StepSetSwitch(boolean set, int switchId) {
        this.set = set;
        this.switchId = switchId;
    }

    public boolean isSet() {
        return set;
    }

    public int getSwitchId() {
        return switchId;
    }

    @Override
    protected String myToString() {
        return "[Switch :" + set + "," + switchId + "]";
    }
}
