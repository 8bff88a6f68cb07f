package com.elnezo.gbd.shared.logic;

import com.elnezo.gain.infra.GainSoundDescriptor;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.BasicLogic;
import com.elnezo.hexgain.shared.logic.ViewLogic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sound sensor. Hearing is decided through canHear; canSense is not usable here.
 */
public class GbdSoundViewLogic extends ViewLogic {

	private static final Logger logger = LoggerFactory.getLogger(GbdSoundViewLogic.class.getSimpleName());

	public /*package*/ GbdSoundViewLogic(BasicLogic logic) {
		super(logic,  SensorType.Sound);
	}

	/**
     * this is the heart of the hearing mechanic
	 * view q of 0 - can hear only above 3
	 * view q of 100 can hear all
	 */
	public /*package*/ static boolean canHear(FovCell quality, GainSoundDescriptor sound)
	{
	    //visq can be 0 till 100
        int minSoundToHear = 3 - quality.getViewQuality(); //todo move const to gbdgamestate. shared with fov wud move generic
        // This is the same threshold as smell: at quality 0 a sound needs intensity 4 or more.
        boolean canHear = sound.getSoundIntensity() > minSoundToHear;
        return canHear;
	}

	@Override
	protected FovCell overrideQualityWithWatcherInfo(int cell, Entity watcher, FovCell rawFovQuality) {
	    ILocation loc = PieceShared.getLocation(watcher);
        if(!(loc instanceof LocationOnBoard))
            logger.error("watcher should be on board in this flow");

        int from = ((LocationOnBoard)loc).getCell();
        if(!theState.hasCell(cell))
            throw new RuntimeException("illegal cell:" + cell);

        double rng = theState.getCellSpace().createDistanceProvider().getDistance(from, cell);
        //TODO move this call to distance provider generic
        @SuppressWarnings("UnnecessaryLocalVariable")
        int rngCell = (int)(rng / 100.0);
        GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(watcher);
        // Example: hearing 6 at distance 420 gives 6 - 4 = 2, so the sound must exceed 1. Far
        // cells can yield negative quality.
        int minIntensity = gup.getSenseOfHearing() - rngCell;
        return new FovCell(minIntensity);
    }

    @Override
    protected int getMaxTargetHeight() {
        return 0; //cant hear stuff in mid air
    }

    @Override
    public boolean canSense(LocationOnBoard watcherLoc, LocationOnBoard targetLoc,
                            FovCell fovCell, Entity watcher, Entity target) {
	    // This always throws, so any path that calls canSense for sound fails at runtime.
	    throw new RuntimeException("should never be called - this is called from ViewGraph and sound is a MergedFovTracker");
	}

    @Override
    public double getMaxViewRange() {
        return 1000.0;
    }

}
