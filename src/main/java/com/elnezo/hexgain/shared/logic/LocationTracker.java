/*
 * Keeps an index from each location to the ids of the physical entities there. The index is built
 * from the game state and then updated step by step as pieces move or are removed. Callers report
 * each move through trackPieceLocationChange with the old and new location, which keeps the index
 * in step with the entities' stored locations. Lookups go through getSafe, which rebuilds the
 * index when it is null and creates an empty set for a location not yet seen.
 */
package com.elnezo.hexgain.shared.logic;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.EntityFilter;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.location.LocationOffBoard;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationTracker {

	private static final Logger logger = LoggerFactory.getLogger(LocationTracker.class.getSimpleName());
	/**
	 * Null means not built, which isInitialized checks. Keys are compared by ILocation equality,
	 * so a freshly made LocationOnBoard finds its entry only through that class's equals and
	 * hashCode.
	 */
	private transient Map<ILocation, Set<Integer>> pieceLocations = null;
	private final GainHTGGameView theState;

	
	public LocationTracker(final GainHTGGameView theState) {
		this.theState=theState;
		rebuildFromState();
	}
	
	public boolean isInitialized() {
		return this.pieceLocations!=null;
	}

	private Integer loc2cell(ILocation loc) {
		if (loc instanceof LocationOnBoard) {
			return ((LocationOnBoard)loc).getCell();
		} else {
			return null;
		}
	}
	
	/**
	 * Only keys that are LocationOnBoard are grouped by their cell. A cell whose pieces all fail
	 * the filter still appears, with an empty set.
	 */
	synchronized public Map<Integer, Set<Integer>> getAllOnBoardPiecesByCell(EntityFilter filter) {
		if (pieceLocations==null) {
			rebuildFromState();
		}
		Map<Integer, Set<Integer>> ret = new HashMap<Integer, Set<Integer>>();
		for (Map.Entry<ILocation, Set<Integer>> entry : pieceLocations.entrySet()) {
			Integer cell = loc2cell(entry.getKey());
			if (cell!=null) {
				Set<Integer> here = ret.get(cell);
				if (here==null) {
					here = new HashSet<Integer>();
					ret.put(cell, here);
				}
				if (filter==null) {
					here.addAll(entry.getValue());
				} else {
					for (Integer eid : entry.getValue()) {
						Entity piece = theState.getEntity(eid);
						if (filter.pass(piece)) {
							here.add(eid);
						}
					}
				}
			}
		}
		return ret;
	}
	
	private Set<Integer> getAllEntitiesInLocation(ILocation loc) {
		final Set<Integer> piecesHere = getSafe(loc);
		return piecesHere;
	}
	
	/**
	 * The map is replaced first, so a null state or a null id collection leaves an empty but
	 * initialized index. Off-board pieces are indexed here under the off-board key, although
	 * trackPieceLocationChange never adds to or removes from that key.
	 */
	synchronized public void rebuildFromState() {
		pieceLocations = new HashMap<ILocation, Set<Integer>>();

		if (theState==null) {return;}
		
		Collection<Integer> physicalIds = theState.getEntityIds(EntityFilter.physicalOnly);
		if (physicalIds==null) {return;}

		for (int physicalEntId : physicalIds) {
			Entity piece = theState.getEntity(physicalEntId);
			ILocation loc = PiecePhysical.getLocation(piece);
			if (loc instanceof LocationOffBoard){
				logger.trace("on build of loc-map, found piece offboard :"+piece);
			}
			
			Set<Integer> piecesHere = getSafe(loc);
			piecesHere.add(physicalEntId);
		}
	}
	
	/**
	 * Creates and stores an empty set for an unknown location, so even a read leaves an empty
	 * entry behind.
	 */
	synchronized private Set<Integer> getSafe(ILocation loc){
		if (pieceLocations==null) {rebuildFromState();}
		Set<Integer> piecesHere = pieceLocations.get(loc);
		if (piecesHere==null) {
			piecesHere = new HashSet<Integer>();
			pieceLocations.put(loc, piecesHere);
		}
		return piecesHere;
	}
	
	/**
	 * Skips the off-board key, logs when pid is missing, and drops the location entry once its set
	 * becomes empty.
	 */
	private void removePieceFromLoc(int pid, ILocation old) {
		if (old == LocationOffBoard.theSingleLocationOffBoard) {return;}
		Set<Integer> oldSet = getAllEntitiesInLocation(old);
		if (!oldSet.remove(pid)) {logger.error("piece not found:" + pid + " at " + old);}
		if (oldSet.isEmpty()) {pieceLocations.remove(old);}
	}

	/**
	 * Removal from the old location comes before adding to the new one. A move to off board only
	 * removes the piece.
	 */
	public void trackPieceLocationChange(int pid, ILocation old, ILocation newLoc) {
		removePieceFromLoc(pid, old);
		if (newLoc == LocationOffBoard.theSingleLocationOffBoard) {return;}
		if (!getAllEntitiesInLocation(newLoc).add(pid)) {logger.error("piece already present:"+pid+" at "+newLoc);}
	}

	public Map<Integer, LocationOnBoard> getEntitiesByMultipleCells(Collection<Integer> cells) {
		Map<Integer, LocationOnBoard> ret = new HashMap<Integer, LocationOnBoard>();
		for (int cell : cells) {
			LocationOnBoard lob = new LocationOnBoard(cell);
			Set<Integer> here = getAllEntitiesInLocation(lob);
			for (int pid : here) {
				ret.put(pid, lob);
			}
		}
		return ret;
	}
	
	/**
	 * Returns a new set that callers may modify without touching the index. A null filter keeps
	 * every id.
	 */
	public Set<Integer> getEntitiesByLocation(ILocation loc, EntityFilter filter){
		final Set<Integer> ret = new HashSet<Integer>();
		for (int uid : getAllEntitiesInLocation(loc)) {
			Entity entity = theState.getEntity(uid);
			
			if (filter!=null && !filter.pass(entity)) {
				continue;
			}
			
			ret.add(uid);
		}
		return ret;
	}
	
	/**
	 * Uses the piece's currently stored location, so that location must still match where the
	 * piece is indexed.
	 */
	public void removeTracking(int id) {
		Entity piece = theState.getPiece(id);
		ILocation lastLoc = PiecePhysical.getLocation(piece);
		if (lastLoc==null) { logger.error("piece has no location on removal?"+piece); return; }
		removePieceFromLoc(id, lastLoc);
	}
	
}
