/*
 * Computes passability between neighbouring cells, and best-first shortest paths from any start
 * cell toward one fixed head cell through OngoingSPProvider. The frontier is ordered by
 * accumulated move cost plus remaining distance times a running average move cost, which is shared
 * statically by all searches. Each found path is built by walking bestSource links back from the
 * reached node, and it is cached per start cell.
 */
package com.elnezo.hexgain.shared.space.algo;

import com.elnezo.hexgain.shared.space.CellGraph;
import com.elnezo.hexgain.shared.space.DistanceProvider;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathCalculator
{
	private static Logger logger = LoggerFactory
	        .getLogger(PathCalculator.class.getSimpleName());
	
	private final CellGraph board;
	private final DistanceProvider distanceProvider;
	
	public PathCalculator(CellGraph board, DistanceProvider distanceProvider)
	{
		this.board = board;
		this.distanceProvider = distanceProvider;
	}
	
	/**
	 * A search node holds one reached cell, its accumulated cost, the node it came from and its
	 * distance to the target. stepCount counts hops from the start node, which has 0.
	 */
	private class hexWayDesc
	{
		double cost;
		double debugRank;
		final int hexIndex;
		final hexWayDesc bestSource;
		final double distance;
		final Path knownPath;
		final int stepCount;
		
		hexWayDesc(int i, double c, hexWayDesc s, int target)
		{
			if (i == -1)
				logger.error("illegal waypoint");
			hexIndex = i;
			cost = c;
			bestSource = s;
			knownPath = null;
			distance = distanceProvider.getDistance(i, target);
			debugRank = Double.NaN;
			stepCount = s != null ? s.stepCount + 1 : 0;
		}
		
		hexWayDesc(int i, double c, hexWayDesc s, Path kp, int target)
		{
			if (i == -1)
				logger.error("illegal waypoint");
			hexIndex = i;
			cost = c;
			bestSource = s;
			distance = distanceProvider.getDistance(i, target);
			debugRank = Double.NaN;
			knownPath = kp;
			stepCount = s != null ? s.stepCount + 1 : 0;
		}
		
	};
	
	private class HexDistanceComparator2 implements Comparator<hexWayDesc>
	{
		final double myEstimatedCostPerDistance;
		
		HexDistanceComparator2(double e)
		{
			myEstimatedCostPerDistance = e;
		}
		
		@Override
		public int compare(hexWayDesc o1, hexWayDesc o2)
		{
			// Priority is cost plus estimated remaining cost, e.g. cost 3, distance 2 and 1.5 per
			// distance give 6.
			o1.debugRank = o1.cost + o1.distance * myEstimatedCostPerDistance;
			o2.debugRank = o2.cost + o2.distance * myEstimatedCostPerDistance;
			
			return Double.compare(o1.debugRank, o2.debugRank);
			
		}
	}
	
	public static interface MoveCostProvider
	{
		/**
		 * Returns Double.MAX_VALUE when entering targetHex from sourceHex is impossible, and the
		 * code below tests for exactly that value.
		 */
		double getMoveCost(int targetHex, int sourceHex);
	}
	
	public class Path implements Cloneable
	{
		public List<Integer> path;
		public double sumKPH;
		public int avgKPH;
		public double totalCost;
		public int totalSteps;
		
		@Override
        public Object clone() throws CloneNotSupportedException
        {
			// The list is copied so a change to the clone cannot alter the cached path.
			Path p = (Path) super.clone();
			p.path = new LinkedList<>();
			p.path.addAll(path);
			return p;
        }
		
	}
	
	public static enum PassDescriptor
	{
		FASTEST, PASSABLE, ONE_WAY, IMPASSIBLE;
	}
	
	public Map<Integer,PassDescriptor[]> calcPassability(MoveCostProvider moveSystem)
	{
		Map<Integer,PassDescriptor[]> rv = new HashMap<Integer,PassDescriptor[]>();
		for (int i = 0; i < board.size(); i++)
		{
			// There is one slot per neighbour position, in the order getNeighbours returns them.
			// Missing neighbours (-1) stay PASSABLE.
			PassDescriptor[] cpds = new PassDescriptor[6];
			rv.put(i, cpds);
			int [] neighbours=board.getNeighbours(i);
			int ni=0;
			for (int n : neighbours)
            {
				cpds[ni]=PassDescriptor.PASSABLE;
				if(n!=-1)
				{
					// This is the cost of entering i from n. If it is blocked the slot becomes
					// ONE_WAY, and if entering n from i is also blocked it becomes IMPASSIBLE.
					double cost = moveSystem.getMoveCost(i, n);
					if (cost == Double.MAX_VALUE)
					{
						cpds[ni] = PassDescriptor.ONE_WAY;
						cost = moveSystem.getMoveCost(n, i);
						if (cost == Double.MAX_VALUE)
							cpds[ni] = PassDescriptor.IMPASSIBLE;
					}
				}
				ni++;
            }
			
		}
		return rv;
	}
	
	/**
	 * Running mean of the finite move costs seen by every search, capped at 100000 samples, e.g.
	 * costs 2 and 4 give avgS 6, avgC 2 and an estimate of 3.
	 */
	static double estimatedCostPerDistance = 1;
	static int avgC = 0;
	static Double avgS = 0.;
	
	/**
	 * Holds one head cell, a range limit and a move-cost model. knownCosts and pq are reset on
	 * each getCurrentSP call, while knownPaths persists as a cache keyed by start cell.
	 */
	public class OngoingSPProvider
	{
		
		private int currentSPHead;
		private int currentSPMaxRange;
		private MoveCostProvider currentSPMCP;
		Map<Integer, Double> knownCosts;
		Map<Integer, Path> knownPaths;
		HexDistanceComparator2 distanceComparator;
		PriorityQueue<hexWayDesc> pq;
		
		public OngoingSPProvider(int start, int maxRange, PathCalculator.MoveCostProvider mcp)
		{
			currentSPHead = start;
			currentSPMaxRange = maxRange;
			currentSPMCP = mcp;
			knownCosts = new HashMap<Integer, Double>();
			knownPaths = new HashMap<Integer, Path>();
			// The comparator copies the current estimate, so later changes to the static average
			// do not reorder this provider's queue.
			distanceComparator = new HexDistanceComparator2(
			        estimatedCostPerDistance);
			pq = new PriorityQueue<PathCalculator.hexWayDesc>(30,
			        distanceComparator);
			
		}
		
		public Path getCurrentSP(Integer startHex)
		{
			
			Path kp = knownPaths.get(startHex);
			if (kp != null)
			{
				logger.info("returning known path:" + kp);
				return knownPaths.get(startHex);
			}
			
			double hexDistance = distanceProvider.getDistance(startHex,
			        currentSPHead);
			if (hexDistance > currentSPMaxRange)
			{
				logger.info("exceeds max range " + currentSPMaxRange);
				return null;
			}
			
			knownCosts.clear();
			pq.clear();
			
			hexWayDesc start = new hexWayDesc(startHex, 0, null, currentSPHead);
			pq.add(start);
			
			hexWayDesc cur = pq.poll();
			
			// The loop stops when the head is popped, when a node carrying a cached path is
			// popped, or when the queue runs dry.
			while (cur != null && cur.hexIndex != currentSPHead
			        && cur.knownPath == null)
			{
				
				int[] n = board.getNeighbours(cur.hexIndex);
				for (int i : n)
				{
					// A neighbour must lie within maxRange of the head, and the path may not
					// exceed maxRange hops.
					if (i != -1
					        && distanceProvider.getDistance(i, currentSPHead) <= currentSPMaxRange
					        && cur.stepCount + 1 <= currentSPMaxRange)
					{
						double nmc = currentSPMCP.getMoveCost(i, cur.hexIndex);
						Double kc = knownCosts.get(i);
						
						double cost;
						if (nmc != Double.MAX_VALUE)
						{
							if (avgC < 100000)
							{
								avgS += nmc;
								estimatedCostPerDistance = avgS / ++avgC;
							}
							cost = cur.cost + nmc;
						}
						else
						{
							// Blocked moves record MAX_VALUE in knownCosts but are never queued,
							// so a later finite cost for the same cell still replaces it.
							cost = nmc;
						}
						
						if (kc == null || cost < kc)
						{
							knownCosts.put(i, cost);
							if (cost != Double.MAX_VALUE)
							{
								kp = knownPaths.get(i);
								hexWayDesc next = null;
								if (kp != null)
								{
									// Reaching a cell with a cached path adds that path's total
									// cost and attaches the path, so popping this node ends the
									// search.
									next = new hexWayDesc(i, cost
									        + kp.totalCost, cur, kp, i);
								}
								else
								{
									next = new hexWayDesc(i, cost, cur,
									        currentSPHead);
								}
								pq.add(next);
							}
						}
					}
				}
				cur = pq.poll();
			}
			
			if (cur == null)
			{
				return null;
			}
			
			Path p = null;
			if (cur.knownPath != null)
			{
				try
				{
					p = (Path) cur.knownPath.clone();
				}
				catch (CloneNotSupportedException e)
				{
					logger.error("can't clone path");
					cur.cost -= cur.knownPath.totalCost;
				}
			}
			else
			{
				p = new Path();
				p.path = new LinkedList<>();
			}
			
			// Appends cells from the reached node back to the start node. totalCost keeps the
			// largest accumulated cost along that chain.
			while (cur != null)
			{
				if (cur.cost == Double.MAX_VALUE)
				{
					logger.error("shortest path includes infinite step.dumped.");
					return null;
				}
				
				// The start node has cost 0 and is skipped, which avoids dividing by zero.
				if (cur.cost > 0)
					p.sumKPH += 1 / cur.cost;
				p.totalSteps++;
				p.totalCost = Math.max(p.totalCost, cur.cost);
				p.path.add(cur.hexIndex);
				cur = cur.bestSource;
			}
			
			p.avgKPH = (int) (p.sumKPH / p.totalSteps);
			// A path longer than maxRange hops is neither cached nor returned.
			if (p.path.size() - 1 > currentSPMaxRange)
				return null;
			knownPaths.put(startHex, p);
			return p;
		}
		
	}
	
}
