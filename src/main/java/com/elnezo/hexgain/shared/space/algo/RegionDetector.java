/*
 * Finds enclosed regions on a CellGraph by flood fill from a seed cell. Non-perimeter cells become
 * internal and are expanded, perimeter cells bound the fill, and reaching an external cell
 * discards the region. detectMultipleRegions runs several PerimeterDetectors from one seed.
 * detectAllNonOverlappingRegions seeds from every cell and merges the results so that the regions
 * it keeps do not overlap.
 */
package com.elnezo.hexgain.shared.space.algo;

import com.elnezo.hexgain.shared.space.CellGraph;
import com.elnezo.hexgain.shared.space.Region;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionDetector
{
	private final CellGraph cellSpace;
	
	protected static final Logger logger = LoggerFactory.getLogger(RegionDetector.class.getSimpleName());
	
	public RegionDetector(CellGraph cellSpace)
	{
		this.cellSpace = cellSpace;
	}
	
	public static interface PerimeterDetector
	{
		//returns whether cell is part of the perimeter of the region to detect
		public boolean isPerimeter(int cellId);
		
		//returns whether cell is outside of the bounds of the map space
		public boolean isExternal(int cellId);
	}
	
	public static class PredefinedPerimeterDetector implements PerimeterDetector
	{
		Set<Integer> perimeter;
		
		public PredefinedPerimeterDetector(Set<Integer> perimeter)
		{
			this.perimeter = perimeter;
		}
		
		@Override
		public boolean isPerimeter(int cellId)
		{
			return perimeter.contains(cellId);
		}
		
		@Override
		public boolean isExternal(int cellId)
		{
			// Only -1, the missing-neighbour marker from getNeighbours, counts as outside the map.
			return cellId == -1;
		}
		
	}
	
	public Region detectSingleRegion(int startcellId, PerimeterDetector perimeterDetector)
	{
		Region region = new Region();
		if (!AddToRegionRecursive(startcellId, region, perimeterDetector))
			return null;
		// The result is null when the fill escaped to an external cell, or when the seed is itself
		// a perimeter cell and leaves no internal cells.
		return region.getInternal().isEmpty() ? null : region;
	}
	
	class PerimeterDetectorRegionsPair
	{
		private final PerimeterDetector perimeterDetector;
		private final Region region;
		
		public PerimeterDetector getPerimeterDetector()
		{
			return perimeterDetector;
		}
		
		public Region getRegion()
		{
			return region;
		};
		
		public PerimeterDetectorRegionsPair(PerimeterDetector perimeterDetector, Region regions)
		{
			this.perimeterDetector = perimeterDetector;
			this.region = regions;
		}
	}
	
	public Map<PerimeterDetector, Region> detectMultipleRegions(int startcellId,
			List<PerimeterDetector> perimeterDetectors)
	{
		Map<PerimeterDetector, Region> ret = new HashMap<>();
		for (PerimeterDetector pd : perimeterDetectors)
		{
			// Detectors whose fill escapes or finds no internal cell are left out of the result.
			PerimeterDetectorRegionsPair pdrp = new PerimeterDetectorRegionsPair(pd,
					detectSingleRegion(startcellId, pd));
			if (pdrp.getRegion() != null)
				ret.put(pdrp.getPerimeterDetector(), pdrp.getRegion());
		}
		return ret;
	}
	
	public Map<PerimeterDetector, List<Region>> detectAllNonOverlappingRegions(
			List<PerimeterDetector> perimeterDetectors)
	{
		Map<PerimeterDetector, List<Region>> ret = new HashMap<>();
		
		// Every cell is used as a seed, so the same region is usually found many times, and the
		// checks below drop the repeats.
		for (int i = 0; i < cellSpace.size(); i++)
		{
			Map<PerimeterDetector, Region> regionsForThiscell = detectMultipleRegions(i, perimeterDetectors);
			for (Map.Entry<PerimeterDetector, Region> regionEntry : regionsForThiscell.entrySet())
			{
				Region remove = null;
				Region add = regionEntry.getValue();
				List<Region> regions = new LinkedList<>();
				// New regions are compared with the kept regions of all detectors, not just their
				// own.
				for (List<Region> regionsOfOneDetector : ret.values())
					regions.addAll(regionsOfOneDetector);
				for (Region existing : regions)
				{
					if (add == null)
						break;
					// A new region that equals or lies inside an existing one is dropped. A new
					// region that contains an existing one marks that one for removal. Partial
					// overlaps are dropped with an error. Once add is null, the loop stops at its
					// next pass.
					if (!Collections.disjoint(existing.getInternal(), add.getInternal()))
					{
						if (existing.getInternal().equals(add.getInternal()))
						{
							logger.trace("fully overlapping regions. existing:" + existing + " new:" + add);
							add = null;
							continue;//region is added twice
						}
						if (existing.getInternal().containsAll(add.getInternal()))
						{
							logger.info("existing region contains new :" + existing + " new:" + add);
							add = null;
							continue;
						}
						if (add.getInternal().containsAll(existing.getInternal()))
						{
							logger.info("new region contains existing :" + existing + " new:" + add);
							remove = existing;
							continue;
						}
						logger.error("partly overlapping regions. currently not supported. existing:" + existing
								+ " new:" + add);
						add = null;
					}
				}
				if (remove != null)
				{
					// The replaced region is taken out of whichever detector's list holds it, and
					// lists left empty are removed from the map.
					Iterator<Map.Entry<PerimeterDetector, List<Region>>> it = ret.entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry<PerimeterDetector, List<Region>> entry = it.next();
						List<Region> list = entry.getValue();
						
						if (list.remove(remove))
							logger.debug("region removed:" + remove + " for perimeterDetector " + entry.getKey());
						if (list.isEmpty())
							it.remove();
					}
				}
				if (add != null)
				{
					PerimeterDetector perimeterDetector = regionEntry.getKey();
					List<Region> detectorRegions = ret.get(perimeterDetector);
					if (detectorRegions == null)
					{
						detectorRegions = new LinkedList<>();
						ret.put(perimeterDetector, detectorRegions);
					}
					logger.debug("region added:" + add + " for perimeterDetector " + perimeterDetector);
					detectorRegions.add(add);
				}
			}
		}
		
		return ret;
	}
	
	private boolean AddToRegionRecursive(int cellId, Region region, PerimeterDetector perimeterDetector)
	{
		// Hitting an external cell returns false, and the false result unwinds the whole
		// recursion.
		if (perimeterDetector.isExternal(cellId))
			return false;
		if (perimeterDetector.isPerimeter(cellId))
		{
			region.getPerimeter().add(cellId);
		}
		else
		{
			region.getInternal().add(cellId);
			for (int n : cellSpace.getNeighbours(cellId))
			{
				// Recursion goes only into neighbours that are not yet internal, so each internal
				// cell is expanded once.
				if (!region.getInternal().contains(n) || region.getPerimeter().contains(n))
				{
					if (!AddToRegionRecursive(n, region, perimeterDetector))
						return false;
				}
			}
		}
		return true;
	}
	
}
