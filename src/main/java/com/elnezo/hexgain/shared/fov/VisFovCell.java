/*
 * Adds a minimum view height to FovCell. Both quality and height take part in equality and
 * hashing, and height breaks ties in betterThan. MIN_VIEW_QUALITY and MAX_VIEW_QUALITY define 0
 * and 100 as the bounds, but this class does not enforce them.
 */
package com.elnezo.hexgain.shared.fov;

public class VisFovCell extends FovCell {

	public static final int MIN_VIEW_QUALITY = 0;
	public static final int MAX_VIEW_QUALITY =100;
	private final double minViewHeight;
	
	public VisFovCell(double minViewHeight,int quality) {
		super(quality);
		this.minViewHeight = minViewHeight;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VisFovCell)) {
			return false;
		}
		VisFovCell other = (VisFovCell)obj;
		return ((minViewHeight == other.minViewHeight) && (viewQuality==other.viewQuality));
	}
	
	@Override
	public int hashCode() {
		return ((Double)minViewHeight).hashCode() ^ ((Integer)viewQuality).hashCode();
	}
	
	@Override
	public boolean betterThan(FovCell other) {
		if (other == BestFovCell ) {
			return false;
		}
		if (other == FOV_GONE) {
			throw new RuntimeException("return true?");
		}
		if  (!(other instanceof VisFovCell))
			throw new RuntimeException("return false?");
		if (viewQuality == other.getViewQuality()) {
			// equal quality: the higher minimum view height wins
			return minViewHeight>((VisFovCell)other).minViewHeight;			
		} else {
			return viewQuality>other.getViewQuality();
		}
	}

	public double getMinHeight() {
		return minViewHeight;
	}

}
