/*
 * Vision sensing decides how well each cell is seen and whether a watcher sees a given target.
 * overrideQualityWithWatcherInfo turns a cell's light level into a fixed quality: 100 when lit,
 * and 75 or 25 when dark, depending on isDarkCellInRange. canSense applies the same light test to
 * the target's cell, then requires that cell to be in the watcher's vision fov, then hides
 * concealed pieces owned by another player. isDarkCellInRange first accepts any cell in the
 * watcher's magic fov, and otherwise compares board distance with senseOfVision times 100. Cells
 * are read from theState by index in each path.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.aspects.CellGbdShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.fov.VisFovCell;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.BasicLogic;
import com.elnezo.hexgain.shared.logic.ViewLogic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GbdVisionViewLogic extends ViewLogic {

	/**
	 * Shared fixed quality levels: the override returns these instances as they are and builds no
	 * new FovCell per call.
	 */
	private static final FovCell DARK_IN_RANGE_VIEW_QUALITY = new FovCell(75);
	private static final FovCell DARK_OUT_OF_RANGE_VIEW_QUALITY = new FovCell(25);
	private static final FovCell LIGHT_VIEW_QUALITY           = new FovCell(100);
	private static final FovCell UNSEEN_VIEW_QUALITY          = new FovCell(0);

	private static final Logger logger = LoggerFactory.getLogger(GbdVisionViewLogic.class.getSimpleName());

	public /*package*/ GbdVisionViewLogic(BasicLogic logic) {
		super(logic,  SensorType.Vision);
	}

	@Override
    protected FovCell overrideQualityWithWatcherInfo(int cell, Entity watcher, FovCell rawFovQuality) {
	    // A raw quality with a positive minimum height ends the calculation with FOV_GONE before
	    // the light level is looked up.
	    if(rawFovQuality instanceof VisFovCell && ((VisFovCell)rawFovQuality).getMinHeight() > 0)
        {
            logger.warn("legacy support for hex fov calc. for UT only");
            return FovCell.FOV_GONE;
        }
        // The cell index goes straight into the cells array, so an index outside the board throws
        // ArrayIndexOutOfBoundsException.
        Entity ce = theState.getCells()[cell];
        CellShared.LightLevel ll = CellGbdShared.getLight(ce);
        switch (ll)
        {
            case DARK:
                // For example, a dark cell within the watcher's range gives 75, a dark cell beyond
                // it gives 25, and any lit cell gives 100.
                if(isDarkCellInRange(watcher, cell))
                    return DARK_IN_RANGE_VIEW_QUALITY;
                else
                    return DARK_OUT_OF_RANGE_VIEW_QUALITY;
            case LIGHT :
                return LIGHT_VIEW_QUALITY;
            // Any other light level is logged and treated as quality 0.
            default:
                logger.error("unknown light level for cell:" + cell + " ent:" + ce);
                return UNSEEN_VIEW_QUALITY;
        }
    }

	@Override
	public double getMaxViewRange() {
		return 1000.0;
	}

	@Override
	public Double getEffectiveViewRange(Entity piece) {
        // Only goblins get a range, the full 1000; every other piece gets PIECE_BLIND.
        if(PieceGbdShared.isGoblin(piece))
            return getMaxViewRange();
        return PieceShared.PIECE_BLIND;
    }

	@Override
    public int getMaxTargetHeight() {
		return 10;
    }

    @Override
	public boolean canSense(LocationOnBoard watcherLoc, LocationOnBoard targetLoc,FovCell fovCell, Entity watcher, Entity target){
        //check if cell is bright or dark
        int targetCell = targetLoc.getCell();
        Entity targetHex = theState.getCells()[targetCell];
        CellShared.LightLevel light = CellGbdShared.getLight(targetHex);
        boolean canSee;
        // A dark target cell must pass the range test; every other light level counts as visible
        // at this step.
        if(light == CellShared.LightLevel.DARK)
            canSee = isDarkCellInRange(watcher, targetCell);
        else
            canSee = true;

        // Line of sight here means the target cell is a key in the watcher's vision fov map.
        boolean hasLos = PieceShared.getFov(watcher, SensorType.Vision).containsKey(targetCell);
        if(hasLos && canSee)
        {
            //case when there is los and you cant see a very specific obj
            if(target != null && PieceGbdShared.isConcealed(target))
            {
                //enemy or neutral NPC
                String watcherOwner = PieceShared.getPlayerName(watcher);
                String targetOwner = PieceShared.getPlayerName(target);
                // A null watcher owner makes isEnemy false, so the concealed target stays visible;
                // if the watcher owner is set and the target owner is null, the target is hidden.
                boolean isEnemy = (watcherOwner != null && !watcherOwner.equals(targetOwner));
                if(isEnemy)
                    return false;

            }
            return true;
        }
        else
            return false;

    }

    /**
     * calculate distance and call distance provider - with ents on board assumption
     * @return true if in range
     */
    private boolean isDarkCellInRange(Entity watcher, int targetLoc) {
	    //check magic fov. if targetLoc is in light fov of watc return true
        if(PieceShared.hasMagicFov(watcher,sensorType ))
        {
            // A target cell inside the magic fov is in range at once, whatever the distance.
            if(PieceShared.getMagicFov(watcher, sensorType).containsKey(targetLoc))
                return true;
        }
	    //else, check SenseOfVision - if not enough return false
        GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(watcher);
        int watcherLoc = getCellFromEntityAssumedOnBoard(watcher);
        // A watcher with no location, or one off the board, gets -1 here, so the dark cell counts
        // as out of range.
        if(watcherLoc == -1)
            return false;
        // For example, senseOfVision 3 gives a range of 300: a distance of exactly 300 is in range
        // and 301 is not.
        double maxRange = gup.getSenseOfVision() * 100.0;
        double dist = logic.getDistanceProvider().getDistance(watcherLoc, targetLoc);
        boolean canSee = dist <= maxRange;
        return canSee;
    }
	/**
	 * Returns the board cell, or -1; the error is logged only when the location is null, not when
	 * the entity is merely off the board.
	 */
	private int getCellFromEntityAssumedOnBoard(Entity e)
    {
        ILocation loc = PiecePhysical.getLocation(e);
        if(loc == null)
        {
            logger.error("entity has no location:" + e);
            return -1;
        }
        if(!(loc instanceof LocationOnBoard))
            return -1;
        return ((LocationOnBoard)loc).getCell();
    }

}
