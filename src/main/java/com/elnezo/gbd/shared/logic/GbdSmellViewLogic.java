package com.elnezo.gbd.shared.logic;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.ViewLogic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Smell sensor. It senses ground level only, and the quality passed to canSmell is the watcher's
 * sense of smell minus the distance in whole hundreds.
 */
public class GbdSmellViewLogic extends ViewLogic {

	private static final Logger logger = LoggerFactory.getLogger(GbdSmellViewLogic.class.getSimpleName());

	public /*package*/ GbdSmellViewLogic(GbdGameLogic gbdGameLogic) {
		super(gbdGameLogic,  SensorType.Smell);
	}

	/**
     * this is the heart of the smell mechanic
	 * view q of 0 - can smell only above 3
	 * view q of 100 can smell all
	 */
	public /*package*/ static boolean canSmell(FovCell quality, int smellIntensity)
	{
	    //visq can be 0 till 100
        int minToSmell = 3 - quality.getViewQuality();
        // The test is strict. At quality 0 the intensity must be 4 or more; at quality 3 anything
        // above 0 passes. Negative quality raises the bar further.
        boolean canHear = smellIntensity > minToSmell;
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
        //TODO make this call to distance provider generic
        @SuppressWarnings("UnnecessaryLocalVariable")
        int rngCell = (int)(rng / 100.0);
        GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(watcher);
        // Example: sense of smell 5 at distance 350 gives 5 - 3 = 2, so intensity must exceed 1.
        // This can go negative: sense 2 at 800 gives -6, needing intensity above 9.
        int minIntensity = gup.getSenseOfSmell() - rngCell;
        return new FovCell(minIntensity);
    }

    @Override
    protected int getMaxTargetHeight() {
        return 0; //cant smell stuff in mid air
    }

    @Override
    public boolean canSense(LocationOnBoard watcherLoc, LocationOnBoard targetLoc,
                            FovCell fovCell, Entity watcher, Entity target) {

	    if(!PiecePhysical.isSmell(target)) {
            logger.error("non smell should not reach here:" + target);
	        return false;
        }
        // Traces pass only when both locations are equal. Other smell sources go straight to the
        // intensity check.
        if (PieceGbdShared.getGbdEntityType(target) == PieceGbdShared.GbdEntityType.SMELL_TRACE) {
            //can smell traces only when in same cell!
            if (!watcherLoc.equals(targetLoc))
                return false;
        }
	    //todo check if watcher can understand the direction of smell trace (in theory?
        int smell = PiecePhysical.getSmellIntensity(target);
	    return canSmell(fovCell, smell);
	}

    @Override
    public double getMaxViewRange() {
        // Smell reaches less far than sound or vision, which both use 1000.
        return 800.0;
    }

}
