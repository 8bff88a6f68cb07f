/*
 * Base context that owns one scene2d stage and drives it from render at a paced frame rate. Each
 * frame sleeps off whatever remains of the target frame time, then acts the stage with that fixed
 * time and draws it. activate and deactivate hook the stage into the application's input
 * multiplexer, set the active flag the application checks before rendering, and request or release
 * this context's orientation. The first render after each activation calls the listener's
 * onActivate, and resize rebuilds the viewport for the new window size.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.elnezo.gain.client.GainContext;
import com.elnezo.gain.client.ScreenOrientation;
import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.GainTweaks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GdxContext implements GainContext {
	private static Logger logger = LoggerFactory.getLogger(GdxContext.class.getSimpleName());
	
	protected final GainStage stage;
	protected final GainGdxGuiListener gainApp;
	protected final IGdxContextListener contextListener;
	/**
	 * Set by the first render after activation and cleared by deactivate, so onActivate fires once
	 * per activation.
	 */
	transient boolean activationSignaledFromRender;
	protected boolean active = false;
	private final String name;
	protected Integer presentationTime = null;
	
	
	private ScreenOrientation orientation = ScreenOrientation.ANY;
	
	// stats
	private float totalSleepSec = 0;
	private long cycles = 0;
	private long lateCycles = 0;
	
	/**
	 * The target frame time is re-read from GainTweaks only on cycles 0, 1000, 2000 and so on.
	 */
	private long tweakCheckFreq = 1000;
	protected int avgSleepMs() {
		return (int) (totalSleepSec*1000/cycles);
	}
	
	public GdxContext(String name, GainGdxGuiListener gainApp, IGdxContextListener contextListener, boolean screenViewport) {
		super();
		this.gainApp = gainApp;
		this.contextListener = contextListener;
		this.name = name;
		this.screenViewport = screenViewport;
		Viewport vp = screenViewport ? new ScreenViewport(): new ScalingViewport(Scaling.stretch, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), new OrthographicCamera());
		this.stage = new GainStage(vp);		
	}
	
	float targetDeltaTime = 0;
	protected final boolean  screenViewport;

	@Override
	public void render() {
		if(activationSignaledFromRender ==false) {
			if(contextListener != null) {
				contextListener.onActivate();
			}
			activationSignaledFromRender = true;
		}
		if (cycles % tweakCheckFreq == 0 && GainTweaks.getTargetSecPerFrame() != targetDeltaTime)
		{
			targetDeltaTime = GainTweaks.getTargetSecPerFrame() ;
			logger.info("setting targetDeltaTime:" + targetDeltaTime);
		}
		cycles++;		
		// Example: a target of 0.020 s and a last frame of 0.012 s leave 0.008 s, so the thread
		// sleeps 8 ms. An overrun, or a remainder under 1 ms that truncates to 0, sleeps nothing
		// and counts as a late cycle.
		float toSleep = targetDeltaTime - Gdx.graphics.getDeltaTime();
		
		int toSleepMS = (int)  (toSleep*1000);
		if (toSleepMS > 0) {
			totalSleepSec += toSleep;
			try {
				Thread.sleep(toSleepMS);
			} catch (InterruptedException e) {
				logger.error("failure on render sleep");
			}
		}
		else {
			lateCycles ++;
		}
		// The stage advances by the target time, not the measured one, so each frame is the same
		// step.
		stage.act(targetDeltaTime);
		try {
			stage.draw();	
		} catch (RuntimeException e) {
			logger.error("failure on stage draw. calling end to ensure valid state (libgdx bug?)",e);
			// Ending the batch after a failed draw lets the next frame's begin succeed instead of
			// finding the batch still drawing.
			stage.getBatch().end();
		}		
	}
	
	public Stage getStage() {
		return stage;
	}
	
	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public ScreenOrientation getOrientation() {
		return orientation;
	}
	
	public void setOrientation(ScreenOrientation orientation) {
		if(orientation == null) {
			throw new IllegalArgumentException("orientation must not be null");
		}
		this.orientation = orientation;
		// While inactive the orientation is only stored; activate requests it.
		if(active) {
			gainApp.requestOrientation(this, orientation);
		}


	}

	@Override
	public void activate() {
		gainApp.registerInputHandler(stage);
		active = true;
		gainApp.requestOrientation(this, orientation);
	}

	@Override
	public void deactivate() {
		gainApp.unregisterInputHandler(stage);
		active = false;
		activationSignaledFromRender =false;
		gainApp.releaseOrientation(this);

	}
	
	@Override
	public String toString() {
		return "GdxContext [active=" + active + ", name=" + name + "]";
	}

	@Override
	public Integer getTime() {
		return presentationTime;
	}
	
	@Override
	public void setTime(int time) {
		this.presentationTime = time;
	}
	
	@Override
	public GainDimension getSize() {
		return new GainDimension(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	public OrthographicCamera getCamera() {
		if (getStage().getCamera() instanceof OrthographicCamera) {
			OrthographicCamera oc = ((OrthographicCamera) getStage().getCamera()); 
			return oc;
		}
		else {
			logger.error("cant integrate isometric tiled layer to non-ortho camera?");
			return null;
		}
	}

	@Override 
	public void resize(int width , int height) {
		if(width != Gdx.graphics.getWidth()) {
			logger.error("width neq screen");
		}
		if(height != Gdx.graphics.getHeight()) {
			logger.error("height neq screen");
		}
		
		logger.info("resize:" + width + "," + height );
		
		if(contextListener != null) {
			contextListener.onResize(width, height);
		}
		
		// The zoom is reset here on the old viewport's camera and again below on the new one's,
		// since getCamera reads whichever viewport the stage holds at the time.
		getCamera().zoom = 1.0f;
		getCamera().update();
		
		Viewport vp = screenViewport ? new ScreenViewport():new ScalingViewport(Scaling.stretch, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), new OrthographicCamera());
		
		
		stage.setViewport(vp);
		// true centres the camera on the new size.
		stage.getViewport().update(width, height, true);

		getCamera().zoom = 1.0f;
		getCamera().update();
		
	}

}
