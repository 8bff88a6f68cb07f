/*
 * Keeps the viewer's sprites, field of view and effects in step with the model's recorded history
 * at a requested game time. sync either continues from the last time shown or rebuilds the scene
 * from the nearest earlier full view, and then replays timed changes up to the new time.
 * curKeyFrameTime, lastChange and curTime carry state between calls, and lastChange lets
 * overlapping replays skip changes already applied.
 */
package com.elnezo.hexgain.client.viewer.history;

import com.elnezo.gain.client.GainSprite;
import com.elnezo.gain.client.GainSpriteContext;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.changes.CellChange;
import com.elnezo.hexgain.shared.changes.FovChange;
import com.elnezo.hexgain.shared.changes.PieceSpotChange;
import com.elnezo.hexgain.shared.changes.PieceVisualChange;
import com.elnezo.hexgain.shared.changes.SoundChange;
import com.elnezo.hexgain.shared.changes.SystemChange;
import com.elnezo.hexgain.shared.changes.TimedChange;
import com.elnezo.hexgain.shared.entities.EntityFilter;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.MergedFOV;
import com.elnezo.hexgain.shared.fov.SensorType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class handles synching the viewer to the model history
 */
public class ModelSync {
private static Logger staticLogger = LoggerFactory.getLogger(ModelSync.class.getSimpleName());
private Logger loggerInstance = null;

/**
 * A per-player logger is created and cached only once the model knows the player name. Until then,
 * the shared static logger is used.
 */
private Logger getLogger() {
	if (loggerInstance != null) {
		return loggerInstance;
	} else if (this.model == null || this.model.getMyPlayerName() == null) {
		return staticLogger;
	} else {
		loggerInstance = LoggerFactory.getLogger(ModelSync.class.getSimpleName() + "_" + model.getMyPlayerName());
		return loggerInstance;
	}
}

private final Model model;
private final Viewer viewer;
private final GainSpriteContext context;

/**
 * Null forces a reset on the next sync, because equals(null) is false.
 */
Integer curKeyFrameTime = null;
TimedChange lastChange = null;
/**
 * It starts at MIN_VALUE so the first sync never counts as moving back.
 */
int curTime = Integer.MIN_VALUE;


public ModelSync(Model model, Viewer viewer, GainSpriteContext context) {
	this.model = model;
	this.viewer = viewer;
	this.context = context;
}

/**
 * Example: with curTime 40 and key frame 30, sync(45) with key frame 30 and no updates replays
 * from 40 to 45. sync(35) moves back, so it resets to 30 and replays from 30 to 35.
 */
public void sync(int newTime) {
	Integer newKeyFrame = model.getPrevFullViewTime(newTime);
	if (newKeyFrame == null) {
		getLogger().error("no key frame for " + newTime);
		return;
	}
	boolean keyFrameChanged = !newKeyFrame.equals(curKeyFrameTime);
	boolean timeMovedBack = newTime < curTime;

	boolean hasUpdates = model.hasUpdates(lastChange, curKeyFrameTime);
	if (hasUpdates) {
		getLogger().trace("more updates arrived on previously replayed time, reseting. lastChange:" + lastChange + " curKeyFrameTime:" + curKeyFrameTime);
	}
	// Any of these invalidates what is on screen, because incremental replay can only move forward
	// from the current state.
	boolean requiresReset = hasUpdates || timeMovedBack || keyFrameChanged;
	int from = curTime;
	try {
		if (requiresReset) {
			getLogger().trace("reset key frame:" + newKeyFrame + " timeMovedBack:" + timeMovedBack + " prevKeyFrame:" + curKeyFrameTime);
			resetToKeyFrame(newKeyFrame);
			viewer.onKeyFrame(newKeyFrame);
			curKeyFrameTime = newKeyFrame;
			// Replay restarts at the key frame, since the reset restored the state of that time.
			from = newKeyFrame;
			lastChange = null;//new key frame cancel all previous changes
		}
		replayChanges(from, newTime);
	} finally {
		// curTime advances even if the reset or replay throws, so the next call measures movement
		// from this time.
		curTime = newTime;
	}
}

private void replayChanges(int from, int to) {
	// The lock is held only while the range is fetched. Applying changes to the viewer happens
	// outside it.
	model.lockHistory();
	int changeCount = 0;
	SortedMap<Integer, Collection<TimedChange>> forwardPlay = model.getHistoryFromTo(from, to);
	model.unlockHistory();
	StringBuilder changeLog = new StringBuilder();
	for (Map.Entry<Integer, Collection<TimedChange>> concurrentChangeBatch : forwardPlay.entrySet()) {
		Collection<TimedChange> changesAtThisTime = concurrentChangeBatch.getValue();
		for (TimedChange change : changesAtThisTime) {
			// lastChange is set before handling, so a change that fails is not retried on later
			// syncs.
			if (lastChange == null || change.compareTo(lastChange) > 0) {//skip changes that were already replayed
				changeCount++;
				lastChange = change;
				changeLog.append(change + ";");
				try {
					if (change instanceof PieceSpotChange psc) {
						handleSpotChange(psc);
					} else if (change instanceof PieceVisualChange pvc) {
						viewer.updateActor(pvc.getPieceID(), pvc.getVisualViewChange().getDelta());
					} else if (change instanceof CellChange cc) {
						getLogger().info("cell change " + cc + " skipped");
					} else if (change instanceof FovChange) {
						if (((FovChange) change).getSensor() == SensorType.Vision) {//process only vision here
							FovChange fc = (FovChange) change;
							Fov mergedDelta = fc.getDelta();
							for (Integer hex : mergedDelta.keySet()) {
								viewer.setSingleFovHex(hex, mergedDelta.get(hex));
							}
							getLogger().debug("vfc:" + fc);
						}
					} else if (change instanceof SoundChange) {
						viewer.playSound((SoundChange) change, null);
					} else if (change instanceof SystemChange) {
						viewer.onSystemChange((SystemChange) change);
					} else {
						getLogger().warn("unknown change:" + change);
					}
				} catch (RuntimeException e) {
					getLogger().error("failed to replay change: " + change, e);
					viewer.onError("Replay error @ T:" + change.getTime() + " (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
				}
			}
		}
	}
	if (changeCount != 0) {
		getLogger().debug(String.format("replay %d -> %d, changes(#%d): %s", from, to, changeCount, changeLog.toString()));
	}
}

/**
 * Show and hide are skipped when the sprite already is in the requested state, so a change
 * replayed twice does no harm.
 */
private void handleSpotChange(PieceSpotChange psc) {
	GainSprite current = context.getSpriteById(psc.getPieceID());
	if (psc.isShow()) {
		if (current != null) {
			getLogger().debug("sprite " + psc.getPieceID() + " already exists, skipping add");
		} else {
			// The clone, not the stored delta, is passed to both addActor and updateActor.
			Entity deltaClone = (Entity) psc.getInitialViewChange().getDelta().clone();
			viewer.addActor(deltaClone);
			viewer.updateActor(psc.getPieceID(), deltaClone);
		}
	} else {
		if (current == null) {
			getLogger().debug("sprite " + psc.getPieceID() + " already removed, skipping remove");
		} else {
			viewer.removeActor(psc.getPieceID());
		}
	}
}

/**
 * Rebuilds the scene from the full view at the given time. Physical entities missing from the
 * context are added, sprites absent from the view are removed, and every view entity is then
 * updated. If no view exists, the scene is left unchanged.
 */
private void resetToKeyFrame(int fullViewTime) {
	GainHTGGameView view = model.getFullView(fullViewTime);
	if (view == null) {
		getLogger().error("no full view in time:" + fullViewTime);
		return;
	}
	// Client-side entities are taken out of the removal set, so a reset never removes them.
	Set<Integer> toRemove = context.getAllSpriteIds();
	toRemove.removeAll(model.getClientSideEntities());
	int updated = 0;
	int added = 0;
	List<Entity> needResync = view.getEntities(EntityFilter.physicalOnly);
	// Entities are keyed by id, so a repeated id keeps the last clone.
	Map<Integer, Entity> clonesById = new HashMap<>();
	for (Entity e : needResync) {
		int id = EntityShared.getId(e);
		clonesById.put(id, e.getClone());
	}
	for (Map.Entry<Integer, Entity> e : clonesById.entrySet()) {
		toRemove.remove(e.getKey());
		GainSprite current = context.getSpriteById(e.getKey());
		if (current != null) {
			updated++;
		} else {
			added++;
			viewer.addActor(e.getValue());
		}
	}
	for (Integer id : toRemove) {
		viewer.removeActor(id);
	}
	// Updates run after all adds and removes, so each sprite already exists when its state is
	// applied.
	for (Map.Entry<Integer, Entity> e : clonesById.entrySet()) {
		viewer.updateActor(e.getKey(), e.getValue());
	}
	MergedFOV cachedMergedFov = model.getMyFov(fullViewTime, SensorType.Vision);
	if (cachedMergedFov == null) {
		getLogger().debug("no cached merged fov. treating as empty");
	} else {
		getLogger().debug("cached merged fov for " + fullViewTime +" : " + cachedMergedFov.getFov().toShortDetailedString());
	}
	// Every cell is overwritten. Without a cached vision FOV, each cell becomes FOV_GONE.
	for (int cell = 0; cell < view.getCellSpace().size(); cell++) {
		FovCell fhi = cachedMergedFov == null ? FovCell.FOV_GONE : cachedMergedFov.getFov().get(cell);
		viewer.setSingleFovHex(cell, fhi);
	}
	getLogger().debug(String.format("context reset. time:%d added:%d removed:%d updated:%d", fullViewTime, added, toRemove.size(), updated));
}

/**
 * This makes the next sync reset to its key frame even when time and key frame are unchanged.
 */
public void forceNewKeyFrame() {
	curKeyFrameTime = null;
}

}
