/*
 * Works out which hexes a watcher can see within a radius and, for each one, how tall a target on
 * its floor must be to be seen. calcVisZoneEx walks outward ring by ring. For each direction it
 * extends the straight ray from the centre, fills the hexes between that ray and the next, then
 * moves the ray out one hex. Every processed hex gets a VisBlockDescriptor in a per-call map. Each
 * ring reads the descriptors of hexes nearer the centre, so rings must run in increasing order.
 */
package com.elnezo.hexgain.shared.space.hex;

import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.VisFovCell;
import com.elnezo.hexgain.shared.space.CellVisionInfoProvider;
import com.elnezo.hexgain.shared.space.algo.VisionCalculator;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HexVisionCalculator implements VisionCalculator{
	private final int maxHeight;
	private final int minHeight;
	@Override
	public String toString() {
		return "HexLogicBoard [maxHeight=" + maxHeight + ", minHeight=" + minHeight + ", hexInfoProvider="
				+ hexInfoProvider + ", internalDebugModeDelay=" + internalDebugModeDelay + ", debugVisZone="
				+ debugVisZone + ", internalDebugModeInQueueImage=" + internalDebugModeInQueueImage
				+ ", internalDebugModePassedImage=" + internalDebugModePassedImage + "]";
	}
	private static Logger logger = LoggerFactory.getLogger(HexVisionCalculator.class.getSimpleName());
 
	private final CellVisionInfoProvider hexInfoProvider;
	private final HexCellSpace hexSpace;
 
	public Integer internalDebugModeDelay = null;
	/**
	 * Replaced on every calcVisZoneEx call, then filled with each stored descriptor's text, keyed
	 * by hex.
	 */
	public Map<Integer, String> debugVisZone;
	public String internalDebugModeInQueueImage = null;
	public String internalDebugModePassedImage = null;
	public HexVisionCalculator(int maxh, int minh, HexCellSpace hexSpace, CellVisionInfoProvider hip) {
		this.hexSpace = hexSpace;
		this.hexInfoProvider = hip;
		this.maxHeight = maxh;
		this.minHeight = minh;
	}
	private int getHexBlockHeigth(int i) {
		int h = hexInfoProvider.getBlockHeight(i);
		return h;
	}
	/**
	 * Sight line at a hex: height is the line's height there and slope is its drop per further hex
	 * step, so height minus slope is the line one hex further out.
	 */
	private class VisBlockDescriptor {
		public final String internalDebug;
		final double height;// full total height.
		final double slope;
		@Override
			public String toString() {
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0); String hf = nf.format(height);
				nf.setMaximumFractionDigits(3); String sf = nf.format(slope);
				return "h:" + hf + " s:" + sf + "," + internalDebug;
			}
		VisBlockDescriptor(double h, double s) {
			internalDebug = "*";
			height = h;
			slope = s;
		}
	}
	@Override
	public  Map<Integer, FovCell> calcVisZoneEx(int center, double radius, double watcherHeight, int maxTargetHeight) {
		this.debugVisZone = new HashMap<Integer, String>();
		
		// Only whole rings count: a radius of 25 with a hex distance of 10 gives 2 rings.
		final int radiusHexes = (int)( radius/ hexSpace.getHexDistance());
		Map<Integer, FovCell> rv = new HashMap<>();
		rv.put(center, new VisFovCell(0, 100));
		int[] baseFan = hexSpace.getNeighbours(center);
		final double ch = hexInfoProvider.getHeight(center) + watcherHeight;
		Map<Integer, VisBlockDescriptor> blockDescriptors = new HashMap<>();
		// A height of Integer.MIN_VALUE makes every first-ring hex visible and lets that hex's own
		// block set the line.
		blockDescriptors.put(center, new VisBlockDescriptor(Integer.MIN_VALUE, 0));
		logger.info("from hex:"+center + " h:" + ch);
		for(int distUnit=1 ; distUnit <= radiusHexes; distUnit++) {
			double dist = distUnit * hexSpace.getHexDistance();
			for(int dir=0; dir < 6; dir++) {
				// A ray at -1 is never advanced again, so its direction is skipped for every later
				// ring.
				if(baseFan[dir]==-1) continue;
			 
				// fillGap starts beside the ray's current hex, so the ray advances only after both
				// calls.
				updateBaseFan( maxTargetHeight, rv, baseFan, ch, blockDescriptors, distUnit, dir); 
				fillGap(maxTargetHeight, rv, baseFan, ch, blockDescriptors, distUnit, dir);
				baseFan[dir] = hexSpace.getNeighbour(baseFan[dir], dir);
			}
		}
		
		if(debugVisZone!=null) {
			for(Map.Entry<Integer, VisBlockDescriptor> bd : blockDescriptors.entrySet()) {
				debugVisZone.put(bd.getKey(), bd.getValue().toString());
			}
		}
		return rv;
	}
	private void updateBaseFan(int maxTargetHeight, Map<Integer, FovCell> rv, int[] baseFan, final double ch,
			Map<Integer, VisBlockDescriptor> blockDescriptors, int distUnit, int dir) {
		int curHex = baseFan[dir]; // the current hex
		int curHexH = hexInfoProvider.getHeight(curHex); // its floor height
		int curHexBH = getHexBlockHeigth(curHex); // its block height
		
		int prevInDir = hexSpace.getNeighbour(baseFan[dir], HexGraph.oppositeDir(dir));
		VisBlockDescriptor bd = blockDescriptors.get(prevInDir);
		// An eye height of 10 and a block top of 6 one hex out give a slope of 4, so the line at
		// the next hex is at 2.
		double minReq = bd.height - bd.slope;
		bd = updateSingleFovHex(maxTargetHeight, rv, ch, distUnit, dir, curHex, curHexH, curHexBH,
							bd, minReq);
		blockDescriptors.put(curHex, bd);
	}
	private VisBlockDescriptor updateSingleFovHex(int maxTargetHeight, Map<Integer, FovCell> rv, final double ch,
			int distUnit, int dir, int curHex, int curHexH, int curHexBH, VisBlockDescriptor bd, double minReq) {
		System.out.println("DEBUG FOV: curHex=" + curHex + " curHexH=" + curHexH + " minReq=" + minReq + " ch=" + ch + " distUnit=" + distUnit + " vis=" + (curHexH + maxTargetHeight >= minReq));
		// The hex is visible when the tallest target could reach the line: minReq 2, floor 0 and
		// maxTargetHeight 3 pass, and the hex needs a target of height 2.
		if(curHexH + maxTargetHeight >= minReq) {
			int bh = curHexH+curHexBH;
			// A block reaching the line raises it to the block top with slope (ch - top) /
			// distUnit; a lower block leaves the incoming line as it is.
			bd = bh >= minReq ? new VisBlockDescriptor(bh, (ch-bh)/distUnit) : new VisBlockDescriptor(minReq, bd.slope);
			double targetRequiredHeight = minReq - curHexH;
			if(targetRequiredHeight < 0) targetRequiredHeight = 0;
			rv.put(curHex, new VisFovCell(targetRequiredHeight, 100));
		} else {
			// hidden hex: carry the previous sight line one step further
			bd =  new VisBlockDescriptor(bd.height-bd.slope, bd.slope);
		}
		return bd;
	}
	private void fillGap(int maxTargetHeight, Map<Integer, FovCell> rv, int[] baseFan, final double ch,
			Map<Integer, VisBlockDescriptor> blockDescriptors, int distUnit, int dir) {
		// Ring n has n - 1 gap hexes per direction, walked in the right-hand direction from the
		// ray hex, so ring 1 has none; a board edge (-1) ends the walk early.
		int curHexX = hexSpace.getNeighbour(baseFan[dir], HexGraph.rightHandDir(dir));
		for(int i=1; i <= distUnit-1 && curHexX!=-1; curHexX = hexSpace.getNeighbour(curHexX, HexGraph.rightHandDir(dir)), i++) {
			int[] nnn = hexSpace.getNeighbours(curHexX);
			
			int curHexH = hexInfoProvider.getHeight(curHexX); // its floor height
			int curHexBH = getHexBlockHeigth(curHexX); // its block height
			VisBlockDescriptor bd = getInterpolatedBlockDescripotor(blockDescriptors, dir, nnn);
			double minReq = bd.height - bd.slope;
			bd = updateSingleFovHex(maxTargetHeight, rv, ch, distUnit, dir, curHexX, curHexH, curHexBH,
								bd, minReq);
			blockDescriptors.put(curHexX, bd);
		}
	}
	private VisBlockDescriptor getInterpolatedBlockDescripotor(Map<Integer, VisBlockDescriptor> blockDescriptors, int dir,
			int[] nnn) {
		// Averages the descriptors of the two inner neighbours, or copies the only one present:
		// heights 4 and 6 with slopes 1 and 2 give height 5 and slope 1.5.
		int prevInDir1 = nnn[HexGraph.oppositeDir(dir)];
		VisBlockDescriptor bd1 = blockDescriptors.get(prevInDir1);
		int prevInDir2 = nnn[HexGraph.oppositeDirT(dir)];
		VisBlockDescriptor bd2 = blockDescriptors.get(prevInDir2);
		VisBlockDescriptor bd;
		if(bd1!=null && bd2!=null) {
			bd =  new VisBlockDescriptor( (bd1.height+bd2.height)/2.0, (bd1.slope+bd2.slope)/2.0);
		} else if(bd1!=null) {
			bd =  new VisBlockDescriptor( bd1.height, bd1.slope);
		} else if(bd2!=null) {
			bd =  new VisBlockDescriptor( bd2.height, bd2.slope);
		}
		else {
			// If neither inner neighbour has been computed, the whole calculation aborts instead
			// of returning a map.
			logger.error("prev hex not calculated?");
			throw new RuntimeException("prev hex not calculated?");
		}
		return bd;
	}
 
}
