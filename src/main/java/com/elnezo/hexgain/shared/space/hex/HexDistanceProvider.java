/*
 * Measures hex distances and walks straight lines between cells by converting row/column positions
 * to a two-axis "Amit point" form, where a neighbour differs by one on one axis or by one with the
 * same sign on both. getDistance scales that step count by the space's center distance.
 * processStraightPath runs an error-accumulator line walk in the same form and hands each cell
 * index to a CellProcessor.
 */
package com.elnezo.hexgain.shared.space.hex;

import com.elnezo.gain.infra.GainPointInt;
import com.elnezo.hexgain.shared.space.DistanceProvider;
import com.elnezo.hexgain.shared.space.algo.CellProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HexDistanceProvider implements DistanceProvider {
	private final HexCellSpace space;

	public HexDistanceProvider(HexCellSpace board) {
		this.space = board;
	}

	private GainPointInt shiftBackPoint(GainPointInt op) {
		GainPointInt p = new GainPointInt(space.boardHexDimension.getWidth() - 1 - op.getY(), op.getX());
		return p;
	}

	private static final Logger logger = LoggerFactory
			.getLogger(HexDistanceProvider.class.getName());

	/**
	 * Inverse of getAmitPoint; e.g. (1,4) → (floor2(5), 4−1) = (2,3).
	 */
	public GainPointInt getVirtualLocationByAmitPoint(GainPointInt p) {
		GainPointInt r = new GainPointInt(floor2(p.getX() + p.getY()), p.getY() - p.getX());
		if (!space.orientationOnHead) {
			logger.warn("not oriented on head, not well tested");
			r = shiftBackPoint(r);
		}
		return r;
	}

	public int getIndexByAmitPoint(GainPointInt p) {
		GainPointInt vp = getVirtualLocationByAmitPoint(p);
		return space.getCellByPosition(vp.getX(), vp.getY());
	}

	/**
	 * E.g. from (0,0) to (1,4): (1+4+3)/2 = 4 steps.
	 */
	private int getAmitPtDistance(GainPointInt A, GainPointInt B) {
		int dx = B.getX() - A.getX();
		int dy = B.getY() - A.getY();
		int dist = (Math.abs(dx) + Math.abs(dy) + Math.abs(dx - dy)) / 2;
		return dist;
	}

	/**
	 * flip undoes the axis swap made in processStraightPath.
	 */
	private int getIndexByAmitPoint(GainPointInt p, boolean flip) {
		if (flip)
			p = new GainPointInt(p.getY(), p.getX());
		GainPointInt vp = getVirtualLocationByAmitPoint(p);
		return space.getCellByPosition(vp.getX(), vp.getY());
	}

	@Override
	public int getCellManhattenDistance(int a, int b) {
		GainPointInt A;
		GainPointInt B;
		A = getAmitPoint(a);
		B = getAmitPoint(b);
		return getAmitPtDistance(A, B);
	}

	@Override
	public double getDistance(int a, int b) {
		return getCellManhattenDistance(a, b) * space.getHexDistance();
	}

	private GainPointInt shiftPoint(GainPointInt op) {
		GainPointInt p = new GainPointInt(op.getY(), space.boardHexDimension.getWidth() - 1 - op.getX());
		return p;
	}

	/**
	 * Offset (x,y) becomes (x−floor2(y), x+ceil2(y)); e.g. (2,3) → (1,4). The other orientation is
	 * first rotated by shiftPoint.
	 */
	public GainPointInt getAmitPoint(GainPointInt p) {
		if (!space.orientationOnHead) {
			logger.warn("not oriented on head, not well tested");
			p = shiftPoint(p);
		}
		return new GainPointInt(p.getX() - floor2((p.getY())), p.getX() + ceil2(p.getY()));
	}

	/** Ceil at x.5 */
	private int ceil2(int x) {
		// Java's / truncates toward zero, so it already ceils negatives (−3 → −1); floor2 instead
		// uses (x−1)/2 (−3 → −2).
		return x >= 0 ? (x + 1) >> 1 : x / 2;
	}

	/** Floor at x.5 */
	private int floor2(int x) {
		return x >= 0 ? (x >> 1) : (x - 1) / 2;
	}

	public GainPointInt getAmitPoint(int i) {
		return getAmitPoint(space.getCellPosition(i));
	}

	public void processStraightPath(int src, int dest, CellProcessor processor, int maxHex) {
		GainPointInt A = getAmitPoint(src);
		GainPointInt B = getAmitPoint(dest);
		int dx = B.getX() - A.getX();
		int dy = B.getY() - A.getY();
		boolean flipSpace = false;
		// Swapping axes makes x the longer leg, so each step advances x by one.
		if (Math.abs(dx) < Math.abs(dy)) {
			A = new GainPointInt(A.getY(), A.getX());
			B = new GainPointInt(B.getY(), B.getX());
			dx = B.getX() - A.getX();
			dy = B.getY() - A.getY();
			flipSpace = true;
		}
		boolean sameSign = (dx > 0) == (dy > 0);
		int xStep = dx < 0 ? -1 : 1;
		int yStep = (dy < 0) ? -1 : 1;
		// Doubling an odd dx keeps the half-step start dx/2 exact.
		if (dx % 2 != 0) {
			dx *= 2;
			dy *= 2;
		}

		dx = Math.abs(dx);
		dy = Math.abs(dy);
		int factor = dx / 2;
		int x = A.getX();
		int y = A.getY();
		processor.process(getIndexByAmitPoint(A, flipSpace));

		int count = 0;
		while (!(x == B.getX() && y == B.getY())) {
			factor += dy;
			if (factor >= dx) {
				factor -= dx;
				// A same-sign diagonal step reaches a neighbour; an opposite-sign step lands two
				// apart, so the cell in between is processed as well.
				if (sameSign) {
					x += xStep;
					y += yStep;
				} else {
					x += xStep;
					processor.process(getIndexByAmitPoint(new GainPointInt(x, y), flipSpace));
					y += yStep;
				}
			} else
				x += xStep;
			processor.process(getIndexByAmitPoint(new GainPointInt(x, y), flipSpace));
			// Stops once count is already past maxHex, so at most maxHex+2 steps follow src;
			// off-board cells reach the processor as -1.
			if (!(count++ <= maxHex))
				break;
		}
	}

}
