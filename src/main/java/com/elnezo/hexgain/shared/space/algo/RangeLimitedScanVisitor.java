/*
 * Collects the cells a BFS scan visits within a distance radius of a source cell, ignoring rank.
 */
package com.elnezo.hexgain.shared.space.algo;

import com.elnezo.hexgain.shared.space.DistanceProvider;

import java.util.HashSet;
import java.util.Set;

public class RangeLimitedScanVisitor implements ScanVisitor
{
	public Set<Integer> getVisited()
	{
		return visited;
	}
	
	private Set<Integer> visited = new HashSet<Integer>();
	private final double maxRangeInclusive;
	private final DistanceProvider distanceProvider;
	private final int sourceCell;
	
	public RangeLimitedScanVisitor(int sourceCell, DistanceProvider distanceProvider, double maxRangeInclusive)
	{
		this.sourceCell = sourceCell;
		this.distanceProvider = distanceProvider;
		this.maxRangeInclusive = maxRangeInclusive;
	}
	
	
	@Override
	public void Visit(int hex, int rank)
	{
		visited.add(hex);
		
	}
	
	@Override
	public boolean shouldContinue(int cell, int rank)
	{
		// The test is strictly less, so cells exactly at the radius are visited but not expanded.
		// With radius 3, a cell at distance 3 is recorded and no neighbours are queued from it.
		return distanceProvider.getDistance(sourceCell,cell)<maxRangeInclusive;
	}
	
	@Override
	public boolean shouldVisit(int cell, int rank)
	{
		return distanceProvider.getDistance(sourceCell,cell)<=maxRangeInclusive;
	}
	
}
