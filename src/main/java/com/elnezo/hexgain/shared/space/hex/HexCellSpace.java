/*
 * Lays out the cells of a HexGraph in world coordinates, as taller-than-wide hexes when
 * orientationOnHead is set, and maps world points back to cells. The constructors derive the
 * metrics r, s and h and the cell and board sizes, either from a center-to-center distance or by
 * solving back from a stretched board. Corner, center and hit tests build on these and on
 * HexGraph's row alignment. Angle helpers turn the direction between cell centers into one of six
 * sectors.
 */
package com.elnezo.hexgain.shared.space.hex;

import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.GainPointInt;
import com.elnezo.hexgain.shared.space.CellSpace;
import com.elnezo.hexgain.shared.space.DistanceProvider;
import com.elnezo.hexgain.shared.space.Plane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HexCellSpace extends HexGraph implements CellSpace {
	static Logger logger = LoggerFactory.getLogger(HexCellSpace.class.getSimpleName());
	private static final long serialVersionUID = 1L;
	private boolean yDown = false;
	/**
	 * r is half the center distance, s the hex side and h = s/2 the height of each pointed end, so
	 * rows step by h+s.
	 */
	private final double r;
	protected final double s;
	protected final double h;
	protected final GainDimension2D hexSize;
	protected final GainDimension2D boardSize;

	public double getHexDistance() {
		return r * 2;
	}

	@Override
	public GainDimension2D getBoardSize() {
		return boardSize;
	}

	@Override
	public GainDimension2D getCellSize() {
		return hexSize;
	}
	@Override
	public HexCellSpace createScaledVersion(double scale) {
		// Rebuilds from the multiplied center distance, so the hexes stay regular, unlike the
		// two-ratio version.
		return new HexCellSpace(this, getHexDistance() * scale);
	}
	@Override
	public HexCellSpace createScaledVersion(double scaleRatioX, double scaleRatioY) {
		return new HexCellSpace(this, scaleRatioX, scaleRatioY);
	}
	@Override
	public DistanceProvider createDistanceProvider() {
		return new HexDistanceProvider(this);
	}
	@Override
	public double getInterCellDistance() {
		return getHexDistance();
	}

	public HexCellSpace(HexGraph graph) {
		this(graph, 1);
	}

	public HexCellSpace(HexGraph graph, double virtualInterHexDistance) {
		super(graph);
		final double deg30rad = Math.PI / 6;

		// At distance 1: r = 0.5, s = tan30 ≈ 0.577, cellLong ≈ 1.155, cellShort = 1, h ≈ 0.289,
		// row step ≈ 0.866.
		r = virtualInterHexDistance / 2;
		s = (r * 2 * Math.tan(deg30rad));
		final double cellLong = 2 * s;
		final double cellShort = 2 * s * Math.cos(deg30rad);
		h = s * Math.sin(deg30rad);
		double boardX;
		double boardY;
		if (this.orientationOnHead) {

			hexSize = new GainDimension2D(cellShort, cellLong);
			// Without nonEvenLines the shifted lines stick out half a cell; the 0.5·s term equals
			// h and leaves room for the top row's pointed end. E.g. 4×3 cells at distance 1 give ≈
			// 4.5 × 2.887.
			boardX = this.boardHexDimension.getWidth() * cellShort + ((this.nonEvenLines ? 0 : 0.5) * cellShort);
			boardY = this.boardHexDimension.getHeight() * (h + s) + 0.5 * s;
		} else {
			logger.warn("not oriented on head, not well tested");
			hexSize = new GainDimension2D(cellLong, cellShort);
			boardX = this.boardHexDimension.getWidth() * (h + s);
			boardY = this.boardHexDimension.getHeight() * cellShort;
		}
		boardSize = new GainDimension2D(boardX, boardY);
	}
	public HexCellSpace(HexCellSpace orig, double scaleRatioX, double scaleRatioY) {
		super(orig);
		double bw = orig.getBoardSize().getWidth() * scaleRatioX;
		double bh = orig.getBoardSize().getHeight() * scaleRatioY;
		boardSize = new GainDimension2D(bw, bh);
		double hw = orig.getCellSize().getWidth() * scaleRatioX;
		double hh = orig.getCellSize().getHeight() * scaleRatioY;
		hexSize = new GainDimension2D(hw, hh);

		// derive the hex metrics back from the scaled board and cell sizes
		h = (boardSize.getHeight() - boardHexDimension.getHeight() * hexSize.getHeight())
				/ (1 - boardHexDimension.getHeight());
		// Board height is H·(h+s)+h and cell height is 2s, so boardH = H·cellH + h·(1−H), which
		// the line above solves for h; since h = s/2, cellH − 2h gives s.
		s = hexSize.getHeight() - 2 * h;

		r = hexSize.getWidth() / 2;
		logger.info("orig board:" + orig.getBoardSize() + " new board:" + this.getBoardSize() +
				" orig hex:" + orig.getCellSize() + " new hex:" + this.getCellSize() +
				" orig rhs:" + orig.r + "," + orig.h + "," + orig.s + " rhs:" + r + "," + h + "," + s);
	}

	private double getReversedY(double origY) {
		return yDown ? boardSize.getHeight() - origY : origY;
	}

	private double yAddByType(double y1, double y2) {
		return yDown ? y1 - y2 : y1 + y2;
	}

	@Override
	public GainPoint getCellBottomLeftCorner(int i) {
		// Bounding-box corner: column × width, plus half a width on shifted lines, and row ×
		// (h+s). E.g. distance 1, upperLineLeftTight false, cell (2,1): the odd row is tight,
		// giving (2, 0.866).
		GainPointInt vp = getCellPosition(i);
		final double rowHeight = h + s;
		if (this.orientationOnHead) {
			boolean yOdd = vp.getY() % 2 != 0;
			boolean lineTight = this.upperLineLeftTight ^ yOdd;
			final double px = vp.getX() * hexSize.getWidth() + (lineTight ? 0 : hexSize.getWidth() / 2);
			double py = vp.getY() * rowHeight;
			py = getReversedY(py);
			return new GainPoint(px, py);
		} else
			throw new UnsupportedOperationException();
	}

	@Override
	public GainPoint getCellCenter(int i) {
		GainPoint uld = getCellBottomLeftCorner(i);
		// yAddByType subtracts under yDown; the (2,1) example gives (2.5, ≈1.443).
		return new GainPoint(uld.getX() + hexSize.getWidth() / 2, yAddByType(uld.getY(), hexSize.getHeight() / 2));
	}

	@Override
	public int getCellIndexByWorldCoordinates(GainPoint p) {
		if (yDown)
			throw new RuntimeException("GDX world points are usually y-up."
					+ " make sure you know what's going on and remove this exception if you do");
		// Finds the tile one cell wide and h+s high that holds the point, then compares the
		// in-tile offset with lines of slope rise/width (rise = h, ≈0.289 at distance 1) to move
		// to the row below and, where needed, the column before; the result is -1 off the board.
		final double rowHeight = h + s;
		final double width = hexSize.getWidth();
		final double height = hexSize.getHeight();
		final double halfWidth = width / 2;
		final double rise = height - rowHeight;
		final double slope = rise / width;
		double fixedY = getReversedY(p.getY());
		int Y = (int) Math.floor(fixedY / rowHeight);
		boolean isLineLeftAligned = isThisLineLeftAligned(Y);
		int X = (int) Math.floor(p.getX() / width);

		GainPoint offset = new GainPoint(p.getX() - X * width, fixedY - Y * rowHeight);

		if (isLineLeftAligned) {
			if (offset.getY() < -slope * offset.getX() + rise) {
				X--;
				Y--;
			} else if (offset.getY() < slope * offset.getX() - rise) {
				Y--;
			}
		} else {
			// In a shifted row the cell starts half a width in, so the tile's left half goes to
			// the column before unless it lies under the sloped line.
			if (offset.getX() >= halfWidth) {
				if (offset.getY() < -slope * offset.getX() + rise * 2)
					Y--;
			} else {
				if (offset.getY() < slope * offset.getX())
					Y--;
				else
					X--;
			}
		}
		return getCellByPosition(X, Y);
	}

	/**
	 * Turns the angle by 90° and splits the circle into six 60° sectors: 0 → 1.5 → 1, π/2 → 3; a
	 * result outside 0..5 is logged and still returned.
	 */
	public static int getAngleToBasedir(double angle) {
		if (angle < 0)
			angle += 2 * Math.PI;
		final int ret = (int) ((angle + Math.PI / 2) * 6 / (2 * Math.PI)) % 6;
		if (ret < 0 || ret > 5)
			logger.error("bad conversion:" + angle + " dir:" + ret);
		return ret;
	}

	@Override
	public double getAngleToCellCenterRadians(int from, int to) {
		if (from == to)
			throw new IllegalArgumentException("from == to, angle not defined");
		GainPoint fp = getCellCenter(from);
		GainPoint tp = getCellCenter(to);
		return Plane.getAngleRad(fp, tp);
	}

	@Override
	public int angleToDir(double rad) {
		// Each 60° sector from 0 is a direction, moved by 30° for the other orientation; e.g. 1.2
		// rad ≈ 68.8° → 1. The cast and % keep the sign, so angles at or below −60° give negative
		// results.
		double deg = Math.toDegrees(rad);
		if (!orientationOnHead)
			deg += 30;
		int dir = (int) (deg / 60) % 6;
		return dir;
	}
}
