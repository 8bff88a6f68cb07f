/*
 * Builds the text briefing one player gets each turn: a board map, the friendly goblins with
 * engine-checked action options, switch, goat head and chalk circle status, spotted enemies and
 * known enemy mortar cells, then the order formats. render is the entry point. It buckets board
 * entities by cell once, then calls legalActions, threats and the weapon target helpers for each
 * goblin. Those helpers ask GbdGameLogic for move, switch, throw, hide and shoot responses instead
 * of applying game rules themselves. Enemy mortar history arrives through the GbdMortarIntel
 * argument. No state is kept between calls, and legalActionList and legalDeployCells are public so
 * they can also report each action's destination cell.
 */
package com.elnezo.gbd.client.ai;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.aspects.CellGbdShared;
import com.elnezo.gbd.shared.entities.aspects.GbdViewConst;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.logic.ConflictResultMelee;
import com.elnezo.gbd.shared.logic.CrossbowLogic;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.gbd.shared.logic.IConflictResult;
import com.elnezo.gbd.shared.logic.MortarLogic;
import com.elnezo.gbd.shared.logic.MoveResponseConflictExpected;
import com.elnezo.gbd.shared.logic.MoveResponseMortarLegal;
import com.elnezo.gbd.shared.logic.MoveResponseSwitchActionLegal;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseIllegal;
import com.elnezo.hexgain.shared.space.CellSpace;
import com.elnezo.hexgain.shared.space.DistanceProvider;
import com.elnezo.hexgain.shared.space.grid.GridCellSpace;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepMove;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RENDERS THE COMPLETE GBD GAME STATE INTO A STRUCTURED TEXT FORMAT
 * FOR LLM CONSUMPTION.
 */
public final class GbdTurnStateRenderer {

	private GbdTurnStateRenderer() {
		// Utility class
	}

	/**
	 * Color token of an active switch - derived from its owner via the SW_CLR labels.
	 */
	private static String activeSwitchColor(GainHTGGameView theState, Entity sw) {
		// An owner of "N" is treated like a missing owner. Callers only pass switches whose
		// isReady is true, so an active switch with no owner or no colour label is inconsistent
		// data and aborts the whole render instead of being drawn with a default.
		String owner = PieceGbdShared.getSwitchOwner(sw);
		if (owner == null || owner.equals("N")) {
			throw new IllegalStateException("active switch " + EntityShared.getId(sw)
					+ " has no owner: " + owner);
		}
		// The colour comes from the constant view entity, keyed by owner name. Every caller
		// compares it with getSwitchColor of the player's own name, so a switch counts as friendly
		// exactly when the two colours match.
		String color = GbdViewConst.getSwitchColor(theState.getConstViewEntity(), owner);
		if (color == null) {
			throw new IllegalStateException("switch " + EntityShared.getId(sw)
					+ " owner " + owner + " has no SW_CLR label");
		}
		return color;
	}

	/**
	 * Every in-zone deploy cell accepted for the goblin, in ascending order. Walls and
	 * out-of-bounds cells are skipped; acceptance is the engine's move response.
	 */
	public static List<Integer> legalDeployCells(GainHTGGameView theState,
												 GbdGameLogic logic,
												 Set<Integer> zone,
												 Entity goblin) {
		List<Integer> cells = new ArrayList<>();
		int gid = EntityShared.getId(goblin);
		for (Integer c : zone) {
			// Null entries, negative indices and indices past the cell array are dropped without a
			// message.
			if (c == null || c < 0 || c >= theState.getCells().length) continue;
			Entity cEnt = theState.getCells()[c];
			// Block height exactly 100 counts as a wall, the same test the map uses for its "##"
			// token. A cell with no entity skips this filter and is left to the engine check.
			if (cEnt != null && (CellGbdShared.getGbdCellType(cEnt) == CellGbdShared.GbdCellType.OUTOFBOUNDS
					|| CellShared.getBlockHeight(cEnt) == 100))
				continue;
			// An empty plan asks whether the goblin can be placed on c directly. Any response
			// other than MoveResponseIllegal accepts the cell.
			if (logic.getMoveResponse(gid, ImmutableList.of(), true, new LocationOnBoard(c))
					instanceof MoveResponseIllegal)
				continue;
			cells.add(c);
		}
		// The zone is a Set with no fixed order, so the result is sorted. For example, zone {42,
		// 7, 19} with all cells accepted gives [7, 19, 42].
		Collections.sort(cells);
		return cells;
	}

	/**
	 * The legal action list of a goblin - exactly the options the engine accepts.
	 * Every option is validated by the engine, not guessed with neighbour/unoccupied heuristics.
	 */
	public static List<String> legalActionList(GainHTGGameView theState,
											   GbdGameLogic logic,
											   Entity goblin,
											   int speed,
											   Map<String, Integer> outDestinations) {
		int gid = EntityShared.getId(goblin);
		// The cast assumes the goblin stands on the board. render only calls this for goblins it
		// has already found on the board.
		int start = ((LocationOnBoard) PiecePhysical.getLocation(goblin)).getCell();
		// The result is -1 when no rush is needed. When it is 0 or more, MOVE labels switch to
		// rush wording and moves toward that cell are reordered to the top.
		int emergencyOpenSwitch = findEmergencyOpenSwitch(theState, PieceShared.getPlayerName(goblin));
		// Falls back to width 11 when the space is not a grid. Board coordinates here are
		// row-major, so x is cell % width and y is cell / width.
		int boardWidth = theState.getCellSpace() instanceof GridCellSpace ?
				((GridCellSpace) theState.getCellSpace()).getGridSizeInCells().getWidth() : 11;
		int startX = start % boardWidth;
		int switchX = emergencyOpenSwitch >= 0 ? emergencyOpenSwitch % boardWidth : -1;
		List<String> actions = new ArrayList<>();
		// Maps every reached cell to its path from the start, excluding the start itself. It
		// doubles as the visited set, so the breadth-first rings reach each cell by a fewest-step
		// path, and the first neighbour order found wins ties.
		Map<Integer, List<Integer>> paths = new HashMap<>();
		// The start maps to an empty path, which keeps it from ever being revisited or offered as
		// a destination.
		paths.put(start, new ArrayList<>());
		List<Integer> frontier = new ArrayList<>(Collections.singletonList(start));
		// Each pass expands one ring, for at most speed rings, and stops early when a ring adds
		// nothing. With speed 2, ring one covers the start's neighbours and ring two covers their
		// unvisited neighbours.
		for (int step = 0; step < speed && !frontier.isEmpty(); step++) {
			List<Integer> next = new ArrayList<>();
			for (int from : frontier) {
				List<Integer> path = paths.get(from);
				List<Step> plan = new ArrayList<>();
				// The steps already taken to reach from are rebuilt, so the engine judges the next
				// step in the context of the path before it.
				for (int c : path) plan.add(new StepMove(new LocationOnBoard(c)));
				for (int to : theState.getCellSpace().getNeighbours(from)) {
					// Negative neighbour ids are treated as off the board.
					if (to < 0 || paths.containsKey(to)) continue;
					IMoveResponse mr = logic.getMoveResponse(
							gid, ImmutableList.copyOf(plan), true, new LocationOnBoard(to));
					// A refused step is not recorded in paths, so the same cell can still be
					// reached later through another cell.
					if (mr instanceof MoveResponseIllegal) continue;
					// Each destination gets its own copy of the path so sibling branches never
					// share a list.
					List<Integer> toPath = new ArrayList<>(path);
					toPath.add(to);
					paths.put(to, toPath);
					
					// The action lists the whole path. For example, goblin 5 moving from 12
					// through 13 to 24 gives "MOVE 5 13 24".
					String move = "MOVE " + gid + " " + joinCells(toPath);
					String fullAction;
					// An attacking step is listed with its outcome, but `to` is never added to
					// next. The search therefore does not continue through an enemy's cell.
					if (mr instanceof MoveResponseConflictExpected) {
						fullAction = move + " (attacks the enemy at Cell:"
								+ to + "; " + attackOutcome(((MoveResponseConflictExpected) mr).getConflictResult()) + ")";
					} else {
						if (emergencyOpenSwitch >= 0) {
							int toX = to % boardWidth;
							if (to == emergencyOpenSwitch) {
								fullAction = move + " (contests the last open switch at Cell:" + emergencyOpenSwitch + ")";
							} else if (Math.abs(toX - switchX) < Math.abs(startX - switchX)) {
								fullAction = move + " (rushes toward the last open switch at Cell:" + emergencyOpenSwitch + ")";
							} else {
								fullAction = move;
							}
							next.add(to);
						} else {
							// Classify the step relative to this player's side of the board
							int boardHeight = theState.getCellSpace() instanceof GridCellSpace ?
									((GridCellSpace) theState.getCellSpace()).getGridSizeInCells().getHeight() : 11;
							int startY = start / boardWidth;
							int toY = to / boardWidth;
							// "South" here means the lower row indices. The first element of the
							// deployment zone Set decides the side, and true is the default when
							// there is no zone. For example, with height 11, a zone cell on row 1
							// gives 1 < 5, so a rising y counts as an advance.
							boolean startsSouth = true;
							Set<Integer> zone = theState.getDeploymentZoneForPlayer(PieceShared.getPlayerName(goblin));
							if (zone != null && !zone.isEmpty()) {
								int zoneCell = zone.iterator().next();
								startsSouth = (zoneCell / boardWidth) < (boardHeight / 2);
							}
							// A step within the same row is neither an advance nor a retreat, so
							// it falls through to the flank label.
							boolean isAdvance = startsSouth ? (toY > startY) : (toY < startY);
							boolean isRetreat = startsSouth ? (toY < startY) : (toY > startY);
							// Check for physical objects at destination cell
							boolean isSwitch = false;
							// Any light switch on `to` counts, whether it is on or off.
							for (com.elnezo.gain.shared.entities.Entity e : theState.getEntities().values()) {
								if (PieceGbdShared.getGbdEntityType(e) == PieceGbdShared.GbdEntityType.LIGHT_SWITCH) {
									ILocation loc = PiecePhysical.getLocation(e);
									if (loc instanceof LocationOnBoard && ((LocationOnBoard) loc).getCell() == to) {
										isSwitch = true;
										break;
									}
								}
							}
							boolean isHead = false;
							for (com.elnezo.gain.shared.entities.Entity head : theState.getEntities(GbdEntityFilters.goatheadOnly)) {
								ILocation loc = PiecePhysical.getLocation(head);
								if (loc instanceof LocationOnBoard && ((LocationOnBoard) loc).getCell() == to) {
									isHead = true;
									break;
								}
							}
							boolean isEnemyCircle = false;
							String myPlayer = PieceShared.getPlayerName(goblin);
							for (com.elnezo.gain.shared.entities.Entity circle : theState.getEntities(GbdEntityFilters.CirclesOnly)) {
								// Circles owned by this player are skipped, so only enemy circles
								// trigger the touchdown label.
								if (myPlayer.equals(PieceShared.getPlayerName(circle))) continue;
								ILocation loc = PiecePhysical.getLocation(circle);
								if (loc instanceof LocationOnBoard && ((LocationOnBoard) loc).getCell() == to) {
									isEnemyCircle = true;
									break;
								}
							}
							// The first matching label wins, in this order: enemy circle, loose
							// head, switch, advance, retreat, flank.
							if (isEnemyCircle) {
								fullAction = move + " (advances onto enemy chalk circle for touchdown)";
							} else if (isHead) {
								fullAction = move + " (sprints to secure loose goat head at Cell:" + to + ")";
							} else if (isSwitch) {
								fullAction = move + " (advances to capture switch at Cell:" + to + ")";
							} else if (isAdvance) {
								// The midfield row is height / 2, so row 5 on an 11-row board.
								if (toY == boardHeight / 2) {
									fullAction = move + " (advances into center midfield at Cell:" + to + ")";
								} else {
									fullAction = move + " (advances forward towards midfield at Cell:" + to + ")";
								}
							} else if (isRetreat) {
								fullAction = move + " (retreats toward friendly baseline at Cell:" + to + ")";
							} else {
								fullAction = move + " (flanks laterally to Cell:" + to + ")";
							}
							next.add(to);
						}
					}
					// In rush mode, moves onto or closer in columns to the target go to index 0,
					// so they end up at the front in reverse order of discovery. Attacking moves
					// that pass this test are moved to the front too.
					if (emergencyOpenSwitch >= 0 && (to == emergencyOpenSwitch
							|| Math.abs((to % boardWidth) - switchX) < Math.abs(startX - switchX))) {
						actions.add(0, fullAction);
					} else {
						actions.add(fullAction);
					}
					// The caller's map is keyed by the full action text and gives the final cell
					// of the path.
					if (outDestinations != null) outDestinations.put(fullAction, to);
				}
			}
			frontier = next;
		}
		//switch actions - shown only when the engine accepts them, surfaced at the top
		for (boolean isSet : new boolean[]{true, false}) {
			IMoveResponse sr = logic.getSwitchActionResponse(gid, isSet);
			if (sr instanceof MoveResponseIllegal) continue;
			// Check if on same color switch owned by my team - disable redundant toggle
			Entity sw = theState.getPiece(((MoveResponseSwitchActionLegal) sr).getSwitchId());
			if (!isSet) {
				// For a turn-off, the switch's colour is compared with this player's colour, and
				// turning off the player's own colour is not listed.
				String swColor = activeSwitchColor(theState, sw);
				if (swColor.equals(GbdViewConst.getSwitchColor(theState.getConstViewEntity(), PieceShared.getPlayerName(goblin)))) {
					continue; // hide redundant "turn off own switch" option
				}
			}
			String swAction = "SWITCH " + gid + " " + isSet
					+ " (OBJECTIVE: flips switch " + (isSet ? "ON to capture for your team" : "OFF to deny enemy") + ")";
			actions.add(0, swAction);
			if (outDestinations != null) outDestinations.put(swAction, start);
		}
		//take a loose head lying on the goblin's cell
		for (int headId : logic.getLocationTracker().getEntitiesByLocation(
				PiecePhysical.getLocation(goblin), GbdEntityFilters.goatheadOnly)) {
			// The head is asked to move into the goblin's inventory with a null plan and the flag
			// false. One TAKE_HEAD entry is added for each accepted head on the cell.
			if (!(logic.getMoveResponse(headId, null, false, new LocationInInventory(gid)) instanceof MoveResponseIllegal)) {
				String takeAction = "TAKE_HEAD " + gid;
				actions.add(0, takeAction);
				if (outDestinations != null) outDestinations.put(takeAction, start);
			}
		}
		//hide (straw shelter), accepted on eligible cells only
		if (!(logic.getHideResponse(gid) instanceof MoveResponseIllegal)) {
			String hideAction = "HIDE " + gid + " (burrow in straw to conceal and set ambush)";
			actions.add(hideAction);
			if (outDestinations != null) outDestinations.put(hideAction, start);
		}
		//passes of the carried head to teammates that can catch it
		Integer heldHead = logic.getFirstItemOfType(gid, PieceGbdShared.GbdEntityType.GOATHEAD);
		if (heldHead != null) {
			String owner = PieceShared.getPlayerName(goblin);
			for (Entity mate : theState.getEntities(GbdEntityFilters.getFriendlyGoblinFilter(owner))) {
				ILocation loc = PiecePhysical.getLocation(mate);
				int mateId = EntityShared.getId(mate);
				// The goblin itself and teammates that are not on the board cannot receive a pass.
				if (mateId == gid || !(loc instanceof LocationOnBoard)) continue;
				if (!(logic.getThrowHeadResponse(gid, (LocationOnBoard) loc) instanceof MoveResponseIllegal)) {
					// The engine accepts the throw first, then the local hand check decides
					// whether this teammate could actually catch it.
					if (!canCatchThrownHead(theState, mate)) continue;
					// When the logic reports the teammate's cell as a chalk circle, the label says
					// the catch wins the game.
					boolean inEnemyCircle = logic.isChalkCircle((LocationOnBoard) loc);
					String throwAction = "THROW " + gid + " " + ((LocationOnBoard) loc).getCell()
							+ " (pass to goblin " + mateId + (inEnemyCircle
							? " in the enemy chalk circle: the catch wins the game)"
							: ": it catches the head)");
					actions.add(0, throwAction);
					if (outDestinations != null)
						outDestinations.put(throwAction, ((LocationOnBoard) loc).getCell());
				}
			}
		}
		//throws into every enemy circle on the board, with the engine's refusal reason when refused
		if (heldHead != null && !logic.getMatchRuleset().isTouchdownCarryOnly()) {
			String owner = PieceShared.getPlayerName(goblin);
			for (Entity circle : theState.getEntities(GbdEntityFilters.CirclesOnly)) {
				ILocation loc = PiecePhysical.getLocation(circle);
				if (!owner.equals(PieceShared.getPlayerName(circle)) && loc instanceof LocationOnBoard) {
					int cell = ((LocationOnBoard) loc).getCell();
					IMoveResponse tr = logic.getThrowHeadResponse(gid, (LocationOnBoard) loc);
					if (!(tr instanceof MoveResponseIllegal)) {
						actions.add("THROW " + gid + " " + cell + " (touchdown at the enemy chalk circle: wins the game)");
					} else {
						actions.add("no THROW " + gid + " " + cell + " (enemy chalk circle) now: "
								+ ((MoveResponseIllegal) tr).getReason());
					}
				}
			}
		}
		//mortar action: load when unloaded, otherwise shoot at targets in range
		Integer mortarId = logic.getFirstItemOfType(gid, PieceGbdShared.GbdEntityType.MORTAR);
		if (mortarId != null) {
			Entity mortarEnt = theState.getPiece(mortarId);
			if (mortarEnt != null) {
				// An unloaded mortar is only offered LOAD_MORTAR. A loaded one is only offered
				// shots.
				if (!PieceGbdShared.isReady(mortarEnt)) {
					String loadAction = "LOAD_MORTAR " + gid;
					actions.add(loadAction);
					if (outDestinations != null) outDestinations.put(loadAction, start);
				} else {
					// Check if any valid targets (enemies or enemy switches) are in strike range
					String myOwner = PieceShared.getPlayerName(goblin);
					for (Entity e : theState.getEntities().values()) {
						if (PieceGbdShared.isGoblin(e)) {
							String eOwner = PieceShared.getPlayerName(e);
							if (!myOwner.equals(eOwner)) {
								ILocation eLoc = PiecePhysical.getLocation(e);
								if (eLoc instanceof LocationOnBoard) {
									int tCell = ((LocationOnBoard) eLoc).getCell();
									// Only a MoveResponseMortarLegal response counts here, with
									// the flag true. A response that is merely not illegal is not
									// enough.
									IMoveResponse mr = MortarLogic.getMortarShootResponse(logic, gid, tCell, true);
									if (mr instanceof MoveResponseMortarLegal) {
										String shotAction = "SHOOT_MORTAR " + gid + " " + tCell;
										// The contains check keeps a single entry when two targets
										// share a cell, such as an enemy goblin standing on an
										// enemy switch.
										if (!actions.contains(shotAction)) {
											actions.add(shotAction);
											if (outDestinations != null) outDestinations.put(shotAction, start);
										}
									}
								}
							}
						}
					}
					for (Entity e : theState.getEntities().values()) {
						// Only switches that are on and not in this player's colour are mortar
						// targets.
						if (PieceGbdShared.getGbdEntityType(e) == PieceGbdShared.GbdEntityType.LIGHT_SWITCH && PieceGbdShared.isReady(e)) {
							String swColor = activeSwitchColor(theState, e);
							if (!GbdViewConst.getSwitchColor(theState.getConstViewEntity(), myOwner).equals(swColor)) {
								ILocation swLoc = PiecePhysical.getLocation(e);
								if (swLoc instanceof LocationOnBoard) {
									int tCell = ((LocationOnBoard) swLoc).getCell();
									IMoveResponse mr = MortarLogic.getMortarShootResponse(logic, gid, tCell, true);
									if (mr instanceof MoveResponseMortarLegal) {
										String shotAction = "SHOOT_MORTAR " + gid + " " + tCell;
										if (!actions.contains(shotAction)) {
											actions.add(shotAction);
											if (outDestinations != null) outDestinations.put(shotAction, start);
										}
									}
								}
							}
						}
					}
					//no crossbow line here: the turn state text carries the per-goblin
					//"shootable now" crossbow target list instead.
				}
			}
		}

		//FEIGN ATTACK: offered at the top when an enemy goblin stands next to this
		//nimble goblin and it carries no head.
		GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(goblin);
		// Needs a nimbleness of 1 or more and no carried head. Missing unseen properties suppress
		// the option.
		if (gup != null && gup.getNimbleness() >= 1 && heldHead == null) {
			String myOwner = PieceShared.getPlayerName(goblin);
			boolean nearEnemy = false;
			// Looks for an enemy goblin on any board neighbour of the start and stops at the first
			// one found. The engine is not consulted for this option.
			for (int neighbour : theState.getCellSpace().getNeighbours(start)) {
				if (neighbour >= 0) {
					for (Entity other : theState.getEntities().values()) {
						if (!PieceGbdShared.isGoblin(other)) continue;
						String oOwner = PieceShared.getPlayerName(other);
						if (!myOwner.equals(oOwner)) {
							ILocation oLoc = PiecePhysical.getLocation(other);
							if (oLoc instanceof LocationOnBoard && ((LocationOnBoard) oLoc).getCell() == neighbour) {
								nearEnemy = true;
								break;
							}
						}
					}
				}
				if (nearEnemy) break;
			}
			if (nearEnemy) {
				String feignAction = "FEIGN " + gid + " (FEIGN ATTACK: stuns adjacent enemy brute for 1 turn"
						+ " so a teammate can strike and eliminate it)";
				// Prepended last, so when it is offered it comes before the throw, take, switch
				// and rush entries added earlier.
				actions.add(0, feignAction);
				if (outDestinations != null) outDestinations.put(feignAction, start);
			}
		}
		// The resulting order is: feign, then passes, take-head, switch options and rush moves at
		// the front, then the other moves, hide, circle throws and mortar entries in the order
		// they were added.
		return actions;
	}

	/**
	 * The cell free goblins should rush to when the enemy holds all but one switch
	 * (or more), or -1: the first open switch on the board, or else a cell near the
	 * east edge at mid-height when every enemy switch lies west of or at the centre.
	 */
	private static int findEmergencyOpenSwitch(GainHTGGameView theState, String myPlayer) {
		List<Integer> enemySwitchCells = new ArrayList<>();
		List<Entity> openSwitches = new ArrayList<>();
		String myColor = GbdViewConst.getSwitchColor(theState.getConstViewEntity(), myPlayer);
		int width = theState.getCellSpace() instanceof GridCellSpace
				? ((GridCellSpace) theState.getCellSpace()).getGridSizeInCells().getWidth() : 11;
		int height = theState.getCellSpace() instanceof GridCellSpace
				? ((GridCellSpace) theState.getCellSpace()).getGridSizeInCells().getHeight() : 11;
		// Splits switches into two lists. Active switches in another colour that stand on the
		// board become enemy cells. Inactive switches become open. Active switches in this
		// player's colour are ignored.
		for (Entity e : theState.getEntities().values()) {
			if (PieceGbdShared.getGbdEntityType(e) != PieceGbdShared.GbdEntityType.LIGHT_SWITCH) continue;
			if (PieceGbdShared.isReady(e)) {
				String color = activeSwitchColor(theState, e);
				if (color.equals(myColor)) continue;
				ILocation loc = PiecePhysical.getLocation(e);
				if (loc instanceof LocationOnBoard)
					enemySwitchCells.add(((LocationOnBoard) loc).getCell());
			} else {
				openSwitches.add(e);
			}
		}
		int total = GbdViewConst.getGoal(theState.getConstViewEntity()).getSwitchCount();
		// Returns -1 unless the enemy holds at least total - 1 switches. For example, with 3
		// switches the enemy needs 2. The isEmpty test also returns -1 when the enemy holds none,
		// even if the total is 1 or 0.
		if (enemySwitchCells.size() < total - 1 || enemySwitchCells.isEmpty()) return -1;
		if (!openSwitches.isEmpty()) {
			// The first open switch in entity iteration order wins. If it is not on the board, the
			// code falls through to the east-strip check.
			ILocation loc = PiecePhysical.getLocation(openSwitches.get(0));
			if (loc instanceof LocationOnBoard) return ((LocationOnBoard) loc).getCell();
		}
		boolean allWestOrCentre = true;
		for (int cell : enemySwitchCells) {
			// x greater than width / 2 counts as east of centre. With width 11 the centre column
			// is 5, so a switch at x 6 cancels the fallback.
			if (cell % width > width / 2) { allWestOrCentre = false; break; }
		}
		// For an 11 by 11 board this gives 5 * 11 + 9 = 64, which is x 9, y 5.
		if (allWestOrCentre) return (height / 2) * width + (width - 2); // east strip mid-height
		return -1; // an enemy switch lies east of the centre
	}

	/**
	 * Whether a goblin could catch a thrown goat head right now: its held items
	 * must leave at least one hand free, and it must not carry a head itself.
	 */
	private static boolean canCatchThrownHead(GainHTGGameView theState, Entity goblin) {
		List<Integer> inv = PieceShared.getInventory(goblin);
		// Counts two hands. A mortar or crossbow takes both, a club, lantern or shield takes one,
		// and other item types take none. A crossbow alone leaves 0 free (false), a club plus a
		// lantern leaves 0 (false), and a shield alone leaves 1 (true). Inventory ids with no
		// piece in the view are ignored.
		int hands = 2, handsUsed = 0;
		for (int itemId : inv) {
			Entity item = theState.getPiece(itemId);
			if (item == null) continue;
			PieceGbdShared.GbdEntityType type = PieceGbdShared.getGbdEntityType(item);
			if (type == PieceGbdShared.GbdEntityType.GOATHEAD) return false; // one goathead at a time
			if (type == PieceGbdShared.GbdEntityType.MORTAR || type == PieceGbdShared.GbdEntityType.CROSSBOW) {
				handsUsed += 2;
			} else if (type == PieceGbdShared.GbdEntityType.CLUB || type == PieceGbdShared.GbdEntityType.LANTERN
					|| type == PieceGbdShared.GbdEntityType.SHIELD) {
				handsUsed += 1;
			}
		}
		return hands - handsUsed >= 1;
	}

	/** The legal actions as one line. */
	private static String legalActions(GainHTGGameView theState,
									   GbdGameLogic logic,
									   Entity goblin,
									   int speed) {
		// Passes null because render only needs the text, not the destinations.
		List<String> actions = legalActionList(theState, logic, goblin, speed, null);
		if (actions.isEmpty()) return "no legal MOVE (blocked by walls or friendly goblins)";
		// Entries are joined with " | " into the single "Legal Candidate Actions" line.
		return Joiner.on(" | ").join(actions);
	}

	/** What an attacking move leads to, read from the melee conflict result. */
	private static String attackOutcome(IConflictResult result) {
		// Only melee results are interpreted. Any other conflict type is reported as unknown.
		if (!(result instanceof ConflictResultMelee)) return "outcome unknown";
		ConflictResultMelee crm = (ConflictResultMelee) result;
		// A stun clash is checked before the attacker delta. Otherwise a positive delta means the
		// attacker wins, and zero or a negative delta is reported as losing the goblin.
		if (crm.isStunClash()) {
			return "STUN CLASH: both stunned, you bounce back, nobody dies. Only worth it with a plan: go around instead";
		} else if (crm.getAttackerDelta() > 0) {
			return "YOU WIN: the enemy is eliminated";
		} else {
			return "YOU LOSE: YOUR GOBLIN IS ELIMINATED. NEVER choose this. Go around";
		}
	}

	/**
	 * Joins the path cells with single spaces, the format the MOVE order expects after the goblin
	 * id.
	 */
	private static String joinCells(List<Integer> cells) {
		List<String> s = new ArrayList<>();
		for (int c : cells) {
			s.add(String.valueOf(c));
		}
		return Joiner.on(" ").join(s);
	}

	/** Spotted enemy goblins this goblin's crossbow can shoot from where it stands,
	 * checked against the engine's crossbow shoot response. */
	private static String crossbowTargets(GainHTGGameView theState, GbdGameLogic logic,
										  int pid, String myPlayer) {
		List<String> targets = new ArrayList<>();
		// Takes the enemy goblins in the view. Those not on the board are skipped, and each
		// remaining cell is tested with the engine's crossbow response with the flag false. Any
		// response that is not illegal counts, giving entries such as "enemy 7 at Cell:40".
		for (int enemyId : theState.getEntityIds(GbdEntityFilters.getEnemyGoblins(myPlayer))) {
			ILocation loc = PiecePhysical.getLocation(theState.getPiece(enemyId));
			if (!(loc instanceof LocationOnBoard)) continue;
			int cell = ((LocationOnBoard) loc).getCell();
			if (!(CrossbowLogic.getCrossbowShootResponse(logic, pid, cell, false)
					instanceof MoveResponseIllegal))
				targets.add(String.format("enemy %d at Cell:%d", enemyId, cell));
		}
		return targets.isEmpty() ? "none (no spotted enemy in range)" : Joiner.on(", ").join(targets);
	}

	/** Enemy mortar launch cells last fired from at most two turns ago. */
	private static List<GbdMortarIntel.LaunchCell> recentEnemyMortarCells(GbdMortarIntel intel, int turnNumber) {
		List<GbdMortarIntel.LaunchCell> ret = new ArrayList<>();
		for (GbdMortarIntel.LaunchCell lc : intel.getEnemyLaunchCells())
			if (lc.getLastTurn() >= turnNumber - 2) ret.add(lc);
		return ret;
	}

	/** Recent enemy mortar launch cells this goblin's mortar can shoot at,
	 * checked against the engine's mortar shoot response. */
	private static String counterBatteryTargets(GbdGameLogic logic, int pid,
												GbdMortarIntel intel, int turnNumber) {
		List<String> targets = new ArrayList<>();
		for (GbdMortarIntel.LaunchCell lc : recentEnemyMortarCells(intel, turnNumber)) {
			// Uses the flag false, unlike the shot options in legalActionList, and accepts any
			// response that is not illegal.
			if (!(MortarLogic.getMortarShootResponse(logic, pid, lc.getCell(), false)
					instanceof MoveResponseIllegal))
				targets.add("Cell:" + lc.getCell());
		}
		return targets.isEmpty() ? "none" : Joiner.on(", ").join(targets);
	}

	/**
	 * The threats on a goblin's cell: revealed by its own mortar flash last turn, seen
	 * by an enemy goblin, or inside the range of a recent enemy mortar. Null when none.
	 */
	private static String threats(GainHTGGameView theState, Entity goblin, String myPlayer,
								  GbdMortarIntel intel, int turnNumber) {
		int id = EntityShared.getId(goblin);
		// The cast assumes the goblin is on the board. render only calls this for goblins it has
		// already found there.
		int cell = ((LocationOnBoard) PiecePhysical.getLocation(goblin)).getCell();
		// Distances from this provider are divided by 100 for display below, so 200.0 corresponds
		// to two tiles.
		DistanceProvider dp = theState.getCellSpace().createDistanceProvider();
		List<String> threats = new ArrayList<>();
		if (intel.getOwnFiredLastTurn().contains(id))
			threats.add("EXPOSED (its mortar fired last turn: the flash showed this cell)");
		// An on-board friendly goblin without a vision field of view is inconsistent state, and
		// the render aborts.
		if (!PieceShared.hasFov(goblin, SensorType.Vision))
			throw new IllegalStateException("own goblin " + id + " on board has no vision fov");
		Fov vision = PieceShared.getFov(goblin, SensorType.Vision);
		boolean lit = CellShared.getLight(theState.getCells()[cell]) == CellShared.LightLevel.LIGHT;
		for (int enemyId : theState.getEntityIds(GbdEntityFilters.getEnemyGoblins(myPlayer))) {
			ILocation loc = PiecePhysical.getLocation(theState.getPiece(enemyId));
			if (!(loc instanceof LocationOnBoard)) continue;
			int enemyCell = ((LocationOnBoard) loc).getCell();
			boolean close = dp.getDistance(cell, enemyCell) <= 200.0;
			// An enemy counts as a watcher when its cell lies in this goblin's own vision field
			// and either this goblin's cell is lit or the enemy is within two tiles.
			if (vision.containsKey(enemyCell) && (lit || close))
				threats.add(String.format("EXPOSED (enemy %d at Cell:%d can see this cell)", enemyId, enemyCell));
		}
		List<GbdMortarIntel.LaunchCell> mortarCells = recentEnemyMortarCells(intel, turnNumber);
		if (!mortarCells.isEmpty()) {
			// Only the first recent launch cell is checked. Exposure needs a distance from 300 to
			// 800 inclusive, the same 3 to 8 tiles shown for a friendly mortar. For example, 450
			// prints as 4.5 tiles.
			int mortarCell = mortarCells.get(0).getCell(); // most recent known launch
			double d = dp.getDistance(cell, mortarCell);
			if (d >= 300.0 && d <= 800.0)
				threats.add(String.format("IN ENEMY MORTAR RANGE (%.1f tiles from Cell:%d)",
						d / 100.0, mortarCell));
		}
		return threats.isEmpty() ? null : Joiner.on("; ").join(threats);
	}

	/**
	 * Renders the full turn state text for one player.
	 */
	public static String render(GainHTGGameView theState,
								GbdGameLogic logic,
								int turnNumber,
								String myPlayer,
								int availableCommands,
								GbdMortarIntel mortarIntel) {
		
		String myColor = GbdViewConst.getSwitchColor(theState.getConstViewEntity(), myPlayer);
		CellSpace cs = theState.getCellSpace();
		// Requires a grid board, because the map, legend and coordinates all depend on width and
		// height.
		if (!(cs instanceof GridCellSpace)) {
			throw new IllegalStateException("the turn state text needs a grid board, got: " + cs);
		}
		GridCellSpace gcs = (GridCellSpace) cs;
		int width = gcs.getGridSizeInCells().getWidth();
		int height = gcs.getGridSizeInCells().getHeight();
		
		StringBuilder sb = new StringBuilder();
		sb.append("================================================================================\n");
		sb.append(String.format("SHMADZ'K TURN %d | Player: %s | Available Commands: %d\n", turnNumber, myPlayer, availableCommands));
		sb.append("================================================================================\n\n");
		
		// Section 1: BOARD MAP GRID
		Map<Integer, Entity> piecesByCell = new HashMap<>();
		Map<Integer, Entity> switchesByCell = new HashMap<>();
		Integer goatHeadCell = null;
		
		// One pass buckets on-board entities by cell: switches, the goat head and goblins. A later
		// entity on the same cell overwrites an earlier one, and only the last head found is kept.
		for (Entity e : theState.getEntities().values()) {
			ILocation loc = PiecePhysical.getLocation(e);
			if (loc instanceof LocationOnBoard) {
				int cell = ((LocationOnBoard) loc).getCell();
				PieceGbdShared.GbdEntityType type = PieceGbdShared.getGbdEntityType(e);
				if (type == PieceGbdShared.GbdEntityType.LIGHT_SWITCH) {
					switchesByCell.put(cell, e);
				} else if (type == PieceGbdShared.GbdEntityType.GOATHEAD) {
					goatHeadCell = cell;
				} else if (PieceGbdShared.isGoblin(e)) {
					piecesByCell.put(cell, e);
				}
			}
		}
		
		// Without a deployment zone an empty set is used, so no dz tokens or zone cells appear.
		Set<Integer> myDZ = theState.getDeploymentZoneForPlayer(myPlayer);
		if (myDZ == null) myDZ = java.util.Collections.emptySet();
		
		sb.append("--- BOARD MAP (Top to Bottom, Y: ").append(height - 1).append(" down to 0) ---\n");
		// Any colour other than "green" is treated as red for tokens and the legend.
		String mySwitchToken = "green".equals(myColor) ? "SG" : "SR";
		String enemySwitchToken = "green".equals(myColor) ? "SR" : "SG";
		sb.append(String.format("Legend: [..]=Floor, [##]=Wall, [dz]=DeployZone, [S0]=SwitchOff, [%s]=YOUR switch (%s), [%s]=ENEMY switch (%s), [GT]=Goat, [G0..9]=FriendlyGob, [EN]=Enemy\n\n", mySwitchToken, myColor.toUpperCase(), enemySwitchToken, "green".equals(myColor) ? "RED" : "GREEN"));
		sb.append("     ");
		for (int x = 0; x < width; x++) {
			sb.append(String.format("%3d ", x));
		}
		sb.append("\n");
		
		// Rows print from y = height - 1 down to 0, so the top text line is the highest row index.
		for (int y = height - 1; y >= 0; y--) {
			sb.append(String.format("Y%2d: ", y));
			for (int x = 0; x < width; x++) {
				int cell = gcs.getCellByPosition(x, y);
				// Positions that map outside the cell array get no cell entity and render as floor
				// or by their bucketed contents.
				Entity cellEnt = (cell >= 0 && cell < theState.getCells().length) ? theState.getCells()[cell] : null;
				
				// Token precedence is wall, switch, head, goblin, own deploy zone, then floor. A
				// goblin standing on a switch or head cell is therefore shown as the switch or
				// head.
				String token = "..";
				if (cellEnt != null && (CellGbdShared.getGbdCellType(cellEnt) == CellGbdShared.GbdCellType.OUTOFBOUNDS || CellShared.getBlockHeight(cellEnt) == 100)) {
					token = "##";
				} else if (switchesByCell.containsKey(cell)) {
					Entity sw = switchesByCell.get(cell);
					boolean ready = PieceGbdShared.isReady(sw);
					if (!ready) {
						token = "S0";
					} else {
						token = "green".equals(activeSwitchColor(theState, sw)) ? "SG" : "SR";
					}
				} else if (goatHeadCell != null && goatHeadCell == cell) {
					token = "GT";
				} else if (piecesByCell.containsKey(cell)) {
					Entity p = piecesByCell.get(cell);
					String owner = PieceShared.getPlayerName(p);
					if (myPlayer.equals(owner)) {
						// Only the last digit of the id is shown, so goblins 3 and 13 both render
						// as G3.
						token = "G" + (EntityShared.getId(p) % 10);
					} else {
						token = "EN";
					}
				} else if (myDZ.contains(cell)) {
					token = "dz";
				}
				sb.append(String.format("[%2s] ", token));
			}
			sb.append("\n");
		}
		sb.append("\n");

		// Section 2: FRIENDLY PIECES & PIECEBOX
		sb.append("--- FRIENDLY GOBLINS ---\n");
		
		// Turn 1 is the deployment phase, which lists the piecebox and zone. Later turns list
		// goblins on the board with their actions.
		if (turnNumber == 1) {
			// PHASE 1A: PIECEBOX GOBLINS & ITEMS DISPLAY
			List<Entity> goblinsInBox = theState.getEntities(GbdEntityFilters.goblinsInPiecebox);
			sb.append(String.format("In Piecebox (Ready to Deploy, Max Commands: %d):\n", availableCommands));
			for (Entity g : goblinsInBox) {
				// only this player's goblins
				if (!myPlayer.equals(PieceShared.getPlayerName(g))) continue;
				
				int id = EntityShared.getId(g);
				GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(g);
				int cost = logic.getCommandCost(g);
				// A value of -1 marks a missing stat block instead of failing.
				sb.append(String.format("  Goblin ID:%d | Spd:%d | Nim:%d | Wis:%d (CmdCost:%d) | Hear:%d | Smell:%d | Vision:%d\n",
						id, 
						gup != null ? gup.getSpeed() : -1, 
						gup != null ? gup.getNimbleness() : -1, 
						gup != null ? gup.getWisdom() : -1, 
						cost,
						gup != null ? gup.getSenseOfHearing() : -1,
						gup != null ? gup.getSenseOfSmell() : -1,
						gup != null ? gup.getSenseOfVision() : -1));
			}
			
			// The empty set is passed as the exclusion set, so every equippable item of this
			// player is listed.
			List<Entity> itemsInBox = theState.getEntities(GbdEntityFilters.getMineEquippableItems(myPlayer, java.util.Collections.emptySet()));
			sb.append("\nEquippable Items in Inventory:\n");
			for (Entity it : itemsInBox) {
				int itId = EntityShared.getId(it);
				PieceGbdShared.GbdEntityType itType = PieceGbdShared.getGbdEntityType(it);
				sb.append(String.format("  Item ID:%d | Type:%s\n", itId, itType));
			}
			
			List<Integer> sortedDZ = new java.util.ArrayList<>();
			for (Integer c : myDZ) {
				// Only indices inside the cell array are checked for walls. This list uses the
				// local filter alone, while later turns ask the engine through legalDeployCells.
				if (c != null && c >= 0 && c < theState.getCells().length) {
					Entity cEnt = theState.getCells()[c];
					if (cEnt != null && (CellGbdShared.getGbdCellType(cEnt) == CellGbdShared.GbdCellType.OUTOFBOUNDS || 
					                     CellShared.getBlockHeight(cEnt) == 100)) {
						continue; // skip out of bounds or walls in UI
					}
				}
				sortedDZ.add(c);
			}
			java.util.Collections.sort(sortedDZ);
			sb.append(String.format("\nDeployment Zone Cells (%d cells available):\n  %s\n", sortedDZ.size(), sortedDZ));
		} else {
			// PHASE 1B: ON BOARD GOBLINS & INVENTORIES
			List<Entity> activeGoblins = new ArrayList<>();
			List<Entity> reserveGoblins = new ArrayList<>();
			// Every goblin of this player in the view is either on the board (active) or anywhere
			// else (reserve).
			for (Entity g : theState.getEntities().values()) {
				if (PieceGbdShared.isGoblin(g) && myPlayer.equals(PieceShared.getPlayerName(g))) {
					ILocation loc = PiecePhysical.getLocation(g);
					if (loc instanceof LocationOnBoard) {
						activeGoblins.add(g);
					} else {
						reserveGoblins.add(g);
					}
				}
			}

			sb.append(String.format("Active On Board (%d goblins - Max Commands: %d):\n", activeGoblins.size(), availableCommands));
			for (Entity g : activeGoblins) {
				int id = EntityShared.getId(g);
				ILocation loc = PiecePhysical.getLocation(g);
				String locStr = String.format("Cell:%d (X:%d, Y:%d)", ((LocationOnBoard) loc).getCell(), ((LocationOnBoard) loc).getCell() % width, ((LocationOnBoard) loc).getCell() / width);
				GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(g);
				int cost = logic.getCommandCost(g);

				// Inventory list
				List<String> invList = new ArrayList<>();
				for (Entity item : theState.getInventoryEntities(id)) {
					PieceGbdShared.GbdEntityType itType = PieceGbdShared.getGbdEntityType(item);
					int itId = EntityShared.getId(item);
					
					// Mortar: load state, range, and the enemy launch cells it can hit when loaded
					if (itType == PieceGbdShared.GbdEntityType.MORTAR) {
						boolean ready = PieceGbdShared.isReady(item);
						invList.add(String.format("MORTAR #%d (%s, Range: %.1f..%.1f tiles, straight-line distance%s)",
								itId,
								ready ? "LOADED - Ready to SHOOT_MORTAR" : "UNLOADED - Needs LOAD_MORTAR",
								3.0,
								8.0,
								ready && !mortarIntel.getEnemyLaunchCells().isEmpty()
										? ", enemy mortar cells in range now: "
										+ counterBatteryTargets(logic, id, mortarIntel, turnNumber) : ""));
					} else if (itType == PieceGbdShared.GbdEntityType.CROSSBOW) {
						//crossbow: load state, range, and the computed target list when loaded
						boolean ready = PieceGbdShared.isReady(item);
						String rangeStr = String.format("max range %.1f tiles, straight-line distance",
								4.0);
						if (ready) {
							invList.add(String.format("CROSSBOW #%d (LOADED - Ready to SHOOT_CROSSBOW, %s, shootable now: %s)",
									itId, rangeStr, crossbowTargets(theState, logic, id, myPlayer)));
						} else {
							invList.add(String.format("CROSSBOW #%d (UNLOADED - Needs LOAD_CROSSBOW, %s)",
									itId, rangeStr));
						}
					} else if (itType == PieceGbdShared.GbdEntityType.LANTERN) {
						invList.add(String.format("LANTERN #%d (Light radius: 3 tiles)", itId));
					} else if (itType == PieceGbdShared.GbdEntityType.GOATHEAD) {
						//the carry-only ruleset explains how a thrown or loose head behaves
						invList.add(String.format(logic.getMatchRuleset().isTouchdownCarryOnly()
								? "GOATHEAD #%d (walk it onto the enemy circle, or THROW it to a goblin of yours there, to win."
								+ " a goblin with a free hand catches a thrown head. a loose head does not score and rolls out"
								+ " of a circle: one cell on along the throw line, or back toward the thrower if that cell is closed."
								+ " a goblin on that cell catches it)"
								: "GOATHEAD #%d (walk it onto the enemy circle or THROW it there to win)", itId));
					} else {
						// Other item types print as name and id, and items with no type are left
						// out.
						if (itType != null) invList.add(String.format("%s #%d", itType.name(), itId));
					}
				}
				String invStr = invList.isEmpty() ? "None" : Joiner.on(", ").join(invList);
				
				sb.append(String.format("  Goblin ID:%d | Loc:%s | Spd:%d, Nim:%d, Wis:%d (CmdCost:%d) | Inventory: [%s]\n",
						id, locStr, gup != null ? gup.getSpeed() : -1, gup != null ? gup.getNimbleness() : -1, gup != null ? gup.getWisdom() : -1, cost, invStr));
				
				// Checked after the summary line, which has already printed -1 values. The speed
				// sets how many rings the move search expands.
				if (gup == null) throw new IllegalStateException("own goblin " + id + " has no unseen properties (speed)");
				sb.append("    Legal Candidate Actions: ").append(legalActions(theState, logic, g, gup.getSpeed())).append("\n");
				String threats = threats(theState, g, myPlayer, mortarIntel, turnNumber);
				if (threats != null) sb.append("    Threats: ").append(threats).append("\n");
			}
			
			if (!reserveGoblins.isEmpty()) {
				sb.append(String.format("\n--- RESERVES IN PIECEBOX (%d goblins - Ready to Deploy) ---\n", reserveGoblins.size()));
				for (Entity g : reserveGoblins) {
					int id = EntityShared.getId(g);
					GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(g);
					int cost = logic.getCommandCost(g);
					sb.append(String.format("  Goblin ID:%d | Spd:%d, Nim:%d, Wis:%d (CmdCost:%d) | (Ready for DEPLOY into Reinforcement Zone)\n",
							id, gup != null ? gup.getSpeed() : -1, gup != null ? gup.getNimbleness() : -1, gup != null ? gup.getWisdom() : -1, cost));
				}
			}

			// Deploy cells the engine accepts for the first reserve goblin
			List<Integer> sortedDZ = reserveGoblins.isEmpty() ? Collections.emptyList()
					: legalDeployCells(theState, logic, myDZ, reserveGoblins.get(0));
			if (!reserveGoblins.isEmpty() || !sortedDZ.isEmpty()) {
				sb.append(String.format("\nFree Deployment Zone Cells (Reinforcements - %d cells free, only these are legal for DEPLOY):\n  %s\n", sortedDZ.size(), sortedDZ));
			}
		}

		// Section 3: SWITCH STATUS & OBJECTIVES
		sb.append("\n--- SWITCH OBJECTIVES ---\n");
		int mySwitches = 0;
		int enemySwitches = 0;
		// Iterates only switches visible on the board. The HashMap gives no fixed listing order.
		for (Map.Entry<Integer, Entity> entry : switchesByCell.entrySet()) {
			int cell = entry.getKey();
			Entity sw = entry.getValue();
			int swId = EntityShared.getId(sw);
			boolean ready = PieceGbdShared.isReady(sw);
			
			String stateDesc = "OFF / UNCAPTURED";
			if (ready) {
				String color = activeSwitchColor(theState, sw);
				if (color.equals(myColor)) {
					mySwitches++;
					stateDesc = "ON - OWNED BY YOU [" + color.toUpperCase() + "]";
				} else {
					enemySwitches++;
					stateDesc = "ON - OWNED BY ENEMY [" + color.toUpperCase() + "] (turn it off with SWITCH <id> false)";
				}
			}
			
			int sx = cell % width;
			int sy = cell / width;
			sb.append(String.format("  Switch ID:%d at Cell:%d (X:%d, Y:%d) | State:%s\n", swId, cell, sx, sy, stateDesc));
		}
		
		int switchTotal = GbdViewConst.getGoal(theState.getConstViewEntity()).getSwitchCount();
		sb.append(String.format("  Switches seen: you own %d, enemy owns %d. Total switches in the game: %d\n", mySwitches, enemySwitches, switchTotal));

		// Fewer switches seen than the goal total means some are out of view, and the note names
		// the middle row.
		if (switchesByCell.size() < switchTotal) {
			int midY = height / 2;
			sb.append(String.format("  TACTICAL NOTE: %d switch(es) remain hidden in fog of war along the midfield line (Y:%d). Advance scouts across midfield to claim them!\n", switchTotal - switchesByCell.size(), midY));
		}

		// URGENCY ALERTS: a side one switch from winning
		if (enemySwitches >= switchTotal - 1 && enemySwitches > 0) {
			sb.append("  !! ALERT: THE ENEMY IS ONE SWITCH FROM WINNING. Turn off an enemy switch or hold the last one NOW. Free supports must rush East toward the open switch corridor at full speed!\n");
		}
		if (mySwitches >= switchTotal - 1 && mySwitches > 0) {
			sb.append("  >> YOU ARE ONE SWITCH FROM WINNING. Capture and hold the last switch.\n");
		}

		// Section 4: GOAT HEAD STATUS
		sb.append("\n--- GOAT HEAD STATUS ---\n");
		// No head on the ground, so the first head found in an inventory names its carrier. If
		// none is found, the head is reported as unknown.
		if (goatHeadCell == null) {
			Entity carrier = null;
			for (Entity e : theState.getEntities().values()) {
				if (PieceGbdShared.getGbdEntityType(e) == PieceGbdShared.GbdEntityType.GOATHEAD) {
					ILocation loc = PiecePhysical.getLocation(e);
					if (loc instanceof LocationInInventory) {
						int holderId = ((LocationInInventory) loc).getInventoryHolder();
						carrier = theState.getPiece(holderId);
						break;
					}
				}
			}
			if (carrier != null) {
				sb.append(String.format("  Goat Head carried by Goblin ID:%d (%s)\n", EntityShared.getId(carrier), PieceShared.getPlayerName(carrier)));
			} else {
				sb.append("  Goat Head location: UNKNOWN / HIDDEN\n");
			}
		} else {
			int gx = goatHeadCell % width;
			int gy = goatHeadCell / width;
			sb.append(String.format("  Goat Head on Ground at Cell:%d (X:%d, Y:%d)\n", goatHeadCell, gx, gy));
		}

		// Section 5: CHALK CIRCLE TOUCHDOWN TARGETS
		List<Entity> circles = theState.getEntities(GbdEntityFilters.CirclesOnly);
		// Each circle is labelled by owner. The enemy instruction follows the carry-only ruleset,
		// and circles not on the board are skipped.
		if (circles != null && !circles.isEmpty()) {
			sb.append("\n--- CHALK CIRCLES (Touchdown Targets) ---\n");
			for (Entity c : circles) {
				String owner = PieceShared.getPlayerName(c);
				ILocation loc = PiecePhysical.getLocation(c);
				if (loc instanceof LocationOnBoard) {
					int cell = ((LocationOnBoard) loc).getCell();
					int cx = cell % width;
					int cy = cell / width;
					boolean isEnemy = !myPlayer.equals(owner);
					sb.append(String.format("  %s Chalk Circle at Cell:%d (X:%d, Y:%d) %s\n", 
						isEnemy ? "ENEMY" : "FRIENDLY", cell, cx, cy,
						!isEnemy ? "[DEFEND THIS! your goblins cannot enter it]" : 
							(logic.getMatchRuleset().isTouchdownCarryOnly()
									? "[WALK THE GOAT HEAD CARRIER HERE TO WIN"
									  + " (or pass to a teammate already inside)! Throwing into"
									  + " an empty circle does not score.]"
									: "[CARRY OR THROW THE GOAT HEAD HERE TO WIN!]")));
				}
			}
		}

		// Section 6: SPOTTED ENEMY GOBLINS (with enemy inventory if visible)
		sb.append("\n--- SPOTTED ENEMY GOBLINS ---\n");
		boolean anyEnemy = false;
		// Any goblin in the view that is not this player's is listed, including ones off the
		// board.
		for (Entity e : theState.getEntities().values()) {
			if (PieceGbdShared.isGoblin(e)) {
				String owner = PieceShared.getPlayerName(e);
				if (!myPlayer.equals(owner)) {
					anyEnemy = true;
					int id = EntityShared.getId(e);
					ILocation loc = PiecePhysical.getLocation(e);
					String locStr = (loc instanceof LocationOnBoard) ? String.format("Cell:%d (X:%d, Y:%d)", ((LocationOnBoard) loc).getCell(), ((LocationOnBoard) loc).getCell() % width, ((LocationOnBoard) loc).getCell() / width) : "Off-board";
					
					// Show enemy inventory if revealed (fog-of-war)
					List<String> enemyInv = new ArrayList<>();
					// Any exception while reading an enemy inventory is swallowed, and the
					// Carrying part is then omitted.
					try {
						for (Entity item : theState.getInventoryEntities(id)) {
							PieceGbdShared.GbdEntityType itType = PieceGbdShared.getGbdEntityType(item);
							if (itType != null) {
								enemyInv.add(itType.name());
							}
						}
					} catch (Exception ignored) {
						// Inventory not visible - fog of war
					}
					String enemyInvStr = enemyInv.isEmpty() ? "" : " | Carrying: [" + Joiner.on(", ").join(enemyInv) + "]";
					sb.append(String.format("  ENEMY Goblin ID:%d | Loc:%s%s\n", id, locStr, enemyInvStr));
				}
			}
		}
		if (!anyEnemy) {
			sb.append("  (None visible in line-of-sight / darkness)\n");
		}

		// Section 6B: ENEMY MORTAR LAUNCH CELLS
		sb.append("\n--- ENEMY MORTAR ---\n");
		List<GbdMortarIntel.LaunchCell> launchCells = mortarIntel.getEnemyLaunchCells();
		if (launchCells.isEmpty()) {
			sb.append("  (No enemy mortar launch seen yet)\n");
		}
		// Entries follow intel order. The first is labelled as the last known cell, matching how
		// threats treats it.
		for (int i = 0; i < launchCells.size(); i++) {
			GbdMortarIntel.LaunchCell lc = launchCells.get(i);
			sb.append(String.format("  %s Cell:%d (X:%d, Y:%d) | last fired turn %d | shots from this cell: %d\n",
					i == 0 ? "LAST KNOWN enemy mortar cell:" : "Earlier enemy mortar cell:",
					lc.getCell(), lc.getCell() % width, lc.getCell() / width,
					lc.getLastTurn(), lc.getShots()));
		}

		sb.append("\n================================================================================\n");

		// Turn 1 offers only deployment and equip formats. Later turns list every order verb the
		// action lines can produce, plus the crossbow and DISABLE_NIM orders.
		if (turnNumber == 1) {
			sb.append("AWAITING TURN 1 DEPLOYMENT ORDERS:\n");
			sb.append("Format: DEPLOY <goblinId> <cellIndex>\n");
			sb.append("        EQUIP <itemId> <goblinId>\n");
		} else {
			sb.append("AWAITING ORDERS:\n");
			sb.append("Format: DEPLOY <goblinId> <cellIndex> (if reserve goblins exist)\n");
			sb.append("        MOVE <goblinId> <targetCell...>\n");
			sb.append("        SWITCH <goblinId> <true|false>\n");
			sb.append("        LOAD_MORTAR <goblinId>\n");
			sb.append("        SHOOT_MORTAR <goblinId> <targetCell>\n");
			sb.append("        LOAD_CROSSBOW <goblinId>\n");
			sb.append("        SHOOT_CROSSBOW <goblinId> <targetCell>  (a cell with a spotted enemy goblin, see \"shootable now\")\n");
			sb.append("        TAKE_HEAD <goblinId>\n");
			sb.append("        THROW <goblinId> <targetCell>\n");
			sb.append("        FEIGN <goblinId>\n");
			sb.append("        HIDE <goblinId>\n");
			sb.append("        DISABLE_NIM <goblinId>\n");
		}
		sb.append("================================================================================\n");

		return sb.toString();
	}
}
