package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;

// wrap to maintain the clients data flag in sync with the actors data flag
public class GainStage extends Stage {


	public GainStage(Viewport vp) {
		super(vp);
	}

	/**
	 * Calls the act method on each actor in the stage, resetting the change flag before
	 * and copying its value after.
	 */
	@Override
    public void act(float delta) {
		// Reset must come before super.act, so the copied flag reflects only this act pass.
		GainActorBase.unsetChangeFlag();
		super.act(delta);
		GainActor.copyChangeFlagValue();
	}


}
