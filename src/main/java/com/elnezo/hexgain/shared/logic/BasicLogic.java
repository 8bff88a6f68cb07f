/*
 * Shared game-rule base over a GainHTGGameView. It owns a LocationTracker built from that view and
 * a distance provider from the view's cell space. It answers per-cell ground height, block height
 * and wall queries for vision code, resolves an inventory item to its carrier and that carrier's
 * on-board cell, finds entities present at or deploying to a location, and classifies player
 * relations. Subclasses supply move checking through getMoveResponse, which returns an
 * IMoveResponse. The in-cell slot counter is mutable state held per instance and shared by every
 * caller of that instance.
 */
package com.elnezo.hexgain.shared.logic;

import com.google.common.collect.ImmutableList;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.EntityFilter;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.space.CellVisionInfoProvider;
import com.elnezo.hexgain.shared.space.DistanceProvider;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepGateIn;
import com.elnezo.hexgain.shared.steps.StepMove;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasicLogic implements CellVisionInfoProvider {

	private static final Logger logger = LoggerFactory.getLogger(BasicLogic.class.getSimpleName());
	
	protected final LocationTracker locationTracker;
	
	protected final GainHTGGameView theState;
	protected final DistanceProvider distanceProvider; 
	
	
	public static enum PlayerRelations { OWNED, ALLY, NEUTRAL, ENEMY };
	
	public static final int CANT_MOVE = -1;
	public static final int NODIR=-2;
	
	/**
	 * The tracker is built before the cell check, so it exists even when the state has no cells.
	 * In that case distanceProvider stays null, and getDistanceProvider hands null to its callers.
	 */
	public BasicLogic(final GainHTGGameView _theState){
		this.theState=_theState;
		locationTracker = new LocationTracker(theState);
		int maxh = Integer.MIN_VALUE;
		int minh = Integer.MAX_VALUE;
		if (theState.getCells() != null) {
			for (Entity cell : theState.getCells()){
				if (cell!=GainHTGGameView.CELL_UNSEEN){
					int hexHeight = CellShared.getGroundHeight(cell);
					if (hexHeight<minh){minh = hexHeight;}
					if (hexHeight>maxh){maxh = hexHeight;}
				}
			}
			distanceProvider = theState.getCellSpace().createDistanceProvider();
		}
		else {
			distanceProvider = null;
			logger.warn("no cell descriptors in state provided to logic. logic not created");
		}
	}
	
	public GainHTGGameView getTheState() {
		return theState;
	}
	
	public DistanceProvider getDistanceProvider(){
		return this.distanceProvider;
	}
	
	public LocationTracker getLocationTracker(){
		return locationTracker;
	}
	
	/**
	 * Needs the item to exist and its location to be a LocationInInventory. The holder id from
	 * that location is then looked up as a piece. Either failure logs an error and yields null.
	 */
	protected Entity getCarrier(int itemId){
		Entity item = theState.getPiece(itemId);
		if (item==null){
			logger.error("item not found:"+itemId);
			return null;
		}
		ILocation invLoc = PieceShared.getLocation(item);
		if (!(invLoc instanceof LocationInInventory inventoryLoc)){
			logger.error("item not in inventory:"+item);
			return null;
		}
		Integer goblinId = inventoryLoc.getInventoryHolder();
		Entity carrier = theState.getPiece(goblinId);
		return carrier;
	}
	

	
	public static boolean isOwned(Entity entity, String player){
		String playerA = PieceShared.getPlayerName(entity);
		final PlayerRelations relations = getRelations(playerA, player);
		return relations==PlayerRelations.OWNED; 
	}

	/**
	 * Entries of -1 from getNeighbours are dropped, so the list can hold fewer cells than the
	 * neighbour array.
	 */
	public List<Integer> getValidNeighbourCells(int center){
		final List<Integer> ret = new LinkedList<Integer>();
		for (int nearbyCell : theState.getCellSpace().getNeighbours(center)) {
			if (nearbyCell!=-1) {ret.add(nearbyCell);}
		}
		return ret;
	}
	
	/**
	 * Because getRelations never yields ALLY, this is true only when both entities carry the same
	 * non-null player name other than "N".
	 */
	public static boolean isFriendly(Entity entity, Entity other) {
		String playerA = PieceShared.getPlayerName(entity);
		String playerB = PieceShared.getPlayerName(other);
		PlayerRelations relations = getRelations(playerA, playerB);
		return relations==PlayerRelations.ALLY || relations==PlayerRelations.OWNED; 
	}

	public static boolean isEnemy(Entity entity, String player){
		String playerA = PieceShared.getPlayerName(entity);
		final PlayerRelations relations = getRelations(playerA, player);
		return relations==PlayerRelations.ENEMY;
	}
	
	
	/**
	 * Null or "N" on either side is checked first, so ("N","N") is NEUTRAL rather than OWNED.
	 * Otherwise equal names give OWNED, as with ("red","red"), and any difference gives ENEMY, as
	 * with ("red","blue").
	 */
	public static PlayerRelations getRelations(String playerA, String playerB){
		if (playerA==null || playerB==null || playerA.equals("N") || playerB.equals("N"))	{return PlayerRelations.NEUTRAL;}
		if (playerA.equals(playerB)) {return PlayerRelations.OWNED;}
		return PlayerRelations.ENEMY;
	}

	
	/**
	 * Unseen cells, and descriptors that throw a NullPointerException, both report
	 * Integer.MAX_VALUE, which is above any real ground height.
	 */
	@Override
	public int getHeight(int cellIndex) {
		Entity hex = theState.getCells()[cellIndex];
		if (hex != GainHTGGameView.CELL_UNSEEN) {
			try {
				int hexHeight = CellShared.getGroundHeight(hex);
				return hexHeight;
			} catch (NullPointerException npe) {
				logger.info("bad desc:"+cellIndex+" : "+hex);
				return Integer.MAX_VALUE;
			}
		}
		return Integer.MAX_VALUE;
	}
	
	public static EntityFilter VIEW_BLOCKERS = new ViewBlockers();

	/**
	 * Passes only entities whose physical aspect marks them as affecting hex view.
	 */
	public static class ViewBlockers implements EntityFilter {
		@Override
		public boolean pass(Entity entity) {
			return PiecePhysical.isAffectsHexView(entity);
		}
	};
	
	
	/**
	 * Unseen cells report Integer.MIN_VALUE, the opposite extreme from getHeight, so they sit
	 * below any real block height.
	 */
	@Override
	public int getBlockHeight(int cellIndex) {
		Entity cell = theState.getCells()[cellIndex];
		if (cell != GainHTGGameView.CELL_UNSEEN) {
			return CellShared.getBlockHeight(cell);
		}
		return Integer.MIN_VALUE;
	} 
	
	/**
	 * Unlike the height queries, this has no unseen-cell check; the cell entity goes straight to
	 * CellShared.getWalls.
	 */
	@Override
	public boolean[] getWalls(int cellIndex) {
		final Entity cell = theState.getCells()[cellIndex];
		return CellShared.getWalls(cell);
	}

	public abstract IMoveResponse getMoveResponse(int pieceId, ImmutableList<Step> plan2, boolean simulation, ILocation requestedDestination);
	
	/**
	 * Scans from the end so that the latest StepMove wins. For example, [move A, gate-in, move B]
	 * returns move B. A null plan, or one with no moves, returns null.
	 */
	public static StepMove lastMove(ImmutableList<Step> plan) {
		if (plan!=null) {
			for (int i=plan.size()-1;i>=0;i--) {
				Step s = plan.get(i);
				if (s instanceof StepMove) {
					return (StepMove) s;
				}
			}
		}
		return null;
	}
	
	protected Set<Integer> getFriendlyEntitiesAt(LocationOnBoard loc, final String playerName) {
		return locationTracker.getEntitiesByLocation(loc, new EntityFilter.PlayersPieces(playerName));
	}
	
	/**
	 * Counts piece-box entities that pass the filter and whose plan begins with a StepGateIn to
	 * exactly this location. A null or empty plan, or a gate-in later in the plan, does not count.
	 */
	protected Set<Integer> getEntitiesDeployedTo(LocationOnBoard to, EntityFilter filter) {
		Set<Integer> ret = new HashSet<Integer>();
		
		EntityFilter pieceboxCombined = new EntityFilter.CompositeAndFilter(Arrays.asList(
				EntityFilter.pieceBoxOnly,
				filter
		));
		
		List<Entity> pbPieces = getTheState().getEntities(pieceboxCombined);
		for (Entity entity : pbPieces) {
			ImmutableList<Step> plan = PieceShared.getPlanReadonly(entity);
			boolean isDeployingToThisCell = 	plan!=null && plan.size()>0 && 
												plan.get(0) instanceof StepGateIn && 
												((StepGateIn)plan.get(0)).getGateInLocation().equals(to);
			if (isDeployingToThisCell) {ret.add(EntityShared.getId(entity));}
		}
		
		return ret;
	}
	
	/**
	 * Goes up one level only. If the carrier is itself in an inventory or off board, this logs and
	 * returns null instead of following the chain.
	 */
	public LocationOnBoard getOnBoardLocationByInventoryItem(int itemId) {
		Entity carrier = getCarrier(itemId);
		if (carrier==null) {
			logger.error("cant find carrier for: "+itemId);
			return null;
		}
		ILocation carrierLoc = PiecePhysical.getLocation(carrier);
		if (!(carrierLoc instanceof LocationOnBoard)) {
			logger.error("carrier not on board: "+carrierLoc);
			return null;
		}
		return (LocationOnBoard)carrierLoc;
	}

	/**
	 * Last slot handed out per cell. It only counts calls and is never told when an entity leaves
	 * a slot.
	 */
	private Map<Integer, Integer> inCellEntityDistribution = new HashMap<Integer,Integer>();
	private final static int MAX_IN_CELL_POSITIONS = 6;

	// cycles through the in-cell positions of each cell
	public int getNextFreeInCellLocation(int cell) {
		// The first call for a cell returns 0, and later calls step by one modulo 6. Successive
		// calls return 0, 1, 2, 3, 4, 5, and the seventh wraps back to 0.
		Integer cellTracker = inCellEntityDistribution.get(cell);
		if (cellTracker == null) {
			cellTracker = 0;
		} else {
			cellTracker = (cellTracker +1)%MAX_IN_CELL_POSITIONS;
		}

		inCellEntityDistribution.put(cell, cellTracker);
		return cellTracker;
	}

	/**
	 * The tracker returns a fresh set, so adding the deploying ids here leaves its index
	 * untouched. An id that is both present and deploying appears once.
	 */
	protected Set<Integer> getEntitiesDeployedToOrPresentAt(LocationOnBoard loc, EntityFilter filter){
		final Set<Integer> ret = this.locationTracker.getEntitiesByLocation(loc, filter);
		ret.addAll(getEntitiesDeployedTo(loc, filter));
		return ret;
	}


	
}
