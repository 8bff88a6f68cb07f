/*
 * Holds an immutable view-quality value, with equality and hashing on the quality alone and a
 * strict comparison through betterThan. Two shared sentinels sit at the ends of the int range:
 * BestFovCell, and FOV_GONE, which marks a removed cell in deltas.
 */
package com.elnezo.hexgain.shared.fov;

import java.io.Serializable;

public class FovCell implements Serializable {
	private static final long serialVersionUID = -7182558827832725478L;
	protected final int viewQuality;

	public static FovCell BestFovCell = new FovCell(Integer.MAX_VALUE);
	public final static FovCell FOV_GONE = new FovCell(Integer.MIN_VALUE);

	public FovCell(int viewQuality) {
		this.viewQuality = viewQuality;
	}

	public int getViewQuality() {
		return viewQuality;
	}

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof, so a plain FovCell equals a VisFovCell of the same quality from this
		// side, while VisFovCell.equals also compares height.
		if (!(obj instanceof FovCell)) {
			return false;
		}
		FovCell other = (FovCell)obj;
		return viewQuality == other.viewQuality;
	}

	@Override
	public int hashCode() {
		return (Integer.valueOf(viewQuality).hashCode());
	}

	/**
	 * Strictly greater, so equal qualities return false.
	 */
	public boolean betterThan(FovCell other) {
		return viewQuality>other.getViewQuality();
	}


	@Override
	public String toString() {
		// Sentinels are recognised by quality, so any cell with quality Integer.MIN_VALUE prints
		// "-", and any with Integer.MAX_VALUE prints "+".
		if (equals(FOV_GONE))
			return "-";
		if (equals(BestFovCell))
			return "+";
		return "["+viewQuality+"]";
	}
}
