/*
 * Named GainObject that holds a scenario's game view state, which stays null until setState is
 * called; firstSlotNumber is a public constant of zero.
 */
package com.elnezo.hexgain.server;

import com.elnezo.gain.server.GainObject;
import com.elnezo.hexgain.shared.GainHTGGameView;

public class GainHTGScenario extends GainObject {
    public static final int firstSlotNumber = 0;
    private static final long serialVersionUID = 1L;
    
    private GainHTGGameView state;
    
    public GainHTGScenario(String scenarioName){
	super(scenarioName);
    }

    public GainHTGGameView getState() {
        return state;
    }

    public void setState(GainHTGGameView state) {
        this.state = state;
    }


}
