/*
 * Breadth-first traversal of a CellGraph from one start cell. A ScanVisitor decides for each
 * dequeued cell whether to visit it and whether to queue its neighbours. The scan returns the
 * predecessor map of every cell it enqueued.
 */
package com.elnezo.hexgain.shared.space.algo;

import com.elnezo.hexgain.shared.space.CellGraph;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class BFS
{
	
	private final CellGraph virtualHexSpace;
	public BFS(CellGraph vhs)
	{
		virtualHexSpace=vhs;
	}

	public Map<Integer, Integer> scan(int start, ScanVisitor visitor)
	{

		Map<Integer, Integer> enqueuedToRank = new HashMap<Integer, Integer>();
		Map<Integer, Integer> backtrack = new HashMap<Integer, Integer>();
		Queue<Integer> toVisit=new LinkedList<>();
		toVisit.add(start);
		// The start cell gets a null predecessor and rank 0. A cell is marked when it is enqueued,
		// so none is queued twice.
		backtrack.put(start, null);
		enqueuedToRank.put(start, 0);
		while (!toVisit.isEmpty())
		{
			int hex=toVisit.poll();
			int rank=enqueuedToRank.get(hex);
			if(visitor.shouldVisit(hex, rank))
				visitor.Visit(hex, rank);
			if(visitor.shouldContinue(hex, rank))
				addNeighbours(hex, rank+1, toVisit, enqueuedToRank, backtrack);
		}
		return backtrack;
		
	}
	
	private void addNeighbours(int hex, int rank,Queue<Integer> toVisit,Map<Integer, Integer> enqueuedToRank,Map<Integer, Integer> backtrack)
    {
	    int [] neighbours=this.virtualHexSpace.getNeighbours(hex);
	    for (int n : neighbours)
	    {
	    	// -1 marks a missing neighbour.
	    	if(n!=-1&&!enqueuedToRank.containsKey(n))
	    	{
	    		enqueuedToRank.put(n, rank);
	    		backtrack.put(n, hex);
	    		toVisit.add(n);
	    	}
	    }
    }
	
}
