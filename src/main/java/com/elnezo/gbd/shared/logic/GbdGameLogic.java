/*
 * Rules engine for a goblin board game, layered on BasicLogic. It decides whether a requested
 * piece action is legal and how long it takes, returning an IMoveResponse for moves, deployments,
 * equip, drop, head throws, switch use, burning and hiding. It also changes straw fire state and
 * goblin concealment directly. Queries read the shared game view (theState), its cell entities and
 * the inherited location tracker. Moves into cells held by enemy goblins or treasure go to the
 * owned ConflictLogic, which decides the conflict. Goblin movement passes through a fixed series
 * of checks: walls, target cell, no-go and fire, friendly occupancy, then conflict.
 */
package com.elnezo.gbd.shared.logic;

import com.google.common.collect.ImmutableList;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.GainRuntimeException;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.entities.aspects.CellGbdShared;
import com.elnezo.gbd.shared.entities.aspects.GbdScenarioParams;
import com.elnezo.gbd.shared.entities.aspects.GbdViewConst;
import com.elnezo.gbd.shared.entities.aspects.GbdViewVar;
import com.elnezo.gbd.shared.entities.aspects.MatchRuleset;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.filters.GbdEntityTypeFilter;
import com.elnezo.gbd.shared.steps.GbdMoveMod;
import com.elnezo.gbd.shared.steps.StepDisableNim;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.entities.aspects.Zone;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationInPiecebox;
import com.elnezo.hexgain.shared.location.LocationOffBoard;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.BasicLogic;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseIllegal;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;
import com.elnezo.hexgain.shared.space.CellSpace;
import com.elnezo.hexgain.shared.space.algo.BFS;
import com.elnezo.hexgain.shared.space.algo.RankLimitedScanVisitor;
import com.elnezo.hexgain.shared.space.grid.GridCellSpace;
import com.elnezo.hexgain.shared.space.hex.HexCellSpace;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepEquip;
import com.elnezo.hexgain.shared.steps.StepMove;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every response is built from the current view plus, where one is passed, the piece's pending
 * plan, so the same query can give a different answer during planning than during execution.
 */
public class GbdGameLogic extends BasicLogic {

	
	/**
	 * Body slots that equipped items take up; getEquipResponse lets the hand slot hold up to 2
	 * units and the head slot 1.
	 */
	enum ItemSlot {
		hand,
		head
	}
	
	/**
	 * Slot plus the number of units of that slot an item occupies; typeToSlot builds a fresh one
	 * per call, for example CROSSBOW gives hand with count 2.
	 */
	class ItemInfo {
		ItemSlot slot;
		int count;
	}
	
	/**
	 * Logger name is the simple class name, not the fully qualified one.
	 */
	private static final Logger logger = LoggerFactory.getLogger(GbdGameLogic.class.getSimpleName());

	// game settings
    private static final int initialUnassignedGoblinPropPoints = 4;
    public static final int initialCoins = 10;
    public static final int maxCoins = 20;
    /**
     * Used by getGoblinMoveTime: move time works out to 30 divided by speed, truncated to int.
     */
    private static final int cellDistTimeFactor = 30;
    public static final int maxTargetHeight = 10;
    public static final int lanternLightLevel = 3;
    /**
     * Burn counter set on ignition; stepStrawCombustion counts it down one step per call until the
     * straw becomes ash.
     */
    public static final int STRAW_BURN_TURNS = 4;
    
    // game math constants
    public static final double InterCellDistance=100.0;
    /**
     * BFS rank limit, in cell steps, around a deploying treasure in which no other friendly
     * treasure may be present or deploying.
     */
    public static final int MinDistanceBetweenFriendlyTreasures =3;
    /**
     * BFS rank limit, in cell steps, between a friendly goblin and a friendly treasure, checked
     * from both sides during deployment.
     */
    public static final int MinDistanceBetweenTreasureAndFriendlyGoblin =1;
    public static final double GoblinHeightForVisionCalc=10;
    public static final int DeployTime = 10;
    public static final int ThrowHeadTime = 20;
    public static final int HeadRollTime = 10;
    /**
     * Two roll deviations closer than this count as equal, so compareRollRanks falls through to
     * the turn-sign tie-break rather than deciding on floating-point noise.
     */
    private static final double RollAngleTolerance = 0.000001;
    
    public static final int ShootCrossbowTime = 10;
    public static final int LoadCrossbowTime = 10;
    
    public static final int setSwitchTime = 10;
    
    public static final int hideTime = 10;
    
    public static final int MinTurnLength = 10;
    
    public static final int MaxGoblins = 6;
    /**
     * Compared against the cell-space distance between thrower and target cells; the constructor
     * fixes cell spacing at InterCellDistance, so this is three spacings, and a distance of
     * exactly 300 is still allowed.
     */
    public static final double MaxThrowRange = 3*100;//in points or cell size
    public static final double MaxCrossbowShootRange = 4*100;//in points or cell size
    public static final double MinMortarShootRange = 3*100;
    public static final double MaxMortarShootRange = 8*100;

    public static final int BoltFadeInTime=0;
    public static final int BoltFadeOutTime=7;
    public static final int BoltFlightTime=10;
    public static final int SmellFadeInOutTime=7;
    public static final int SmellTraceFadeInOutTime=7;
    
    public static final int ModifiersFadeInTime=5;
    public static final int ModifiersLeadTime=10;
    public static final int ModifiersTailTime=10;
    public static final int ModifiersFadeOutTime=10;

    public static final int ConflictFadeInTime=5;
    public static final int ConflictTime=20;
    public static final int ConflictFadeOutTime=5;
    public static final int StunFadeOutTime=5;

    public static final int LoadMortarTime=10;
    public static final int VisualSoundFadeInTime=5;
    public static final int VisualSoundFadeOutTime=5;
    public static final int MortarShotFadeInTime=5;
    public static final int MortarShotTime=20;
    public static final int MortarShotFadeOutTime=5;
    public static final int MortarShellAscentTime=30;
    public static final int MortarShellFlightTime=150;
    public static final int MortarShellDescentTime=20;
    public static final int MortarShellFadeTime=8;
    public static final int MortarExplosionFadeInTime=5;
    public static final int MortarExplosionTime=20;
    public static final int MortarExplosionFadeOutTime=5;

    private static final int DeployCommandCost = 1;

    /**
     * A cell whose block height equals this value is fully blocked: moves, rolls and
     * isCellPassable all reject it.
     */
    public static final int BLOCK_HEIGHT = 100;
    public static final int NIMBLESS_ACTION_PENALTY = 10;
    public static final int GOBLINS_PER_PLAYER = 10;
    private static final int TECHNICAL_MOVE_TIME = 0;
    /**
     * Time given to a legal move of a goblin back into its owner's piecebox.
     */
    public static final int TO_PIECEBOX_TIME = 10;
    public static final int MAX_TURNS = 60;
    
    /**
     * Captured once in the constructor and used for the BFS scans in the deployment proximity
     * checks; other methods fetch the cell space from theState each time.
     */
    private final CellSpace cellSpace;

    /**
     * Receives this instance so it can query the logic; getGoblinOnBoardMoveResponse consults it
     * whenever a goblin enters a cell.
     */
    private final ConflictLogic conflictLogic = new ConflictLogic(this);
	public ConflictLogic getConflictLogic() {
		return this.conflictLogic;
	}
	/**
	 * Coin price per item type, filled by the static block; a type with no entry here, such as
	 * GOATHEAD, has no price.
	 */
	public final static Map<GbdEntityType, Integer> itemPrices = new HashMap<>();
    static {
    	itemPrices.put(GbdEntityType.LANTERN, 3);
    	itemPrices.put(GbdEntityType.CLUB, 1);
    	itemPrices.put(GbdEntityType.SHIELD, 3);
    	itemPrices.put(GbdEntityType.HELMET, 1);
    	itemPrices.put(GbdEntityType.CROSSBOW, 5);
    	itemPrices.put(GbdEntityType.MORTAR, 5);
    }

	public static int goatsHeadSmell = 4;
    
    /**
     * Trace time grows linearly with smell strength, so goatsHeadSmell of 4 gives 400.
     */
    public static int calcSmellTraceTime(int smell) {
    	return smell*100;
    }

	/**
	 * Starts from 4 points and adjusts for each of four traits (ear, eye, nose, body size): value
	 * 1 adds 2, value 2 adds 1, value 3 subtracts 1, any other value adds nothing. Example: ear 1,
	 * eye 2, nose 3, size 3 gives 4+2+1-1-1 = 5, and all traits at 1 gives the maximum of 12.
	 */
	public static int calcUnassigned(GoblinVisibleProperties vgprops) {
		int ret = initialUnassignedGoblinPropPoints;
		if (vgprops.getEarSize()==1) {
			ret+=2;
		} else if (vgprops.getEarSize()==2) {
			ret++;
		} else if (vgprops.getEarSize()==3) {
			ret--;
		}
		if (vgprops.getEyeSize()==1) {
			ret+=2;
		} else if (vgprops.getEyeSize()==2) {
			ret++;
		} else if (vgprops.getEyeSize()==3) {
			ret--;
		}
		if (vgprops.getNoseSize()==1) {
			ret+=2;
		} else if (vgprops.getNoseSize()==2) {
			ret++;
		} else if (vgprops.getNoseSize()==3) {
			ret--;
		}
		if (vgprops.getSize()==1) {
			ret+=2;
		} else if (vgprops.getSize()==2) {
			ret++;
		} else if (vgprops.getSize()==3) {
			ret--;
		}
		// Result is never negative.
		return Math.max(0, ret);
	}
	
	/**
	 * Adds up getCommandCost for each id, so non-goblins add 0. After the deployment turn, goblins
	 * of wisdom 1, 2 and 3 together cost 3+2+1 = 6; on turn 1 the same three cost 3.
	 */
	public int getTotalMoveCost(Set<Integer> pieces) {
		int totalCost = 0;
		for (int id:pieces) {
			Entity e = getTheState().getPiece(id);
			totalCost+=getCommandCost(e);
		}
		return totalCost;
	}

	/**
	 * Counts plan steps by exact runtime class, so a subclass of a step type gets its own key; a
	 * null plan gives an empty map. Walking backwards does not change the counts.
	 */
	public Map<Class<? extends Step>, Integer> stepTypeCount(ImmutableList<Step> plan) {
		Map<Class<? extends Step>, Integer> ret = new HashMap<>();
		if (plan!=null) {
			for (int i=plan.size()-1 ; i>=0 ; i--) {
				Step s = plan.get(i);
				Integer cur = ret.get(s.getClass());
				if (cur==null) {
					cur=0;
				} 
				cur++;
				ret.put(s.getClass(), cur);
			}
		}
		return ret;
	}

	/**
	 * A goblin that is not on the board gets a response of zeros. Otherwise the response pairs the
	 * number of StepDisableNim steps already in the plan with the goblin's nimbleness.
	 */
	public MoveResponseNimSuppress canDisableNim(int goblinId, ImmutableList<Step> planReadonly) {
		Entity goblin = getTheState().getPiece(goblinId);
		ILocation gobLoc = PieceShared.getLocation(goblin);
		if (!(gobLoc instanceof LocationOnBoard)) {
			return new MoveResponseNimSuppress(0, 0);
		}
		GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(goblin);
		Map<Class <? extends Step>,  Integer> stepTypeCounts = stepTypeCount(planReadonly);
		Integer curNimMod = stepTypeCounts.get(StepDisableNim.class);
		return new MoveResponseNimSuppress(curNimMod==null?0:curNimMod, gup.getNimbleness());
	}
	
	public MoveResponseFeign canFeign(ImmutableList<Step> planReadonly) {

		// Wraps whatever the inherited lastMove finds in the read-only plan.
		return new MoveResponseFeign(lastMove(planReadonly));
	}
	
	/**
	 * Accepts only hex spaces whose hex distance is 100, or grid spaces whose cell width and
	 * height are both 100, because move times and ranges here are computed against
	 * InterCellDistance. Cell spaces of any other type skip the check.
	 */
	public GbdGameLogic(GainHTGGameView theState) {
		super(theState);
		cellSpace = theState.getCellSpace();
		if (cellSpace instanceof HexCellSpace) {
			if (((HexCellSpace)cellSpace).getHexDistance()!=InterCellDistance) {
				throw new RuntimeException("non standard inter-hex distance for GBD");
			}
		} else if (cellSpace instanceof GridCellSpace) {
			if (cellSpace.getCellSize().getHeight()!=InterCellDistance) {
				throw new RuntimeException("non standard cell H distance for GBD");
			}
			if (cellSpace.getCellSize().getWidth()!=InterCellDistance) {
				throw new RuntimeException("non standard cell V distance for GBD");
			}
		}
		// Vision logic is created after the spacing checks and gets this instance, so it can call
		// back into the rules.
		this.visionLogic = new GbdVisionViewLogic(this);
	}
	
	/**
	 * Turn 1 is the deployment turn and uses the scenario's deploy-move count; later turns use
	 * commands-per-turn. A turn number below 1 means the view is corrupt, so it throws.
	 */
	public int getCommandTrackers() {
		Entity vve = getTheState().getVariableViewEntity();
		int turn = ViewVar.getTurnNumber(vve);
		if (turn<1) {
			throw new GainRuntimeException("illegal turn #"+turn);
		}
		Entity cve = getTheState().getConstViewEntity();
		GbdScenarioParams params = GbdViewConst.getGbdScenarioParams(cve);
		return turn == 1 ? params.getNumDeployMoves() : params.getCommandsPerTurn();
	}

	/**
	 * Degrades to MatchRuleset.DEFAULT when there is no state, no const view entity or no scenario
	 * params, so it can be called before a match is fully set up.
	 */
	public MatchRuleset getMatchRuleset() {
		if (theState == null) {
			return MatchRuleset.DEFAULT;
		}
		Entity cve = getTheState().getConstViewEntity();
		if (cve == null) {
			return MatchRuleset.DEFAULT;
		}
		GbdScenarioParams params = GbdViewConst.getGbdScenarioParams(cve);
		return params != null ? params.getRuleset() : MatchRuleset.DEFAULT;
	}

	public boolean isItemAllowed(GbdEntityType itemType) {
		// An untyped entity is never blocked by the ruleset.
		if (itemType == null) {
			return true;
		}
		return getMatchRuleset().isItemAllowed(itemType);
	}
	
	/**
	 * Applies the same turn validation as getCommandTrackers; only turn 1 counts as deployment.
	 */
	public boolean isDeploymentTurn() {
		int turn = ViewVar.getTurnNumber(getTheState().getVariableViewEntity());
		if (turn<1) {
			throw new GainRuntimeException("illegal turn #"+turn);
		}
		return turn==1;
	}

	/**
	 * Non-goblins cost nothing. During deployment every goblin costs 1. After that, cost falls as
	 * wisdom rises: wisdom 1 costs 3, 2 costs 2, 3 costs 1, and any other wisdom throws.
	 */
	public int getCommandCost(final Entity e) {
		if (!PieceGbdShared.isGoblin(e)) {
			return 0;
		}
		//deployment costs 1 command
		if (isDeploymentTurn())
		{
			return 1;
		}
		// Checked only after the deployment-turn branch, so on turn 1 a goblin without unseen
		// properties still costs 1 instead of throwing.
		GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(e);		
		if (gup == null) {
			throw new GainRuntimeException("no props for goblin:"+e);
		}
		switch (gup.getWisdom()) {
		case 1: return 3;//the dumb ones cost 3
		case 2: return 2;//the average cost 2
		case 3: return 1;//the smart costs 1
		default:
			throw new GainRuntimeException("illegal wisdom value:"+gup.getWisdom());
		}
	}

	/**
	 * Returns null if a step from one cell to another is allowed, or a reason string if not. The
	 * destination index is range-checked first, so later code may index the cells array with it. A
	 * from of -1 means there is no origin and skips the wall test. Walls are read only from the
	 * origin cell's wall array at the neighbour direction; a missing array means no walls.
	 */
	private String checkWalls(int from, int to) {
		if (to < 0 || to >= theState.getCells().length) {
			return "internal error:destination type unknown";			
		}
		if (from==-1)
		{
			return null;
		}
		else 
		{
			int dir = theState.getCellSpace().getNeighbourDir(from, to);
			// getNeighbourDir gives -1 for cells that are not neighbours, so only single-step
			// moves pass.
			if (dir == -1) {
				logger.warn("move non adjacant cells. from"+from+" to "+to);
				return "cells not adjacent board";
			}
				Entity fromCell = theState.getCells()[from]; 
				boolean walls[] = CellGbdShared.getWalls(fromCell);
				boolean hasWall = walls!=null && walls[dir];
				if (hasWall) {
					return "wall prevents move";
				}
		}
		return null;
	}

	/**
	 * Reads the tracker count stored for this player in the variable view entity.
	 */
	public int getTotalCommandTrackers(String playerName) {
		Entity vve = theState.getVariableViewEntity();
		int numTrackers = GbdViewVar.getCommandTrackerForPlayer(vve, playerName);
		return numTrackers;
	}
	
	/**
	 * The goblin must share its location with a LIGHT_SWITCH piece. The request is illegal when
	 * the switch's ready flag already equals isSet, so setting a set switch or clearing a clear
	 * one is refused.
	 */
	public IMoveResponse getSwitchActionResponse(int pieceId, boolean isSet) {
		Entity g = theState.getPiece(pieceId);
		if (!PieceGbdShared.isGoblin(g))
		{
			return new MoveResponseIllegal("internal error:non goblin cant swt switch");
		}
		ILocation loc = PieceShared.getLocation(g);
		Set<Integer> here = getLocationTracker().getEntitiesByLocation(loc,
				new GbdEntityTypeFilter(GbdEntityType.LIGHT_SWITCH));
		if (here.isEmpty()) {
			return new MoveResponseIllegal("internal error:cant cant set, no switch here");
		}
		if (here.size()!=1) {
			logger.error("more than one switch in location?"+here);
		}
		// When more than one switch is present, the one that comes first in the set's iteration
		// order is used after the error is logged.
		int switchId = here.iterator().next();
		Entity lightSwitch = theState.getPiece(switchId);
		if (PieceGbdShared.isReady(lightSwitch)==isSet) {
			return new MoveResponseIllegal("internal error:switch already set");
		}
		return new MoveResponseSwitchActionLegal(isSet, switchId, setSwitchTime, "");
	}
	

	/**
	 * Returns the first carried item of the given type, or null for a non-goblin or when none is
	 * carried; despite the local variable name, any item type works.
	 */
	public Entity getWeapon(int pieceId, GbdEntityType type) {
		Entity e = theState.getPiece(pieceId);
		if (!PieceGbdShared.isGoblin(e)) {
			logger.error("not a goblin:"+pieceId);
			return null;
		}
		if (!hasItemOfType(pieceId, type)) {
			return null;
		}
		int crossbowId = getFirstItemOfType(pieceId, type);
		Entity crossbow = theState.getPiece(crossbowId);
		return crossbow;
	}

	/**
	 * Checks run in order: a goathead must be in the goblin's inventory, the goblin must be on the
	 * board, and the target cell must be in its vision FOV. The range check then happens in
	 * getThrowHeadResponse2.
	 */
	public IMoveResponse getThrowHeadResponse(int goblinId, LocationOnBoard target) {
		Integer head = getFirstItemOfType(goblinId, GbdEntityType.GOATHEAD);
		if (head==null)
		{
			return new MoveResponseIllegal("cant throw head, it's not equipped");
		}	
		Entity goblin = theState.getPiece(goblinId);
		ILocation gobLoc = PieceShared.getLocation(goblin);
		if (!(gobLoc instanceof LocationOnBoard))
		{
			return new MoveResponseIllegal("internal error: cant throw head when thrower off-board");
		}	
		Fov visionFov = PieceShared.getFov(goblin, SensorType.Vision);
		if (!visionFov.containsKey(target.getCell()))
		{
			return new MoveResponseIllegal("cant throw head, not in vision FOV");
		}
		LocationOnBoard from = (LocationOnBoard)gobLoc;
		return getThrowHeadResponse2(head, from, target);
	}
	
	/**
	 * Distance is taken between cell indices by the cell space's distance provider; anything
	 * beyond MaxThrowRange is refused, and a legal throw carries ThrowHeadTime and the head's id.
	 */
	private IMoveResponse getThrowHeadResponse2(int headId, LocationOnBoard from, LocationOnBoard to) {
		double rng = getTheState().getCellSpace().createDistanceProvider().getDistance(from.getCell(), to.getCell());
		if (rng>MaxThrowRange)
		{
			return new MoveResponseIllegal("cant throw head, out of range");
		}	
		return new MoveResponseThrowLegal(ThrowHeadTime, headId);
	}

	/**
	 * The cell's single goblin catches the item only if equipping it right now would be legal,
	 * tested with no plan and as an imminent move. Returns null when the cell has no goblin or the
	 * equip check fails. Two goblins in one cell breaks a game invariant, so it throws.
	 */
	public Integer getCatcher(int itemId, LocationOnBoard at) {
		Set <Integer> goblins = locationTracker.getEntitiesByLocation(at, GbdEntityFilters.GoblinOnly);
		if (goblins.size()>1) {
			throw new GainRuntimeException("one goblin per cell is broken: goblins "+goblins+" at "+at);
		}
		for (int goblinId:goblins) {
			// This goes through getEquipResponse, which requires the item to share the goblin's
			// location or still be in the piecebox, so the item must already have landed in this
			// cell.
			if (getMoveResponse(itemId, null, true, new LocationInInventory(goblinId)) instanceof MoveResponseLegal) {
				return goblinId;
			}
		}
		return null;
	}

	public boolean isChalkCircle(LocationOnBoard at) {
		// Any chalk circle counts here, whoever owns it.
		return !locationTracker.getEntitiesByLocation(at, GbdEntityFilters.CirclesOnly).isEmpty();
	}
	
	//Picks the open neighbour of landedAt that an item thrown from thrownFrom rolls into.
	//Cells within 45 degrees of the throw direction are preferred, then cells pointing back, then
	//the sideways ones; within a group the smallest deviation wins, ties go to the negative turn.
	public int getRollCell(int thrownFrom, int landedAt) {
		// With identical cells the throw line has zero length and atan2 gives no meaningful
		// direction.
		if (thrownFrom==landedAt) {
			throw new GainRuntimeException("a roll has no direction: thrown from the landing cell "+landedAt);
		}
		CellSpace cs = theState.getCellSpace();		
		GainPoint from = cs.getCellCenter(thrownFrom);
		GainPoint at = cs.getCellCenter(landedAt);
		
		// Throw direction, in degrees, from the centre of the launch cell to the centre of the
		// landing cell.
		double line = Math.toDegrees(Math.atan2(at.getY() - from.getY(), at.getX() - from.getX()));
		
		Integer best = null;
		double[] bestRank = null;
		for (int cell : getOpenRollCells(landedAt)) {
			GainPoint c = cs.getCellCenter(cell);
			double turn = Math.IEEEremainder(
					Math.toDegrees(Math.atan2(c.getY() - at.getY(), c.getX() - at.getX())) - line, 360.0);
			double[] rank = getRollRank(turn);
			// A candidate must be strictly better to replace the current best, so on a complete
			// tie the one that comes first from getOpenRollCells wins. Example: if the cell
			// straight ahead (turn 0) is closed, a cell at 180 (group 1, deviation 0) beats cells
			// at plus or minus 90 (group 2).
			if (bestRank == null || compareRollRanks(rank, bestRank) < 0)
			{
				best = cell;
				bestRank = rank;
			}
		}
		// Reached only when every neighbour of the landing cell is walled off, fully blocked, out
		// of bounds or holds a circle.
		if (best == null) {
			throw new GainRuntimeException("no open cell for a roll from the chalk circle at " + landedAt);
		}
		return best;
	}

	/**
	 * Neighbours from the inherited getValidNeighbourCells, kept only when no wall of the origin
	 * cell faces them, they are not fully blocked, not out of bounds, and hold no chalk circle of
	 * any owner.
	 */
	public List<Integer> getOpenRollCells(int from)
	{
		List<Integer> open = new LinkedList<>();
		for (int cell : getValidNeighbourCells(from)) {
			Entity cellEntity = theState.getCells()[cell];
			if (checkWalls(from, cell) == null && CellShared.getBlockHeight(cellEntity) != BLOCK_HEIGHT
					&& CellGbdShared.getGbdCellType(cellEntity) != CellGbdShared.GbdCellType.OUTOFBOUNDS
					&& !isChalkCircle(new LocationOnBoard(cell)))
			{
				open.add(cell);
			}
		}
		return open;
	}

	/**
	 * Returns {group, deviation, sign flag}. Group 0 is within 45 degrees of straight ahead, group
	 * 1 is within 45 degrees of straight back, group 2 is sideways. The deviation is measured from
	 * the centre of the group's own cone. The flag is 0 for negative turns and 1 otherwise. The
	 * thresholds are padded by 1e-6 so that exactly 45 and exactly 135 fall into groups 0 and 1.
	 * Example: turn 135 gives {1, 45, 1}, and turn -90 gives {2, 0, 0}.
	 */
	private static double[] getRollRank(double turn) {
		double off = Math.abs(turn);
		double clockwise = turn < 0 ? 0 : 1;
		if (off <= 45.000001) {
			return new double[] { 0, off, clockwise };
		}
		if (off >= 134.999999) {
			return new double[] { 1, 180 - off, clockwise };
		}
		return new double[] { 2, Math.abs(off - 90), clockwise };
	}

	/**
	 * Compares lexicographically: group first, then deviation with RollAngleTolerance, then the
	 * sign flag, so a negative turn beats a positive one at equal deviation.
	 */
	private static int compareRollRanks(double[] a, double[] b) {
		if (a[0] != b[0]) {
			return Double.compare(a[0], b[0]);
		}
		if (Math.abs(a[1] - b[1]) > RollAngleTolerance) {
			return Double.compare(a[1], b[1]);
		}
		return Double.compare(a[2], b[2]);
	}
	
	/**
	 * Walks the plan from the end and skips StepMoves whose mod is a feigning GbdMoveMod. Returns
	 * the latest StepMove that remains, or null when there is none or the plan is null. A StepMove
	 * with a non-Gbd mod always counts.
	 */
	private static StepMove lastNonFeignMove(ImmutableList<Step> plan) {
		if (plan != null) {
			for (int i = plan.size() - 1; i >= 0; i--) {
				Step s = plan.get(i);
				if (s instanceof StepMove sm) {
					if (sm.getMoveMod() instanceof GbdMoveMod) {
						GbdMoveMod gmm = (GbdMoveMod) sm.getMoveMod();
						if (gmm.isFeign()) {
							continue;
						}
					}
					return (StepMove) s;
				}
			}
		}
		return null;
	}
	
	/**
	 * Handles two target kinds. Moving to the owner's own piecebox is legal and takes
	 * TO_PIECEBOX_TIME, while a foreign box is refused. Moving onto the board is either a
	 * deployment from the piecebox or a move that starts from the current position, or from the
	 * plan's last real destination.
	 */
	private IMoveResponse getGoblinMoveResponse(int pieceId, ImmutableList<Step> optionalPlan, boolean isImminent, ILocation target) {
		Entity goblin = theState.getPiece(pieceId);
		String owner = PieceShared.getPlayerName(goblin);

		if (target instanceof LocationInPiecebox) {
			LocationInPiecebox lip = (LocationInPiecebox) target;
			if (!lip.getPlayer().equals(owner)) {
				return new MoveResponseIllegal("internal error: foreign piecebox");
			} else {
				return new MoveResponseLegal(TO_PIECEBOX_TIME, null);
			}
		}
		if (target instanceof LocationOnBoard) {
			
			// A TREASURE piece aiming at the board is refused here, before its current location is
			// looked at.
			boolean isTreasure = PieceGbdShared.getGbdEntityType(goblin)==GbdEntityType.TREASURE;
			if (isTreasure)
			{
				return new MoveResponseIllegal("treasures can only deploy, not move");
			}
			LocationOnBoard to = (LocationOnBoard) target;
			int cell = to.getCell();
			
			// Range-checks the cell index before the cells array is read.
			if (cell < 0 || cell >= theState.getCells().length) {
				return new MoveResponseIllegal("internal error: bad cell#");
			}
			Entity toCell = theState.getCells()[cell];
			if (CellShared.getBlockHeight(toCell)==BLOCK_HEIGHT) {
				return new MoveResponseIllegal(String.format("blocks at %d prevents move", cell));				
			}		
			ILocation curLoc = PieceShared.getLocation(goblin);
			//deploy case
			if (curLoc instanceof LocationInPiecebox) {
				return getDeployResponse(pieceId, owner, to);
			}
			if (!(curLoc instanceof LocationOnBoard)) {
				return new MoveResponseIllegal(String.format("internal error:current location is invalid:%s", curLoc));				
			} else {
				//in case of multiple-move-in-plan don't take the current location, take the previous step destination location.
				if (optionalPlan!=null) {
					//don't use the location data from a feigning mod, it's just a pretender.
					StepMove lastMove = lastNonFeignMove(optionalPlan);
					if (lastMove!=null) {
						curLoc = lastMove.getDestination();
					}
				}
				return getGoblinOnBoardMoveResponse(pieceId, owner, (LocationOnBoard)curLoc, to, isImminent);
			}
		}
		// Any target that is neither a piecebox nor a board location ends here.
		return new MoveResponseIllegal("internal error:destination type unknown");			
	}
	
	@Override
	public IMoveResponse getMoveResponse(int pieceId, ImmutableList<Step> optionalPlan, boolean isImminent, ILocation target) {
		Entity piece = theState.getPiece(pieceId);
		if (piece == null) {
			logger.error("piece not found : "+pieceId);
			return new MoveResponseIllegal("internal error: piece not found");
		}
		if (PieceGbdShared.getGbdEntityType(piece)==null) {
			return new MoveResponseLegal(0, null);
		}
		if (target==LocationOffBoard.theSingleLocationOffBoard) {
			return new MoveResponseLegal(0, null);
		}
		if (target instanceof LocationAttached) {
			return new MoveResponseLegal(0, null);
		}
		if (isItem(piece)) {
			return getItemMoveResponse(target, optionalPlan, pieceId);
		}
		
		if (PieceGbdShared.isGoblin(piece)){
			return getGoblinMoveResponse(pieceId, optionalPlan, isImminent, target);
		}
		return new MoveResponseLegal(0, null);
	}

	/**
	 * Goblins of this player that the location tracker places in the cell.
	 */
	private Set<Integer> getFriendlyGoblinsAt(LocationOnBoard loc, String playerName) {
		return locationTracker.getEntitiesByLocation(loc, GbdEntityFilters.getFriendlyGoblinFilter(playerName));
	}

	/**
	 * Shared by move and deploy: the target cell must be inside the board (not out-of-bounds)
	 * and must not hold a chalk circle friendly to the owner.
	 */
	private IMoveResponse checkMoveOrDeployTargetCell(int pieceId, LocationOnBoard to, String owner) {
		// Callers reach this only after the index was range-checked, either in
		// getGoblinMoveResponse or in checkWalls. Returns null when the cell passes.
		Entity toCell = theState.getCells()[to.getCell()];
		CellGbdShared.GbdCellType type = CellGbdShared.getGbdCellType(toCell);
		if (type==CellGbdShared.GbdCellType.OUTOFBOUNDS) {
			return new MoveResponseIllegal("target cell outside board");
		}
		//a goblin may not enter a chalk circle friendly to its owner.
		if (!locationTracker.getEntitiesByLocation(to, GbdEntityFilters.getFriendlyChalkCircle(owner)).isEmpty()) {
			return new MoveResponseIllegal(String.format("a goblin cannot enter its own chalk circle (cell %d)", to.getCell()));
		}
		return null;
	}
	
	/**
	 * Runs cheap rejections first: walls and adjacency, the shared target-cell rules, then the
	 * no-go and fire rules. A friendly goblin already in the target cell is refused when
	 * executing; during planning it is only noted as a hazard. Last, ConflictLogic judges the
	 * enemy goblins or treasure in the cell together with the mover. The hazard text reaches the
	 * caller only through the plain legal response.
	 */
	private IMoveResponse getGoblinOnBoardMoveResponse(int goblinId, String owner, LocationOnBoard from, LocationOnBoard to,
			boolean isImminent) {
		StringBuilder hazard = new StringBuilder();

		String moveResult = checkWalls(from.getCell(),to.getCell());
		if (moveResult!=null) {
			return new MoveResponseIllegal(moveResult);				
		}
		IMoveResponse targetMr = checkMoveOrDeployTargetCell(goblinId, to, owner);	
		if (targetMr!=null) {
			return targetMr;
		}
		
		targetMr = checkMoveOnlyTargetCell(to);
		if (targetMr!=null) {
			return targetMr;
		}
		
		//bumping into a friendly goblin is illegal only for imminent moves (executing a move, not planning).
		if (!getFriendlyGoblinsAt(to, owner).isEmpty()) {
			if (isImminent) {//when client check this in planning phase, it should be legal
				return new MoveResponseIllegal("goblin moved into cell already occupied by friendly goblin");
			} else {
				hazard.append("goblin moved into cell already occupied by friendly goblin");				
			}
		}
		
		Entity goblin = getTheState().getPiece(goblinId);
		Set<Integer> conflictedPieces = locationTracker.getEntitiesByLocation(to, GbdEntityFilters.getEnemyGoblinsOrTreasure(owner));
		// A moving goblin must carry a Vision FOV; its absence is treated as a broken state and
		// throws, not as an illegal move.
		if (!PieceShared.hasFov(goblin, SensorType.Vision)) {
			throw new RuntimeException("unexpected : moving piece should have a FOV");
		}		
		//add the moving goblin to the conflict list, if not in there already, so logic will handle both cases
		if (!conflictedPieces.add(goblinId)) {
			logger.error("not expected : conflicted already contain moving piece ?"+conflictedPieces);
		}
		int moveTime = getGoblinMoveTime(goblinId);
		boolean isFeign = PieceGbdShared.getGoblinState(goblin).isFeignMode();
		ConflictAttackerInfo cai= new ConflictAttackerInfo(goblinId, isFeign, from);
		IConflictResult cri = conflictLogic.checkConflict(to, conflictedPieces, cai);
		if (cri!=null) {
			// A feign with nothing to feign against makes the whole move illegal; any other
			// conflict result makes it legal with an expected conflict.
			if (cri instanceof ConflictResultFeignFailed) {
				return new MoveResponseIllegal("feign failed, no target found");				
			}
			return new MoveResponseConflictExpected(moveTime, cri);				
		}
		
		return new MoveResponseLegal(moveTime, hazard.toString());				
		
	}
	
	/**
	 * Target-cell checks for plain movement only.
	 * 
	 * Deployment logic doesn't use this.
	 */
	private IMoveResponse checkMoveOnlyTargetCell(LocationOnBoard to) {
		Set<Integer> noGoZoneIds = ViewVar.getTagMapping(getTheState().getVariableViewEntity(), "NOGO_ZONE");
		for (int noGoZoneId:noGoZoneIds)
		{
			Set<Integer> noGoZone = Zone.getZone(getTheState().getPiece(noGoZoneId));
			if (noGoZone.contains(to.getCell())) {
				return new MoveResponseIllegal(String.format("moved to cell %d outside limit", to.getCell()));
			}			
		}
		Entity straw = getStrawAt(to);
		if (straw!=null && PieceGbdShared.isBigFire(straw)) {
			return new MoveResponseIllegal("cell is consumed by raging fire");
		}
		return null;
	}
	
	/**
	 * Time for one cell step: 3000 divided by speed times 100, truncated. Speed 1 gives 30, speed
	 * 2 gives 15, speed 3 gives 10. Missing properties throw.
	 */
	public int getGoblinMoveTime(int goblinId) {
		Entity goblin = getTheState().getPiece(goblinId);
		GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(goblin);
		if (gup==null) {
			throw new RuntimeException("internal error: no properties");
		}
		return (int)(cellDistTimeFactor*100/((double)gup.getSpeed()*InterCellDistance));
	}

	/**
	 * Sends treasures to the treasure spacing rules and every other piece type to the goblin
	 * deployment rules.
	 */
	private IMoveResponse getDeployResponse(int pieceId, String owner, LocationOnBoard to) {
		Entity piece = theState.getPiece(pieceId);
		boolean isTreasure = PieceGbdShared.getGbdEntityType(piece)==GbdEntityType.TREASURE;
		
		if (isTreasure) {
			return getTreasureDeployResponse(pieceId, owner, to);
		} else {
			return getGoblinDeployResponse(pieceId, owner, to);
		}
	}

	/**
	 * A deploying goblin must target its owner's deployment zone, and no other goblin may already
	 * be in or deploying to that cell (the piece itself is ignored). It must then pass the shared
	 * target-cell rules and must not be within MinDistanceBetweenTreasureAndFriendlyGoblin of a
	 * friendly treasure. A player with no deployment zone is a setup error, so it throws.
	 */
	private IMoveResponse getGoblinDeployResponse(int pieceId, String owner, LocationOnBoard to) {
		//wrong deploy zone
		Set<Integer> deployment = theState.getDeploymentZoneForPlayer(owner);
		if (deployment==null) {
			throw new RuntimeException("cant find deployment zone");
		}
		if (!deployment.contains(to.getCell())) {
			return new MoveResponseIllegal("out of deployment zone");
		}
		
		//all targets are free
		Set<Integer> deployingHere = getEntitiesDeployedToOrPresentAt(to, GbdEntityFilters.GoblinOnly);
		deployingHere.remove(pieceId);
		if (!deployingHere.isEmpty()) {
			return new MoveResponseIllegal("someone already deploys there");	
		}

		IMoveResponse targetMr = checkMoveOrDeployTargetCell(pieceId, to, owner);
		if (targetMr!=null) {
			return targetMr;
		}
		if (checkTreasureProximity(to, owner)) {
			return new MoveResponseIllegal("goblin deployed too near a treasure");
		}
		return new MoveResponseLegal(DeployTime, "");	
	}

	

	/**
	 * True when getFirstItemOfType finds anything, so it shares that method's handling of a
	 * missing goblin.
	 */
	public boolean hasItemOfType(int goblinId, GbdEntityType type) {
		return getFirstItemOfType(goblinId, type)!=null;
	}

	/**
	 * Scans the inventory entities in the order the view returns them and gives back the id of the
	 * first match; it returns null for a missing goblin or when nothing matches.
	 */
	public Integer getFirstItemOfType(int goblinId, GbdEntityType type) {
		if (getTheState().getPiece(goblinId)==null) {
			return null;
		}
		for (Entity item : getTheState().getInventoryEntities(goblinId)) {
			if (PieceGbdShared.getGbdEntityType(item) == type) {
				return EntityShared.getId(item);
			}
		}
		return null;
	}

	/**
	 * Returns null when there is no location or location tracker. When several straw pieces share
	 * the location, the first in the set's iteration order is returned.
	 */
	public Entity getStrawAt(ILocation loc) {
		if (loc==null || getLocationTracker()==null) return null;
		Set<Integer> strawPieces = getLocationTracker().getEntitiesByLocation(loc, 
				new GbdEntityTypeFilter(GbdEntityType.STRAW));
		if (strawPieces==null || strawPieces.isEmpty()) return null;
		int strawId = strawPieces.iterator().next();
		return getTheState().getPiece(strawId);
	}

	/**
	 * True only for straw that is present and neither burning nor ash, which is what both burning
	 * and hiding require.
	 */
	public boolean hasStrawAt(ILocation loc) {
		Entity straw = getStrawAt(loc);
		return straw != null && !PieceGbdShared.isBurning(straw) && !PieceGbdShared.isAsh(straw);
	}

	public Set<Integer> getGoblinsAt(ILocation loc) {
		// With no location or tracker the result is an immutable empty set.
		if (loc == null || getLocationTracker() == null) return Collections.emptySet();
		return getLocationTracker().getEntitiesByLocation(loc, GbdEntityFilters.GoblinOnly);
	}

	/**
	 * False for an index out of range, a missing cells array or a null cell; otherwise it checks
	 * only block height and bounds, not walls or chalk circles.
	 */
	public boolean isCellPassable(int cellIndex) {
		if (cellIndex < 0 || getTheState().getCells() == null || cellIndex >= getTheState().getCells().length) return false;
		Entity cell = getTheState().getCells()[cellIndex];
		if (cell == null) return false;
		return CellShared.getBlockHeight(cell) != BLOCK_HEIGHT
				&& CellGbdShared.getGbdCellType(cell) != CellGbdShared.GbdCellType.OUTOFBOUNDS;
	}


	/**
	 * Ash cannot be relit. Calling this on straw that is already burning resets its counter to
	 * STRAW_BURN_TURNS. A fresh fire starts at light level 1.
	 */
	public void igniteStrawState(Entity straw) {
		if (straw == null || PieceGbdShared.isAsh(straw)) return;
		PieceGbdShared.setBurnTurns(straw, STRAW_BURN_TURNS);
		PieceGbdShared.setAsh(straw, false);
		PiecePhysical.setLightSourceLevel(straw, 1);
	}

	/**
	 * Performs one burn tick on burning straw. From ignition the counter goes 4, then 3 and 2 at
	 * lantern light, then 1 at light level 1, then 0, which is dark and turns the straw to ash. So
	 * the glow pattern is 1, 3, 3, 1, out.
	 */
	public void stepStrawCombustion(Entity straw) {
		if (straw == null || !PieceGbdShared.isBurning(straw)) return;
		int remaining = PieceGbdShared.getBurnTurns(straw) - 1;
		PieceGbdShared.setBurnTurns(straw, remaining);
		if (remaining == STRAW_BURN_TURNS -1 || remaining == STRAW_BURN_TURNS - 2) {
			PiecePhysical.setLightSourceLevel(straw, lanternLightLevel);
		} else if (remaining ==  1) {
			PiecePhysical.setLightSourceLevel(straw, 1);
		} else {
			PiecePhysical.setLightSourceLevel(straw, 0);
			PieceGbdShared.setAsh(straw, true);
		}
	}

	/**
	 * Each call advances every straw entity by exactly one tick; straw that is not burning is left
	 * as it is by stepStrawCombustion.
	 */
	public void processStrawCombustion() {
		for (Entity straw : getTheState().getEntities(GbdEntityFilters.StrawOnly)) {
			stepStrawCombustion(straw);
		}
	}

	//Lanterns can be used to ignite straw.
	public boolean canBurn(Entity goblin) {
		// Null and non-goblin entities can never burn.
		if (goblin == null || !PieceGbdShared.isGoblin(goblin)) return false;
		return hasItemOfType(EntityShared.getId(goblin), GbdEntityType.LANTERN);
	}

	/**
	 * Needs a lantern-carrying goblin standing on unburnt straw; a legal burn takes 10 time units.
	 */
	public IMoveResponse getBurnResponse(int pieceId) {
		Entity g = theState.getPiece(pieceId);
		if (!canBurn(g)) {
			return new MoveResponseIllegal("need a lantern to burn straw");
		}
		ILocation loc = PieceShared.getLocation(g);
		if (!hasStrawAt(loc)) {
			return new MoveResponseIllegal("no unburnt straw here to burn");
		}
		return new MoveResponseBurnLegal(10, "");
	}

	/**
	 * Only goblins whose visible size is 1 can hide.
	 */
	public boolean canHide(Entity goblin) {
		if (goblin == null || !PieceGbdShared.isGoblin(goblin)) return false;
		GoblinVisibleProperties vis = PieceGbdShared.getGoblinVis(goblin);
		return vis != null && vis.getSize() == 1;
	}

	/**
	 * Checked in order: the ruleset must enable straw concealment, the goblin must be able to
	 * hide, it must not already be concealed, and it must stand on unburnt straw. A legal hide
	 * takes 10 time units.
	 */
	public IMoveResponse getHideResponse(int pieceId) {
		if (!getMatchRuleset().isStrawConcealmentEnabled()) {
			return new MoveResponseIllegal("straw concealment is not enabled in this match");
		}
		Entity g = theState.getPiece(pieceId);
		if (!canHide(g)) {
			return new MoveResponseIllegal("this goblin cannot hide in straw");
		}
		if (PieceGbdShared.isConcealed(g)) {
			return new MoveResponseIllegal("goblin is already hidden in straw");
		}
		ILocation loc = PieceShared.getLocation(g);
		if (!hasStrawAt(loc)) {
			return new MoveResponseIllegal("no straw here to hide in");
		}
		return new MoveResponseHideLegal(10, "");
	}

	/**
	 * Sets concealment both on the piece flag and on the goblin state object, and the two must
	 * stay in step. If the goblin cannot hide here, it clears both instead of leaving an old flag
	 * in place.
	 */
	public void hideGoblin(Entity goblin) {
		if (canHide(goblin) && hasStrawAt(PieceShared.getLocation(goblin))) {
			PieceGbdShared.setConcealed(goblin, true);
			PieceGbdShared.getGoblinState(goblin).setConcealed(true);
			return;
		}
		breakConcealment(goblin);
	}

	/**
	 * Clears both concealment stores; it assumes the goblin has a state object.
	 */
	public void breakConcealment(Entity goblin) {
		if (goblin == null) return;
		PieceGbdShared.setConcealed(goblin, false);
		PieceGbdShared.getGoblinState(goblin).setConcealed(false);
	}

	/**
	 * Never conceals a goblin, only uncovers it. For example, once the straw under a hidden goblin
	 * starts burning, hasStrawAt turns false and concealment is broken.
	 */
	public void updateGoblinConcealment(Entity goblin) {
		if (goblin == null) return;
		if (!canHide(goblin) || !hasStrawAt(PieceShared.getLocation(goblin))) {
			breakConcealment(goblin);
		}
	}

	
	/**
	 * True when any cell that the BFS reaches within MinDistanceBetweenTreasureAndFriendlyGoblin
	 * steps of the target holds a friendly treasure or has one deploying to it.
	 */
	private boolean checkTreasureProximity(LocationOnBoard to, String owner) {
		BFS bfs = new BFS(cellSpace);
		RankLimitedScanVisitor treasuresInArea = new RankLimitedScanVisitor(MinDistanceBetweenTreasureAndFriendlyGoblin);
		//look for friendly treasures within that distance
		for (int cell : bfs.scan(to.getCell(), treasuresInArea).keySet()) {
			Set<Integer> friendlyTreasureHere = getEntitiesDeployedToOrPresentAt(new LocationOnBoard(cell),
					GbdEntityFilters.getFriendlyTreasureFilter(owner));
			if (!friendlyTreasureHere.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two scans from the target: no other friendly treasure within
	 * MinDistanceBetweenFriendlyTreasures steps (the treasure itself is ignored), then no friendly
	 * goblin within MinDistanceBetweenTreasureAndFriendlyGoblin steps. A legal deployment takes
	 * DeployTime.
	 */
	private IMoveResponse getTreasureDeployResponse(int pieceId, String owner, LocationOnBoard to) {
		BFS bfs = new BFS(cellSpace);
		RankLimitedScanVisitor treasureArea = new RankLimitedScanVisitor(MinDistanceBetweenFriendlyTreasures);
		//look for other friendly treasures within that distance
		for (int cell : bfs.scan(to.getCell(), treasureArea).keySet()) {
			Set<Integer> friendlyTreasureHere = getEntitiesDeployedToOrPresentAt(new LocationOnBoard(cell),
					GbdEntityFilters.getFriendlyTreasureFilter(owner));
			//don't count self
			friendlyTreasureHere.remove(pieceId);
			if (!friendlyTreasureHere.isEmpty()) {
				return new MoveResponseIllegal("treasure deployed too near another");				
			}
		}
		RankLimitedScanVisitor goblinArea = new RankLimitedScanVisitor(MinDistanceBetweenTreasureAndFriendlyGoblin);
		//look for friendly goblins within that distance
		for (int cell : bfs.scan(to.getCell(), goblinArea).keySet()) {
			Set<Integer> friendlyGoblinsHere = getEntitiesDeployedToOrPresentAt(new LocationOnBoard(cell),
					GbdEntityFilters.getFriendlyGoblinFilter(owner));
			if (!friendlyGoblinsHere.isEmpty()) {
				return new MoveResponseIllegal("treasure deployed too near a goblin");				
			}
		}
		return new MoveResponseLegal(DeployTime, "");
	}

	/**
	 * Routes by target and current place. A target in an inventory means equip. An item currently
	 * carried means drop at the target. A goathead lying on the board and aimed at another board
	 * cell means a throw from where it lies. Any other combination throws.
	 */
	private IMoveResponse getItemMoveResponse(ILocation target, ImmutableList<Step> optionalPlan, Integer itemId) {
		Entity item = getTheState().getPiece(itemId);
		ILocation curLoc = PieceShared.getLocation(item);
		if (target instanceof LocationInInventory) 
		{
			return getEquipResponse((LocationInInventory)target, optionalPlan, itemId);						
		} else if (curLoc instanceof LocationInInventory){//drop item 
		
			return getDropResponse((LocationOnBoard)target, itemId);
		}
		else {// throw the item somewhere on the board
			boolean isHead = PieceGbdShared.getGbdEntityType(item)==GbdEntityType.GOATHEAD;
			if (isHead && target instanceof LocationOnBoard) {
				if (!(curLoc instanceof LocationOnBoard)) {
					return new MoveResponseIllegal("internal error: cant throw head when it's not on board (server, after drop)");
				}				
				return getThrowHeadResponse2(itemId, (LocationOnBoard)curLoc, (LocationOnBoard)target);
			}
		}
		throw new RuntimeException("unexpected target for item:"+target);
	}

	/**
	 * getCarrier must find a holder, the holder's current inventory (plan ignored) must contain
	 * the item, and the target must equal the holder's location. A legal drop takes no time.
	 */
	private IMoveResponse getDropResponse(LocationOnBoard target, Integer itemId) {
		Entity goblin = getCarrier(itemId);
		if (goblin == null) {
			return new MoveResponseIllegal("cant drop, item not equipped (item location not in-inventory)");				
		}
		ImmutableList<Integer> inventory = getInventory(goblin, null);
		if (!inventory.contains(itemId)) {
			return new MoveResponseIllegal("internal error: cant drop, item not equipped (holder inventory does not match item)");				
		}
		ILocation holderLoc = PieceShared.getLocation(goblin);
		if (!holderLoc.equals(target)) {
			return new MoveResponseIllegal(" cant drop not to owner location");				
		}
		return new MoveResponseLegal(0, "");
	}

	/**
	 * Checked in order: both pieces exist; the item has no plan; the item is in the piecebox or at
	 * the goblin's location; it has a type allowed by the ruleset; it is not already in the
	 * inventory, counting equips pending in the plan. After that the type and slot limits apply. A
	 * legal equip takes no time.
	 */
	private IMoveResponse getEquipResponse(LocationInInventory lii, ImmutableList<Step> optionalPlan, Integer itemId) {
		Integer goblinId = lii.getInventoryHolder();
		Entity goblin = theState.getPiece(goblinId);
		if (goblin == null) {
			logger.error("goblin not found : "+goblinId);
			return new MoveResponseIllegal("internal error: piece not found");
		}
		Entity item = theState.getPiece(itemId);
		if (item == null) {
			logger.error("item not found : "+itemId);
			return new MoveResponseIllegal("internal error: piece not found");
		}
		if (PieceShared.hasPlan(item)) {
			throw new RuntimeException("items should not have plans");
		}

		ILocation itemLoc = PieceShared.getLocation(item);
		ILocation gobLoc = PieceGbdShared.getLocation(goblin);
		boolean itemFromPiecebox = itemLoc instanceof LocationInPiecebox ;
		boolean inSamePlace = itemLoc.equals(gobLoc); 
		if (!itemFromPiecebox && !inSamePlace) {
			return new MoveResponseIllegal(String.format("inernal error: cant equip due to location mismatch. item:%s goblin:%s", itemLoc, gobLoc));
		}

		GbdEntityType type = PieceGbdShared.getGbdEntityType(item);
		if (type==null) {
			return new MoveResponseIllegal("internal error: cant equip non item entity");
		}
		if (!isItemAllowed(type)) {
			return new MoveResponseIllegal(String.format("Item %s is prohibited by match ruleset", type.name()));
		}
		ItemInfo reqSlotAndCount = typeToSlot(type, true);
		if (reqSlotAndCount==null) {
			throw new GainRuntimeException("bad item type");
		}

		ImmutableList<Integer> inventory = getInventory(goblin, optionalPlan);

		if (inventory.contains(itemId)) {
			return new MoveResponseIllegal(String.format("cant equip, item %d already equipped", itemId));				
		}

		Map<ItemSlot, Integer> countPerSlot = new HashMap<>();
		Map<GbdEntityType, Integer> countPerType = new HashMap<>();
		getCurrentItemCountPerSlotAndType(inventory, countPerSlot, countPerType);
		
		// At most one item per type, and this check comes before slot capacity, so a second helmet
		// is refused here rather than as a full head slot.
		if (countPerType.get(type)!=null)//already have one
		{
			return new MoveResponseIllegal(String.format("cant equip, already have an item of type %s", type ));				
		}
		
		int curReqSlotCount = countPerSlot.containsKey(reqSlotAndCount.slot) ? countPerSlot.get(reqSlotAndCount.slot) : 0;
		int totalOnSlotAfterAddingReq = curReqSlotCount + reqSlotAndCount.count;
		// Hands hold 2 units and the head holds 1. Example: a club (1) plus a crossbow (2) gives 3
		// and is refused, while a club plus a lantern gives 2 and is allowed.
		boolean tooManyItems = reqSlotAndCount.slot==ItemSlot.hand ? totalOnSlotAfterAddingReq > 2 : totalOnSlotAfterAddingReq > 1;
		if (tooManyItems) {
			return new MoveResponseIllegal(String.format("cant equip, slot %s already has %d item(s)",reqSlotAndCount.slot, curReqSlotCount));				
		}
		
		return new MoveResponseLegal(0, "");
	}


	/**
	 * Current inventory followed by the item id of every StepEquip in the plan, in plan order.
	 * Planned drops are not subtracted, and the result is an immutable copy.
	 */
	public static ImmutableList<Integer> getInventory(Entity goblin, ImmutableList<Step> optionalPlan) {
		List<Integer> currentlyEquipped = PieceShared.getInventory(goblin);
		List<Integer> ret = new LinkedList<>(currentlyEquipped);
		if (optionalPlan != null) {
			for (Step s : optionalPlan) {
				if (s instanceof StepEquip) {
					StepEquip se = (StepEquip) s;
					ret.add(se.getItemId());
				}
			}
		}
		return ImmutableList.copyOf(ret);
	}

	/**
	 * Fills the two caller-supplied maps. Slot counts add each item's unit count, so a mortar
	 * alone adds 2 to hand. An inventory entry that is not an item throws.
	 */
	private void getCurrentItemCountPerSlotAndType(List<Integer> inventory,
			Map<ItemSlot, Integer> countPerSlot, Map<GbdEntityType, Integer> countPerType) {
		for (int itemAlreadyEquippedId : inventory) {
			Entity itemAlreadyEquipped = theState.getPiece(itemAlreadyEquippedId);
			GbdEntityType type = PieceGbdShared.getGbdEntityType(itemAlreadyEquipped);
			Integer curTypeCount = countPerType.get(type);
			curTypeCount = curTypeCount==null ? 1 : curTypeCount+1;
			countPerType.put(type, curTypeCount);
			ItemInfo slotAreadyEquipped = typeToSlot(type, true);
			if (slotAreadyEquipped==null) {
				throw new GainRuntimeException("bad item type");
			}
			Integer curSlotCount = countPerSlot.get(slotAreadyEquipped.slot);
			curSlotCount = curSlotCount == null ? slotAreadyEquipped.count : curSlotCount+slotAreadyEquipped.count; 
			countPerSlot.put(slotAreadyEquipped.slot, curSlotCount);
		}
	}

	/**
	 * An untyped entity is logged and treated as a non-item. Passing expectItem as false means
	 * ordinary non-item types are rejected without an error log.
	 */
	private boolean isItem(Entity e) {
		GbdEntityType type = PieceGbdShared.getGbdEntityType(e);
		if (type==null) {
			logger.warn("entity has no type:"+e);
			return false;
		}
		ItemInfo itemInfo = typeToSlot(type, false);
		return itemInfo!=null;
	}

	/**
	 * Returns null for any type that is not an item, logging an error only when expectItem is set.
	 * Crossbow and mortar take both hand units, helmet takes the head, and club, lantern, shield
	 * and goathead each take one hand unit.
	 */
	private ItemInfo typeToSlot(GbdEntityType type, boolean expectItem) {
		ItemInfo ret = new ItemInfo();
		ret.count = 1;
		switch (type) {
		case CLUB:
		case LANTERN:
		case SHIELD:
		case GOATHEAD:
			ret.slot = ItemSlot.hand;
			break;
		case CROSSBOW:
		case MORTAR:
			ret.slot = ItemSlot.hand;
			ret.count = 2;
			break;
		case HELMET:
			ret.slot = ItemSlot.head;
			break;
		default:
			if (expectItem) {
				logger.error("unexpected type in inventory:"+type);
			}
			return null;
		}
		return ret;
	}
	
	//view logic
	public final GbdVisionViewLogic visionLogic;

}
