/*
 * Picks the game time to show on each frame and brings the model view to that time. On every
 * render the time comes from the active animation renderer or from a one-shot user-defined time.
 * If that time differs from the context's current time, or the animation has just taken its first
 * step, the context sets the time and asks the ModelSync to sync to it. Setting an animation
 * renderer clears the user-defined time, and setting a user-defined time drops the animation.
 * Location queries are forwarded to the viewer given at construction. Call setModelSync before
 * anything is synced and before requestSync.
 */
package com.elnezo.hexgain.client.viewer;

import com.badlogic.gdx.Gdx;
import com.elnezo.gain.client.GainSprite;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gain.client.gdx.GainContextLayered;
import com.elnezo.gain.client.gdx.GainGdxGuiListener;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.client.model.VisualLocationProvider;
import com.elnezo.hexgain.client.viewer.history.IAnimationRenderer;
import com.elnezo.hexgain.client.viewer.history.ModelSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewerContext extends GainContextLayered implements VisualLocationProvider {

	private static Logger logger = LoggerFactory.getLogger(ViewerContext.class.getSimpleName());

	private final VisualLocationProvider locationProvider;

	/**
	 * Any pending user-defined time is dropped, so the animation drives time from the next frame
	 * on.
	 */
	public void setAnimationRenderer(IAnimationRenderer animationRenderer) {
		logger.info("animationRenderer:" + animationRenderer);
		this.animationRenderer = animationRenderer;
		this.userDefinedTime = null;
	}
	public boolean hasActiveAnimation() {
		return animationRenderer != null;
	}
	/**
	 * Any running animation is cancelled, and the value is used once, on the next render.
	 */
	public void setUserDefinedTime(Integer userDefinedTime) {
		logger.info("userDefinedTime:" + userDefinedTime);
		this.animationRenderer = null;
		this.userDefinedTime = userDefinedTime;
	}

	public void setModelSync(Model model, Viewer viewer) {
		this.modelSync = new ModelSync(model, viewer, this);
		logger.info("model sync set");
	}

	private IAnimationRenderer animationRenderer;
	private Integer userDefinedTime;

	private ModelSync modelSync;

	public ViewerContext(Viewer viewer, String name, GainGdxGuiListener gainApp) {
		super(
			name, gainApp, viewer,
			viewer.getNumHudLayers(), 
			viewer.getInitialNumMapLayers(),
			viewer.getMaxMapLayer(),
			true);
		this.locationProvider = viewer;
	}

	/**
	 * Returns null and logs an error both when no sprite has this id and when the sprite is not a
	 * GainActor.
	 */
	public GainActor getActor(int id) {
		GainSprite ss = this.getSpriteById(id);
		if (ss == null) {
			logger.error("cant find sprite for:" + id);
		} else {
			if (ss instanceof GainActor) {
				return (GainActor)(ss);
			} else {
				logger.error("sprite is non-GainActor:" + ss + " id:" + id);
			}
		}
		return null;
	}

	@Override
	public void render() {
		float deltaRealTimeSec = Gdx.graphics.getDeltaTime();
		Integer newGameTime = null;
		contextListener.beforeRender(deltaRealTimeSec);
		String sync = "";
		boolean forceSync = false;;
		if (modelSync == null) {
			sync = "<!NOSYNC!>";
		} else {
			if (animationRenderer != null) {
				// Read before step() so it tells whether this frame is the animation's first step.
				boolean firstStep = !animationRenderer.isStarted();
				newGameTime = animationRenderer.step(deltaRealTimeSec);
				// On the first frame, sync even if the returned time equals the current one; for
				// example, an animation starting at T:5 while the context is already at 5 still
				// syncs.
				forceSync =  firstStep && newGameTime != null ; 
				if (forceSync) {
					logger.info(" ---------------- start animation seq: " + newGameTime + "--------------------");
				}
				// The finished renderer is dropped, but the time it returned this frame is still
				// applied below.
				if (animationRenderer.isDone()) {
					this.animationRenderer = null;
					logger.info(" ---------------- end animation seq: " + newGameTime + "--------------------");
				} 
			} //animation active			
			// A user-defined time overrides whatever the animation returned this frame and cancels
			// the animation.
			if (userDefinedTime != null) {
				logger.info("user defined time:" + userDefinedTime);
				newGameTime = userDefinedTime;
				userDefinedTime = null;
				animationRenderer = null;
			}
			boolean canSync = newGameTime != null;
			if (canSync) {
				// Example: current time 10 and new time 10 without force skips the sync; new time
				// 11 syncs.
				boolean needSync = forceSync || (!newGameTime.equals(getTime()));
				if (needSync) {
					sync = "*";
					// The time is set before the sync, so the context keeps the new time even when
					// the sync throws.
					setTime(newGameTime);
					try {
						modelSync.sync(newGameTime);
					} catch (RuntimeException e) {
						logger.error("sync failed at game time " + newGameTime, e);
						this.animationRenderer = null;
						sync = "<!ERR!>";
						contextListener.onError("Sync error @ T:" + newGameTime + " (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
					}
				}
			} else {
				if (forceSync) {
					logger.error("force sync, but cant sync");
				}
			}
		}
		// The debug line marks the sync state: "*" for a synced frame, <!NOSYNC!> with no
		// ModelSync, <!ERR!> for a failed sync.
		String info = " T:" + getTime()
			+ " fps: " + Gdx.graphics.getFramesPerSecond()
			+ " slp:" + avgSleepMs()
			+ sync;
		contextListener.addDebugInfo("context", info);
		super.render();
		contextListener.afterRender(deltaRealTimeSec);
	}

	/**
	 * Uses modelSync unconditionally, so setModelSync must have been called first.
	 */
	public void requestSync() { 
		if (getTime() != null) {
			// re-sync the model at the current time on the next render
			setUserDefinedTime(getTime()); 
		}
		presentationTime = null; 
		modelSync.forceNewKeyFrame(); 
	}

	@Override
	public LocationExplicit abstractToExplicitVisualLocation(ILocation l) {
		return locationProvider.abstractToExplicitVisualLocation(l);
	}
	@Override
	public LocationAttached namedAttachmentToExplicit(LocationAttached l) {
		return locationProvider.namedAttachmentToExplicit(l);
	}
}
