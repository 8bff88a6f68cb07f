/*
 * Holds one view of the game state. A constant view entity carries the board and game parameters,
 * and a variable view entity carries per-player deployment areas. Entities sit in a map keyed by
 * their shared id, and a per-cell array uses null to mark a cell the view cannot see. The
 * projection constructor builds a new view from another by passing each part through a
 * ViewProjectionFilter, or by cloning it when the filter is null, and logs which entities passed.
 * The cell geometry is built lazily from the board parameters and cached, so those parameters must
 * be set before the cells are sized.
 */
package com.elnezo.hexgain.shared;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.elnezo.gain.infra.GainRuntimeException;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.game.GainGameView;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.hexgain.shared.entities.EntityFilter;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewConst;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.entities.aspects.Zone;
import com.elnezo.hexgain.shared.space.BoardParams;
import com.elnezo.hexgain.shared.space.CellSpace;
import com.elnezo.hexgain.shared.space.grid.GridCellSpace;
import com.elnezo.hexgain.shared.space.grid.GridParams;
import com.elnezo.hexgain.shared.space.grid.OrthoGridCellSpaceWithPseudo3D;
import com.elnezo.hexgain.shared.space.grid.OrthoGridWithPseudo3DParams;
import com.elnezo.hexgain.shared.space.hex.HexCellSpace;
import com.elnezo.hexgain.shared.space.hex.HexGraph;
import com.elnezo.hexgain.shared.space.hex.HexSpaceParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GainHTGGameView extends GainGameView {

	/**
	 * Covers the same four fields as equals, so equal views hash alike; the phase and time kept by
	 * the superclass take no part in either.
	 */
	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + ((constViewEntity == null) ? 0 : constViewEntity.hashCode());
	    result = prime * result + ((entities == null) ? 0 : entities.hashCode());
	    result = prime * result + Arrays.hashCode(cells);
	    result = prime * result + ((variableViewEntity == null) ? 0 : variableViewEntity.hashCode());
	    return result;
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
	        return true;
	    if (obj == null)
	        return false;
	    if (getClass() != obj.getClass())
	        return false;
	    GainHTGGameView other = (GainHTGGameView) obj;
	    if (constViewEntity == null) {
	        if (other.constViewEntity != null)
	            return false;
	    } else if (!constViewEntity.equals(other.constViewEntity))
	        return false;
	    if (entities == null) {
	        if (other.entities != null)
	            return false;
	    } else if (!entities.equals(other.entities))
	        return false;
	    // Arrays.equals compares cells element by element and treats two null arrays as equal, so
	    // two views without cells can match.
	    if (!Arrays.equals(cells, other.cells))
	        return false;
	    if (variableViewEntity == null) {
	        if (other.variableViewEntity != null)
	            return false;
	    } else if (!variableViewEntity.equals(other.variableViewEntity))
	        return false;
	    return true;
	}

	/**
	 * Start time passed to the superclass by the no-argument and full-state constructors; the
	 * projection constructor copies the source's current time instead.
	 */
	public static final int defaultStartTime = -1;
	
	private final Entity constViewEntity;
	public Entity getConstViewEntity() {
		return constViewEntity;
	}

	private final Entity variableViewEntity;
	public Entity getVariableViewEntity() {
		return variableViewEntity;
	}

	private final Map<Integer, Entity> entities = new HashMap<Integer, Entity>();
	private final Entity cells[];

	
	/**
	 * Null sentinel for a cell the view cannot see; cell checks compare against it by reference.
	 */
	public static final Entity CELL_UNSEEN = null;
	
	//below are bean getters / setters for serialization mechanism 
	public void setEntities(Map<Integer, Entity> pieces) {
		// Every call fails, which leaves addSharedEntity as the only way entities enter the map.
		throw new RuntimeException("bean method used");
	}

	public ImmutableMap<Integer, Entity> getEntities() {
		// Returns a snapshot copy, so later additions or removals do not show in it and callers
		// cannot change the view through it.
		return ImmutableMap.copyOf(entities);
	}

	/**
	 * Empty view with UNKNOWN phase, no board parameters and no cell array, so hasCell is false
	 * for every index.
	 */
	public GainHTGGameView() {
		super(GamePhase.UNKNOWN, defaultStartTime);
		this.constViewEntity = new Entity();
		this.variableViewEntity = new Entity();
		this.cells = null;
	}

	private static final long serialVersionUID = 1L;

	//full state of the game (no hidden information)
	public GainHTGGameView(GamePhase gameState, GameParams gameParams, BoardParams boardParams) {
		super(gameState, defaultStartTime);
		this.constViewEntity = new Entity();
		this.variableViewEntity = new Entity();
		ViewConst.setBoardParams(constViewEntity, boardParams);
		ViewConst.setGameParams(constViewEntity, gameParams);
		// getCellSpace builds the space from the board parameters stored just above, so this line
		// must follow setBoardParams. Board parameters other than hex, pseudo-3D ortho or grid
		// give no space and a NullPointerException here. Every slot starts as CELL_UNSEEN.
		this.cells = new Entity[this.getCellSpace().size()];
	}

	public Object clone() throws CloneNotSupportedException {
		GainHTGGameView v = (GainHTGGameView) super.clone();
		return v;
	}
	
	public String toString() {
		return " [hc:" + this.hashCode() + " time:" + getCurrentTime() + " phase:" + getGamePhase() +
				" fixed:" + constViewEntity.toString() + " variable:" + variableViewEntity.toString() +  
				" #entities:" + entities.size() + " #cells:" + ((cells == null) ? 0 : cells.length) + "]";
	}

	/**
	 * Range check on the cell index: with 100 cells, 0 to 99 pass and -1 or 100 fail, and every
	 * index fails when the view has no cell array.
	 */
	public boolean hasCell(int cell) {
		return (cells != null) && (cell >= 0) && (cell < cells.length);
	}

	public GainHTGGameView(GainHTGGameView orig, ViewProjectionFilter filter, Logger glog) {
		// With a filter, the filter picks the phase the projected view reports; without one, the
		// source phase is kept.
		super( filter == null ? orig.getGamePhase() : filter.getPhase(orig), orig.getCurrentTime() );
		this.constViewEntity = (filter == null) ? (Entity)orig.constViewEntity.clone() : filter.constStateFilter(orig.constViewEntity);
		this.variableViewEntity = (filter == null) ? (Entity)orig.variableViewEntity.clone() : filter.variableStateFilter(orig.variableViewEntity);
		// A filter may return null for either view entity, which aborts the whole projection.
		if ((constViewEntity == null) || (variableViewEntity == null)) {
			throw new RuntimeException("missing view entities");
		}
		//then the entities
		String filterName = "filter " + (filter == null ? "NA" : filter.toString());
		StringBuilder summaryPassedLog = new StringBuilder();
		StringBuilder summaryFilteredOutLog = new StringBuilder();
		StringBuilder detailedPassedLog = new StringBuilder();
		// Headers are added only at the matching log level. The info call below always runs,
		// giving for example "filter NA in:3,5,;out:7," when entities 3 and 5 pass and 7 is
		// dropped.
		if (glog.isInfoEnabled()) {
			summaryPassedLog.append("in:");
			summaryFilteredOutLog.append("out:");
		}
		// The header needs debug level but entries are appended only at trace level, so at debug
		// alone the detail line holds just the header.
		if (glog.isDebugEnabled()) {
			detailedPassedLog.append("in(det):");
		}
		for (Entity originalPiece : orig.getEntities().values()) {
			Entity projectedPiece = null;
			try {
				if (filter != null) {
					projectedPiece = filter.entityFilter(orig, originalPiece);
				} else {
					projectedPiece = (Entity)originalPiece.clone();
				}
			} catch (Exception e) {
				glog.error("exception", e);
			}
			if (projectedPiece != null) {
				if (glog.isInfoEnabled()) {
					summaryPassedLog.append(EntityShared.getId(projectedPiece) + ",");
				}
				if (glog.isTraceEnabled()) {
					detailedPassedLog.append(projectedPiece + ",");
				}
				// Throws on a duplicate id, so a filter that yields two entities with the same id
				// aborts the constructor.
				this.addSharedEntity(projectedPiece);
			} else {
				if (glog.isInfoEnabled()) {
					summaryFilteredOutLog.append(EntityShared.getId(originalPiece) + ",");
				}
			}
		}
		glog.info(filterName + " " + summaryPassedLog.toString() + ";" + summaryFilteredOutLog.toString());
		glog.trace(detailedPassedLog.toString());
		
		if (orig.cells != null) {
			this.cells = new Entity[orig.cells.length];
			for (int h = 0; h < orig.cells.length; h++) {
				Entity hp = CELL_UNSEEN;
				// Unseen cells stay unseen without consulting the filter; the filter can also
				// return null to hide a cell the source sees.
				if (orig.cells[h] != CELL_UNSEEN) {
					if (filter != null) {
						hp = filter.cellFilter(h, orig.cells[h]);
					} else {
						hp = (Entity)orig.cells[h].clone();
					}
				}
				this.getCells()[h] = hp;
			}
		} else {
			this.cells = null;
		}
	}

	/**
	 * A second entity with an id already present makes this throw GainRuntimeException, and the
	 * stored entity stays in place.
	 */
	public void addSharedEntity(Entity e) {
		Integer id = EntityShared.getId(e);
		if (entities.containsKey(id)) {
			throw new GainRuntimeException("id conflict for " + id + " new:" + e + " old:" + entities.get(id));
		} else {
			entities.put(id, e);
		}
	}

	/**
	 * Returns the live array, not a copy; writing into it changes this view.
	 */
	public Entity[] getCells() {
		return cells;
	}

	/**
	 * Copies element by element into the existing array, so its length stays fixed at the board
	 * size; an array of another length is refused.
	 */
	public void setCells(Entity[] cellDescriptors) {
		if (this.cells.length != cellDescriptors.length) {
			throw new RuntimeException("desc size mismatch");
		}
		for (int i = 0; i < cells.length; i++) {
			cells[i] = cellDescriptors[i];
		}
	}

	/**
	 * Transient, so it is not serialized; the first getCellSpace call after deserialization
	 * rebuilds it.
	 */
	private transient CellSpace space;

	public CellSpace getCellSpace() {
		if (space == null) {
			space = this.createSpace();
		}
		return space;
	}

	/**
	 * The pseudo-3D check comes before the plain grid check, so parameters matching both get the
	 * pseudo-3D space. Any other kind returns null, which is not cached, so getCellSpace tries
	 * again on each call.
	 */
	private CellSpace createSpace() {
		BoardParams boardParams = ViewConst.getBoardParams(constViewEntity);
		if (boardParams instanceof HexSpaceParams) {
			HexSpaceParams hbp = (HexSpaceParams)boardParams;
			return new HexCellSpace( new HexGraph(hbp), hbp.interHexDistance);
		} else if (boardParams instanceof OrthoGridWithPseudo3DParams) {
			return new OrthoGridCellSpaceWithPseudo3D((OrthoGridWithPseudo3DParams)boardParams);
		} else if (boardParams instanceof GridParams) {
			return new GridCellSpace( (GridParams)boardParams);		
		}
		return null;
	}

	/**
	 * A null filter passes every entity; the list order follows the hash map's iteration.
	 */
	public ImmutableList<Entity> getEntities(EntityFilter filter) {
		ImmutableList.Builder<Entity> ret = new ImmutableList.Builder<Entity>();
		for (Entity u : entities.values()) {
			if ((filter == null) || filter.pass(u)) {
				ret.add(u);
			}
		}
		return ret.build();
	}

	public List<Integer> getEntityIds(EntityFilter filter) {		
		List<Integer> ret = new LinkedList<Integer>();
		for (Map.Entry<Integer, Entity> u : entities.entrySet()) {
			if ((filter == null) || filter.pass(u.getValue())) {
				// A stored key that differs from the entity's own id is logged, but the key is
				// still returned.
				if (EntityShared.getId(u.getValue()) != u.getKey().intValue()) {
					logger.error("id mismatch:" + u.getKey());
				}
				ret.add(u.getKey());
			}
		}
		return ret;
	}

	public boolean hasEntity(int eid) {
		return entities.containsKey(eid);
	}

	public Entity getEntity(int eid) {
		Entity entity = entities.get(eid);
		// An absent id is logged as an error and null is returned, so callers must check.
		if (entity == null) {
			logger.error("entity not found:" + eid);
		}
		return entity;
	}

	public Entity getPiece(int _pieceID) {
		Entity e = (Entity)getEntity(_pieceID);
		return e;
	}

	public ImmutableList<Entity> getInventoryEntities(int _pieceID) {
		List<Entity> ret = new LinkedList<Entity>();
		Entity holder = getPiece(_pieceID);
		// An inventory id with no entity makes getPiece return null, which ImmutableList.copyOf
		// rejects with a NullPointerException.
		for (int item: PieceShared.getInventory(holder)) {
			ret.add(getPiece(item));
		}
		return ImmutableList.copyOf(ret);
	}

	public ImmutableList<Integer> getVisualInventory(int holderId) {
		List<Integer> ret = new LinkedList<Integer>();
		if (PieceShared.hasInventory(this.getPiece(holderId))) {
			for (int itemId : PieceShared.getInventory(this.getPiece(holderId))) {
				Entity item = this.getPiece(itemId);
				// Items flagged as hidden in a foreign inventory are left out; a holder without an
				// inventory gives an empty list.
				if (!PiecePhysical.isHiddenInForeignInventory(item)) {
					ret.add(itemId);
				}
			}
		}
		return ImmutableList.copyOf(ret);
	}

	public void removeEntity(Integer id) {
		logger.trace("removed:" + id);
		this.entities.remove(id);
	}

	/**
	 * Smallest entity id, or 0 for an empty map; for example, ids 4, 9 and 12 give 4.
	 */
	public int getMinEntityId() {
		if (this.entities.isEmpty()) {
			return 0;
		}
		return Collections.min(entities.keySet());
	}

	protected static final Logger logger = LoggerFactory.getLogger(GainHTGGameView.class.getSimpleName());

	public static EntityFilter unitPiecesOnlyFilter = new EntityFilter.NonNaturePiecesOnly();

	public Set<Integer> getDeploymentZoneForPlayer(String player) {
		Entity vve = this.getVariableViewEntity();
		if (vve == null) {
			throw new RuntimeException("no variable view ?");
		}
		// Maps the player to an area id through the variable view, then to that zone's id set. It
		// returns null with an info log when no area map exists, when the player has no entry, or
		// when the zone entity is missing.
		Map<String, Integer> areas = ViewVar.getDeploymentAreas(vve);
		if (areas == null) {
			logger.info("no deployment zones defined");
			return null;
		}
		Integer deploymentAreaZoneId = areas.get(player);
		if (deploymentAreaZoneId == null) {
			logger.info("no deployment zone defined for player " + player);
			return null;
		}

		return this.getZone(deploymentAreaZoneId);
	}

	public Set<Integer> getZone(int zoneId) {
		Entity zoneEnt = this.getEntity(zoneId);
		// A missing zone entity logs both the error from getEntity and this info line, then yields
		// null.
		if (zoneEnt == null) {
			logger.info("zone entity not found id:" + zoneId);
			return null;
		}
		Set<Integer> deploymentArea = Zone.getZone(zoneEnt);
		return deploymentArea;
	}
}
