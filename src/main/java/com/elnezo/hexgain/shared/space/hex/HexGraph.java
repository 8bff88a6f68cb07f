/*
 * Models a hex board as rows of cells addressed both by (x,y) and by a running index, and finds
 * each cell's six neighbours. Rows alternate between left-aligned and shifted by half a cell, with
 * upperLineLeftTight choosing which parity is aligned; with nonEvenLines a shifted row holds one
 * cell fewer. Neighbour lookups go index → position → neighbour positions → indices, with -1 for
 * off-board.
 */
package com.elnezo.hexgain.shared.space.hex;

import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.GainPointInt;
import com.elnezo.hexgain.shared.space.CellGraph;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HexGraph implements Serializable, CellGraph {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(HexGraph.class.getName());

	/** north-east */
	public static final int DIR_OOH_NE = 0;
	/** east */
	public static final int DIR_OOH_E = 1;
	/** se */
	public static final int DIR_OOH_SE = 2;
	/** sw */
	public static final int DIR_OOH_SW = 3;
	/** west */
	public static final int DIR_OOH_W = 4;
	/** nw */
	public static final int DIR_OOH_NW = 5;
	public static final int NUM_DIRS = 6;

	/**
	 * Four steps on, e.g. NE (0) → W (4).
	 */
	public static int oppositeDirT(int dir) {
		return (dir + 4) % 6;
	}

	public static int oppositeDir(int dir) {
		return (dir + 3) % 6;
	}

	/**
	 * Two steps on in the listed order, e.g. NE → SE.
	 */
	public static int rightHandDir(int dir) {
		return (dir + 2) % 6;
	}

	protected final boolean isRegular;
	public final boolean orientationOnHead;
	public final boolean upperLineLeftTight;
	public final boolean nonEvenLines;
	/** in cells */
	protected final GainDimension boardHexDimension;

	public HexGraph(HexBoardParams hexBoardParams) {
		this.isRegular = true;
		this.upperLineLeftTight = hexBoardParams.upperLineLeftTight;
		this.nonEvenLines = hexBoardParams.nonEvenLines;
		boardHexDimension = new GainDimension(hexBoardParams.widthInCells, hexBoardParams.heightInCells);
		this.orientationOnHead = true;

	}

	@Override
	public int getCellByPositionWithYDownSystem(int x, int y) {
		return getCellByPosition(x, boardHexDimension.getHeight() - y - 1);
	}

	public HexGraph(HexGraph orig) {
		this.boardHexDimension = orig.boardHexDimension;
		this.isRegular = orig.isRegular;
		this.upperLineLeftTight = orig.upperLineLeftTight;
		this.orientationOnHead = orig.orientationOnHead;
		this.nonEvenLines = orig.nonEvenLines;
	}

	@Override
	public int size() {
		// With nonEvenLines each pair of rows holds 2W−1 cells, an average of W−0.5, and an odd
		// row count rounds up when the first row is full. E.g. W=4, H=3: 11 cells with
		// upperLineLeftTight, else 10.
		final double avgLine = boardHexDimension.getWidth() - (nonEvenLines ? 0.5 : 0);
		return (int) (this.upperLineLeftTight ? Math.ceil(avgLine * boardHexDimension.getHeight())
				: Math.floor(avgLine * boardHexDimension.getHeight()));
	}

	private boolean isOutOfBounds(int x, int y) {
		int xMax = boardHexDimension.getWidth();
		if (nonEvenLines) {
			final boolean shortLine = !isThisLineLeftAligned(y);
			if (shortLine)
				xMax--;
		}
		return x < 0 || y < 0 || x >= xMax || y >= boardHexDimension.getHeight();
	}

	@Override
	public int getCellByPosition(int x, int y) {
		if (isOutOfBounds(x, y))
			return -1;
		if (nonEvenLines) {
			final double avgLine = boardHexDimension.getWidth() - 0.5;
			// Index is x plus the cells of all earlier rows, y·(W−0.5) rounded up when the first
			// row is full, down otherwise. E.g. W=4, full first row, (2,3): ceil(2+10.5) = 13 =
			// 4+3+4+2.
			return this.upperLineLeftTight ? (int) (Math.ceil((x + y * avgLine))) : (int) Math.floor((x + y * avgLine));
		} else
			return x + y * boardHexDimension.getWidth();
	}

	@Override
	public GainPointInt getCellPosition(int i) {
		int x, y;
		if (nonEvenLines) {
			// Counts whole pairs of rows of 2W−1 cells, then checks whether the remainder falls in
			// the pair's first row. E.g. 13 → pair 1, remainder 6 ≥ 4, so (2,3).
			final int twoLines = boardHexDimension.getWidth() * 2 - 1;
			y = i / twoLines;
			x = (i % twoLines);
			final int firstLineLength = this.upperLineLeftTight ? boardHexDimension.getWidth()
					: boardHexDimension.getWidth() - 1;
			final boolean in1st = x < firstLineLength;
			y = y * 2 + (in1st ? 0 : 1);
			x = in1st ? x : x - firstLineLength;

		} else {
			x = (i % boardHexDimension.getWidth());
			y = i / boardHexDimension.getWidth();
		}
		return new GainPointInt(x, y);
	}

	@Override
	public int getNeighbour(int hex, int dir) {
		validateHex(hex);
		return getNeighbours(hex)[dir];
	}

	/**
	 * Throws for a negative index or one whose position lies outside the W×H rectangle.
	 */
	private void validateHex(int i) {
		if (i < 0)
			throw new RuntimeException("illegal hex");
		final GainPointInt pos = getCellPosition(i);
		if (pos.getX() >= 0) {
			if (pos.getX() < boardHexDimension.getWidth()) {
				if (pos.getY() >= 0) {
					if (pos.getY() < boardHexDimension.getHeight())
						return;
				}
			}
		}
		throw new RuntimeException("illegal hex");
	}

	@Override
	public int getNeighbourDir(int from, int to) {
		validateHex(from);
		validateHex(to);
		final int[] n = getNeighbours(from);
		for (int i = 0; i < n.length; i++) {
			if (n[i] == to)
				return i;
		}
		// -1 when to is not among from's neighbours.
		return -1;
	}

	/**
	 * With upperLineLeftTight even rows are left-aligned, otherwise odd ones.
	 */
	protected boolean isThisLineLeftAligned(int y) {
		final boolean yOdd = y % 2 != 0;
		return yOdd ^ this.upperLineLeftTight;
	}

	private int[] getNeighbours(GainPointInt position) {
		int[] neighbours = new int[6];
		// A left-aligned row sits half a cell left of the rows around it, so its diagonal
		// neighbours are at x−1 and x, while a shifted row's are at x and x+1; row y−1 holds NE
		// and NW.
		final boolean leftTightY = isThisLineLeftAligned(position.getY());
		if (this.orientationOnHead) {
			neighbours[HexGraph.DIR_OOH_NE] = getCellByPosition(position.getX() + (leftTightY ? 0 : 1),
					position.getY() - 1);
			neighbours[HexGraph.DIR_OOH_E] = getCellByPosition(position.getX() + 1, position.getY());
			neighbours[HexGraph.DIR_OOH_SE] = getCellByPosition(position.getX() + (leftTightY ? 0 : 1),
					position.getY() + 1);
			neighbours[HexGraph.DIR_OOH_SW] = getCellByPosition(position.getX() - (leftTightY ? 1 : 0),
					position.getY() + 1);
			neighbours[HexGraph.DIR_OOH_W] = getCellByPosition(position.getX() - 1, position.getY());
			neighbours[HexGraph.DIR_OOH_NW] = getCellByPosition(position.getX() - (leftTightY ? 1 : 0),
					position.getY() - 1);
		} else {

			throw new RuntimeException("not oriented on head");
		}
		return neighbours;
	}

	@Override
	public boolean isAdjacant(int a, int b) {
		int[] neighbours = getNeighbours(a);
		for (int n : neighbours) {
			if (n == b)
				return true;
		}
		return false;
	}

	@Override
	public int[] getNeighbours(int i) {
		validateHex(i);
		return getNeighbours(getCellPosition(i));
	}
}
