/*
 * Runs ViewLogic with the Light sensor type, where a piece's light-source level sets how far its
 * light reaches. Every reached cell gets the best FovCell quality, and target height is unlimited.
 * The watcher-and-target sensing query and the maximum view range both throw, since neither
 * applies to light.
 */
package com.elnezo.hexgain.shared.logic;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LightViewLogic extends ViewLogic {

	private static final Logger logger = LoggerFactory.getLogger(LightViewLogic.class.getSimpleName());
	public LightViewLogic(BasicLogic logic) {
		super(logic, SensorType.Light);
	}

	@Override
	public boolean isBlind(Entity piece) {
		Integer lightLevel = PiecePhysical.getLightSourceLevel(piece);
		return lightLevel==null ||!PieceShared.isOnboard(piece);
	}

	@Override
	public Double getEffectiveViewRange(Entity source) {
		// Range is the light level times the distance between adjacent cells. For example, level 3
		// with an inter-cell distance of 10.0 gives 30.0. A missing level logs an error and
		// returns PIECE_BLIND.
		Integer lightLevel = PiecePhysical.getLightSourceLevel(source);
		if (lightLevel==null) {
			logger.error("should not reach here for non light-source entity:"+source);
			return PieceShared.PIECE_BLIND;
		}
		double lightRange = lightLevel * theState.getCellSpace().getInterCellDistance();
		return lightRange;
	}

	@Override
	protected int getMaxTargetHeight(){
		return Integer.MAX_VALUE;
	}


	@Override
	public boolean canSense(LocationOnBoard watcherLoc, LocationOnBoard targetLoc, FovCell cell, Entity watcher, Entity target) {
			throw new RuntimeException("has no meaning for light");
	}

	@Override
	public double getMaxViewRange() {
		throw new RuntimeException("has no meaning for light");
	}


	@Override
	protected FovCell overrideQualityWithWatcherInfo(int cell, Entity watcher, FovCell rawFovQuality){
		return FovCell.BestFovCell;
	}

}
