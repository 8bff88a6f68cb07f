/*
 * Computes per-piece fields of view for one sensor type and decides whether one entity can sense
 * another. The constructor picks a vision calculator from the sensor type and the board's cell
 * space. reCalcFOV builds a fresh Fov through calcPieceFov, calcOnBoardFov and addSingleFovCell,
 * turns the piece's old Fov into a delta against it, and stores the new one on the piece. canSense
 * filters by sensor kind, follows contained targets up to their parent, and checks the watcher's
 * stored Fov before handing off to the subclass's final rule. Subclasses supply the per-cell
 * quality override and the maximum target height.
 */
package com.elnezo.hexgain.shared.logic;

import com.elnezo.gain.infra.GainTweaks;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.utils.Cloner;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.location.LocationUtils;
import com.elnezo.hexgain.shared.space.algo.RangeOnlyVisionCalculator;
import com.elnezo.hexgain.shared.space.algo.VisionCalculator;
import com.elnezo.hexgain.shared.space.grid.GridCellSpace;
import com.elnezo.hexgain.shared.space.grid.GridVisionCalculatorSquid;
import com.elnezo.hexgain.shared.space.hex.HexCellSpace;
import com.elnezo.hexgain.shared.space.hex.HexVisionCalculator;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ViewLogic implements IViewLogic {
	private static final Logger logger = LoggerFactory
			.getLogger(ViewLogic.class.getSimpleName());
	/**
	 * Stays null when the state has no cells or the cell space is neither hex nor grid.
	 */
	private final VisionCalculator visionCalculator;
	protected final GainHTGGameView theState;
	protected final BasicLogic logic;
	protected final SensorType sensorType;

	public ViewLogic(BasicLogic logic, SensorType sensorType) {
		this.logic = logic;
		this.sensorType = sensorType;
		this.theState = logic.getTheState();
		// Start at opposite extremes so the first seen cell sets both bounds; if every cell is
		// unseen they stay inverted.
		int maxh = Integer.MIN_VALUE;
		int minh = Integer.MAX_VALUE;
		if (theState.getCells() != null) {
			for (Entity cell : theState.getCells())
				if (cell != GainHTGGameView.CELL_UNSEEN) {
					int hexHeight = CellShared.getGroundHeight(cell);
					if (hexHeight < minh)
						minh = hexHeight;
					if (hexHeight > maxh)
						maxh = hexHeight;
				}
			// Sound and smell ignore terrain, so they get a range-only calculator whatever the
			// cell space.
			if (sensorType == SensorType.Sound || sensorType == SensorType.Smell) {
				visionCalculator = new RangeOnlyVisionCalculator(
						theState.getCellSpace());
			} else {
				if (theState.getCellSpace() instanceof HexCellSpace) {
					HexCellSpace hcs = (HexCellSpace) theState.getCellSpace();
					visionCalculator = new HexVisionCalculator(maxh, minh, hcs,
							logic);
				} else if (theState.getCellSpace() instanceof GridCellSpace) {
					GridCellSpace gcs = (GridCellSpace) theState.getCellSpace();
					visionCalculator = new GridVisionCalculatorSquid(gcs, logic);
				} else {
					logger.error("your board has no vision/distance calculators ");
					visionCalculator = null;
				}
			}
		} else {
			visionCalculator = null;
			logger.warn("no cell descriptors in state provided to logic. vision calculator not created");
		}
	}

	/**
	 * Returns a deep copy of the old Fov only when runtime debugging is on, and null otherwise or
	 * if serialization fails; the copy is needed because the delta step overwrites the old Fov.
	 */
	private Fov debugCloneOldFov(Fov oldfov) {
		Fov debugOldCopy = null;
		if (GainTweaks.getDebugRt()) {
			try {
				debugOldCopy = Cloner.deepCloneFastSerialization(oldfov);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return debugOldCopy;
	}

	@Override
	public Fov reCalcFOV(Entity piece) {
		boolean blind = isBlind(piece);
		if (blind && !PieceShared.hasFov(piece, sensorType))
			return null;
		Fov oldfov = PieceShared.getFov(piece, sensorType);
		Fov debugOldCopy = debugCloneOldFov(oldfov);
		Fov newfov = calcPieceFov(piece, blind);
		oldfov.createDeltaWith(newfov);
		debugPrintFovInfo(oldfov, debugOldCopy, newfov);
		PieceShared.setFov(piece, sensorType, newfov);
		return oldfov;
	}

	@Override
	public boolean isBlind(Entity piece) {
		return PieceShared.isBlind(piece,sensorType);
	}

	/**
	 * Checks the delta: each entry marked FOV_GONE must be absent from the new Fov, and each other
	 * entry must be present.
	 */
	private void debugPrintFovInfo(Fov oldfov, Fov debugOldCopy, Fov newfov) {
		if (GainTweaks.getDebugRt()) {
			for (Integer hex : oldfov.keySet()) {
				boolean gone = oldfov.get(hex).equals(FovCell.FOV_GONE);
				if (gone && newfov.containsKey(hex))
					logger.error("hex:" + hex
							+ " marked newly gone but still in fov. old:"
							+ debugOldCopy + " new:" + newfov + " delta:"
							+ oldfov);
				else if (!gone && !newfov.containsKey(hex))
					logger.error("hex:" + hex
							+ " marked newly shown but not in fov. old:"
							+ debugOldCopy + " new:" + newfov + " delta:"
							+ oldfov);
			}
		}
	}

	@Override
	public Double getEffectiveViewRange(Entity piece) {
		Double pieceMaxRange = PieceShared.getMaxViewRange(piece,sensorType);
		if (pieceMaxRange == null) {
			logger.error("should not reach here w/o valid piece range");
			return PieceShared.PIECE_BLIND;
		}
		double scenarioMaxRange = getMaxViewRange();
		double range = Math.min(pieceMaxRange, scenarioMaxRange);
		return range;
	}

	/**
	 * A magic Fov replaces the board calculation. The board pass is also skipped when the piece is
	 * blind, lacks a height or location, or is not on the board, so the result may be empty.
	 */
	protected Fov calcPieceFov(Entity piece, boolean blind) {
		boolean skipOnBoardCalc = blind;
		Fov newfov = new Fov();
		if (PieceShared.hasMagicFov(piece,sensorType)) {
			newfov.addAll(PieceShared.getMagicFov(piece,sensorType));
			skipOnBoardCalc = true;
		}
		Double viewRange = getEffectiveViewRange(piece);
		ILocation loc = PiecePhysical.getLocation(piece);
		Double height = PiecePhysical.getHeight(piece);
		if (skipOnBoardCalc == false && (height == null || loc == null)) {
			logger.warn("no height or location for non-magical FOV - considering blind. piece: " + piece);
			skipOnBoardCalc = true;
		}
		// for now checking only on board is taken into account for fov
		if ((loc instanceof LocationOnBoard) == false)
			skipOnBoardCalc = true;

		if (skipOnBoardCalc == false)
			calcOnBoardFov(piece, viewRange, (LocationOnBoard)loc, height, newfov);
		
		return newfov;
	}

	/**
	 * Passes the piece's cell, range, eye height and the subclass's maximum target height to the
	 * calculator. Each raw cell then goes through addSingleFovCell so the override applies.
	 */
	protected void calcOnBoardFov(Entity piece, Double range,
			LocationOnBoard loc, Double height, Fov newfov) {
		int cell = loc.getCell();
		Map<Integer, FovCell> rawFov = visionCalculator.calcVisZoneEx(cell,range,height,getMaxTargetHeight());
		for (Map.Entry<Integer, FovCell> e : rawFov.entrySet())
			addSingleFovCell(piece, newfov, e.getKey(), e.getValue());
	}

	@Override
	public void addSingleFovCell(Entity piece, Fov newfov, int cell,
			FovCell rawFovQuality) {
		// The override may downgrade a cell to FOV_GONE, which leaves it out of the Fov; a null
		// result is rejected.
		FovCell viewQuality = overrideQualityWithWatcherInfo(cell, piece,rawFovQuality);
		if (viewQuality == null)
			throw new RuntimeException(
					"should not happen, currently implementation of logic override is mandatory");
		if (viewQuality.equals(FovCell.FOV_GONE) == false)
			newfov.put(cell, viewQuality);
	}

	
	/**
	 * Must return a non-null quality; FOV_GONE removes the cell.
	 */
	protected abstract FovCell overrideQualityWithWatcherInfo(int cell,
			Entity piece, FovCell rawFovQuality);

	protected abstract int getMaxTargetHeight();

	/**
	 * Final rule, reached only after the target's cell was found in the watcher's Fov.
	 */
	public abstract boolean canSense(LocationOnBoard watcherLoc,
			LocationOnBoard targetLoc, FovCell targetCell, Entity watcher,
			Entity target);

	@Override
	public boolean canSense(Entity watcher, Entity target) {
		// Smell and sound sensors detect only targets of their kind; vision skips smell and sound
		// targets; light never detects anything.
		switch (sensorType) {
		case Smell:
			if( PiecePhysical.isSmell(target) == false)
				return false;
			break;
		case Sound:
			if( PiecePhysical.isSound(target) == false)
				return false;
			break;
		case Vision:
			if (PiecePhysical.isSmell(target) || PiecePhysical.isSound(target))
				return false;
			break;
		case Light:
			return false;
		default:
			throw new RuntimeException("unknown sensor type");
		}

		// Same ID means the watcher is sensing itself, which succeeds before any location check.
		if (EntityShared.getId(watcher) == EntityShared.getId(target)) {
			if (watcher != target)
				logger.error("identical IDs but different instances : "
						+ watcher + "," + target);
			return true;
		}
		ILocation watcherLoc = PiecePhysical.getLocation(watcher);
		boolean watcherOnBoard = watcherLoc instanceof LocationOnBoard;
		if (watcherOnBoard == false)
			return false;
		ILocation targetLoc = PiecePhysical.getLocation(target);
		// A contained target is sensed exactly when its parent is, recursively.
		Integer parent = LocationUtils.getParent(targetLoc);
		if (parent != null)
			return canSense(watcher, theState.getPiece(parent));
		boolean targetOnBoard = targetLoc instanceof LocationOnBoard;
		if (targetOnBoard == false)
			return false;
		LocationOnBoard targetLocOnBoard = (LocationOnBoard) targetLoc;
		// Reads the stored Fov, so the answer reflects the last reCalcFOV rather than current
		// positions.
		Fov watcherFov = PieceShared.getFov(watcher, sensorType);
		FovCell targetCell = watcherFov.get(targetLocOnBoard.getCell());
		if (targetCell == null)
			return false;
		return canSense((LocationOnBoard)watcherLoc, targetLocOnBoard, targetCell, watcher, target);
	}

}
