/*
 * A fade-out move event that passes every constructor argument unchanged to EventMoveFadeOut and
 * adds no behaviour of its own beyond being a separate type.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.events.EventMoveFadeOut;
import com.elnezo.hexgain.shared.steps.StepMove;

public class EventSmellTraceFadeOut extends EventMoveFadeOut {

	public EventSmellTraceFadeOut(int _time, GainHTGWeGoGame _game,
			StepMove _step, int _piece, ILocation _destination,
			int spriteWaitCycles) {
		super(_time, _game, _step, _piece, _destination, spriteWaitCycles);
	}

}
