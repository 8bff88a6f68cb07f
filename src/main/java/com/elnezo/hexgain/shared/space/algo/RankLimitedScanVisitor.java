/*
 * Collects the cells a BFS scan visits up to a fixed hop count from the start.
 */
package com.elnezo.hexgain.shared.space.algo;

import java.util.HashSet;
import java.util.Set;

public class RankLimitedScanVisitor implements ScanVisitor
{
	public Set<Integer> getVisited()
	{
		return visited;
	}
	
	private Set<Integer> visited = new HashSet<Integer>();
	private final int maxRangeInclusive;
	
	public RankLimitedScanVisitor(int maxRangeInclusive)
	{
		this.maxRangeInclusive = maxRangeInclusive;
	}
	
	
	@Override
	public void Visit(int hex, int rank)
	{
		visited.add(hex);
		
	}
	
	@Override
	public boolean shouldContinue(int hex, int rank)
	{
		// With a maximum of 2, ranks 0 to 2 are visited but rank-2 cells are not expanded, so no
		// rank-3 cell is queued.
		return rank<maxRangeInclusive;
	}
	
	@Override
	public boolean shouldVisit(int hex, int rank)
	{
		return rank<=maxRangeInclusive;
	}
	
}
