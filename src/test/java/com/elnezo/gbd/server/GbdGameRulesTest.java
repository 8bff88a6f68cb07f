/*
 * Plays one whole game of GbdGame on a test server. Two REST clients log in, acquire pieces,
 * commit them and join. Then each turn submits a pair of plans and waits until the server has
 * resolved them. The results are read straight from the server-side GbdGame state. The turns build
 * on each other: pieces killed, moved or loaded in one block are used by the next, so the order of
 * the blocks matters. Helpers turn cell numbers into steps, look up a piece's cell, and walk a
 * goblin by breadth-first search, one move per turn.
 */
package com.elnezo.gbd.server;

import static com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType.CLUB;
import static com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType.CROSSBOW;
import static com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType.GOBLIN;
import static com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType.HELMET;
import static com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType.MORTAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gain.shared.commands.game.GainCommitAsset;
import com.elnezo.gain.shared.commands.game.GainPlayerReady;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.entities.aspects.CellGbdShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.metagame.GbdUserRequests;
import com.elnezo.gbd.shared.steps.StepLoadCrossbow;
import com.elnezo.gbd.shared.steps.StepLoadMortar;
import com.elnezo.gbd.shared.steps.StepSetSwitch;
import com.elnezo.hexgain.shared.GainHTGTurnCommand;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepAttack;
import com.elnezo.hexgain.shared.steps.StepEquip;
import com.elnezo.hexgain.shared.steps.StepGateIn;
import com.elnezo.hexgain.shared.steps.StepMove;
import com.elnezo.hexgain.shared.steps.StepWait;
import com.elnezo.hexgain.shared.steps.TargetDescCell;
import com.elnezo.hexgain.shared.steps.WeaponDesc;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The turn resolution of a GbdGame on the server, with plans submitted through the REST routes:
 * deploy, movement, mortar, crossbow, switches, melee and the touchdown that ends the game.
 * The board is scenario8_7x7 (cell = 7*y + x): alice deploys on rows 5-6, bob on rows 0-1.
 */
class GbdGameRulesTest {

	/**
	 * Shared by every helper. The player names pa and pb are returned by joinGame and are compared
	 * with owner names from the game state.
	 */
	private GainRestClient alice, bob;
	private String gameId, pa, pb;
	/**
	 * The server-side game, fetched once the game has started; the helpers read its state directly
	 * rather than through REST.
	 */
	private GbdGame game;

	@Test
	void turnsResolveMovesShotsSwitchesMeleeAndTouchdown() throws Exception {
		// Assets are acquired in this order. The indexes read from the commit result below depend
		// on the ids following that order.
		alice = user("rulesAlice", GOBLIN, GOBLIN, GOBLIN, CROSSBOW, MORTAR);
		bob = user("rulesBob", GOBLIN, GOBLIN, GOBLIN, HELMET, CLUB);
		gameId = alice.createGame("rulesAlice", new GameConfiguration("rules", "scenario8_7x7", false));
		pa = alice.joinGame(gameId, "rulesAlice", "0");
		pb = bob.joinGame(gameId, "rulesBob", "1");
		List<Integer> a = commit(alice, "rulesAlice"), b = commit(bob, "rulesBob");
		int a1 = a.get(0), a2 = a.get(1), a3 = a.get(2), xbow = a.get(3), mortar = a.get(4);
		int b1 = b.get(0), b2 = b.get(1), b3 = b.get(2), helmet = b.get(3), club = b.get(4);
		alice.startGame(gameId, "rulesAlice");
		// The cast holds because the server created a GbdGame for this configuration; its state is
		// read directly from here on.
		game = (GbdGame) GainServer.getGame(gameId);

		// deploy from the piece box, equipping on the way
		turn(Map.of(a1, List.of(gateIn(36), new StepEquip(xbow)), a2, List.of(gateIn(35), new StepEquip(mortar)), a3, List.of(gateIn(41))),
				Map.of(b1, List.of(gateIn(7)), b2, List.of(gateIn(12)), b3, List.of(gateIn(13), new StepEquip(club), new StepEquip(helmet))));
		// The equipped crossbow now sits in a1's inventory instead of on the board.
		assertEquals(a1, ((LocationInInventory) PieceShared.getLocation(piece(xbow))).getInventoryHolder());
		// movement: one cell per order; a move into a block is refused and the goblin stays; a wait step is passed
		turn(Map.of(a1, List.of(move(29)), a2, List.of(new StepLoadMortar(mortar)), a3, List.of(move(34))),
				Map.of(b1, List.of(new StepWait("go"), move(14)), b2, List.of(move(5))));
		// b2 tried to enter 5 and was refused, so it is still on 12. Every other goblin moved one
		// cell.
		assertCells(Map.of(a1, 29, a3, 34, b1, 14, b2, 12));
		assertTrue(PieceGbdShared.isReady(piece(mortar)));
		// mortar: the goblin hit is killed, a neighbour with a helmet survives
		turn(Map.of(a1, List.of(new StepLoadCrossbow(xbow)), a2, List.of(shoot(12, mortar)), a3, List.of(move(27))),
				Map.of(b1, List.of(move(21))));
		// The mortar loaded last turn hits cell 12. b2 is removed from the state, so piece returns
		// null. The helmeted b3 next door on 13 stays.
		assertNull(piece(b2));
		assertCells(Map.of(b3, 13, a3, 27, b1, 21));
		// Firing uses up the load, so the mortar is no longer ready.
		assertFalse(PieceGbdShared.isReady(piece(mortar)));
		// switch: set by the goblin standing on it, for its player
		int sw = switchAt(21);
		// b3 moves into 12, which is free now that b2 is gone.
		turn(Map.of(a3, List.of(move(26))), Map.of(b1, List.of(new StepSetSwitch(true, sw)), b3, List.of(move(12))));
		assertEquals(pb, PieceGbdShared.getSwitchOwner(piece(sw)));
		// crossbow: a loaded crossbow kills a goblin without a shield in sight
		turn(Map.of(a1, List.of(shoot(21, xbow))), Map.of(b3, List.of(move(19))));
		assertNull(piece(b1));
		assertFalse(PieceGbdShared.isReady(piece(xbow)));
		// melee: the bigger goblin with a club wins, the loser leaves the board
		resize(b3, 3);
		resize(a3, 1);
		// Alice submits no plans. b3 moves from 19 into 26, where a3 stands, and the melee is
		// fought over that cell.
		turn(Map.of(), Map.of(b3, List.of(move(26))));
		assertNull(piece(a3));
		assertCells(Map.of(b3, 26));
		// touchdown: bob's goblin takes the goat's head to alice's chalk circle and wins
		int head = game.getTheState().getEntityIds(GbdEntityFilters.goatheadOnly).get(0);
		// walk stops on the head's cell. The following StepEquip then picks the head up from
		// there.
		walk(b3, cell(head));
		turn(Map.of(), Map.of(b3, List.of(new StepEquip(head))));
		assertEquals(b3, ((LocationInInventory) PieceShared.getLocation(piece(head))).getInventoryHolder());
		// Reaching alice's chalk circle with the head ends the game. walk's loop then stops on the
		// phase check, not on the goblin's cell.
		walk(b3, cell(game.getTheState().getEntities(GbdEntityFilters.CirclesOnly).stream()
				.filter(c -> pa.equals(PieceShared.getPlayerName(c))).findFirst().orElseThrow()));
		assertEquals(GamePhase.FINISHED, game.getPhase());
		// The touchdown is credited against the owner of the circle reached, alice.
		assertEquals(pa, game.getGoal().getTouchdownCircleOwner(game.getTheState(), true));
	}

	/**
	 * Logs a user in, sets up the profile and handicap, then acquires each listed asset type in
	 * turn.
	 */
	private GainRestClient user(String name, PieceGbdShared.GbdEntityType... assets) throws Exception {
		GainRestClient client = TestGameServer.login(name, "pw");
		client.sendUserRequest(name, new GbdUserRequests.InitProfile());
		client.sendUserRequest(name, new GbdUserRequests.SetHandicap(5)); // 13 commands a turn
		for (PieceGbdShared.GbdEntityType type : assets)
			client.sendUserRequest(name, new GbdUserRequests.Acquire(type));
		return client;
	}

	/** Commits all the user's assets and readies; returns their ids in the order they were acquired. */
	private List<Integer> commit(GainRestClient client, String user) throws Exception {
		// Collects the ids of every asset the user owns.
		List<Integer> ids = new ArrayList<>();
		for (Entity e : client.getUserAssets(user).getEntities())
			ids.add(EntityShared.getId(e));
		// Sorting makes the order independent of how getEntities lists them, so index 0 is the
		// lowest id.
		Collections.sort(ids);
		for (int id : ids)
			client.configure(gameId, user, new GainCommitAsset(id));
		// Ready is sent only after every asset has been committed.
		client.configure(gameId, user, new GainPlayerReady());
		return ids;
	}

	/** Submits both players' plans through PUT /games/:id/players/:user/state and waits for the resolution. */
	private void turn(Map<Integer, List<Step>> alicePlans, Map<Integer, List<Step>> bobPlans) throws Exception {
		// The turn counter before submitting, used to notice when the resolution has finished.
		int before = ViewVar.getTurnNumber(game.getTheState().getVariableViewEntity());
		alice.submitTurn(gameId, "rulesAlice", command(alicePlans));
		bob.submitTurn(gameId, "rulesBob", command(bobPlans));
		// Waits at most 10 seconds. While the game is still STARTED, it waits until execution is
		// idle and the turn number has moved on. Once the game leaves STARTED, such as after a
		// touchdown, an idle game is enough. At the deadline the loop just ends, and the caller's
		// assertions report what state was reached.
		long end = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < end && (game.isTurnExecutionActive()
				|| game.getPhase() == GamePhase.STARTED && ViewVar.getTurnNumber(game.getTheState().getVariableViewEntity()) == before))
			Thread.sleep(10);
	}

	/**
	 * Copies each plan into an ImmutableList keyed by piece id. An empty map gives a command with
	 * no plans, which is how a player passes a turn here.
	 */
	private static GainHTGTurnCommand command(Map<Integer, List<Step>> plans) {
		ImmutableMap.Builder<Integer, ImmutableList<Step>> builder = ImmutableMap.builder();
		plans.forEach((piece, plan) -> builder.put(piece, ImmutableList.copyOf(plan)));
		GainHTGTurnCommand command = new GainHTGTurnCommand();
		command.setPiecePlans(builder.build());
		return command;
	}

	/** Walks a goblin one cell a turn along a shortest free path, around blocks, pits, goblins and the no-go corners. */
	private void walk(int goblin, int goal) throws Exception {
		// At most 12 turns. Stops early when the goblin is on the goal or the game has left
		// STARTED.
		for (int i = 0; i < 12 && game.getPhase() == GamePhase.STARTED && cell(goblin) != goal; i++) {
			// Closed cells are the no-go zones plus every cell holding a goblin, rebuilt each turn
			// because goblins move.
			Set<Integer> closed = new HashSet<>();
			for (int zone : ViewVar.getTagMapping(game.getTheState().getVariableViewEntity(), "NOGO_ZONE"))
				closed.addAll(game.getTheState().getZone(zone));
			for (Entity g : game.getTheState().getEntities(GbdEntityFilters.GoblinOnly))
				closed.add(cell(EntityShared.getId(g)));
			// Breadth-first search from the goal outwards, so dist holds the number of steps from
			// each reachable cell to the goal.
			Map<Integer, Integer> dist = new HashMap<>(Map.of(goal, 0));
			Deque<Integer> queue = new ArrayDeque<>(List.of(goal));
			while (!queue.isEmpty()) {
				int c = queue.poll();
				for (int n : game.getTheState().getCellSpace().getNeighbours(c)) {
					// A negative neighbour index lies off the grid and is skipped.
					Entity cell = n < 0 ? null : game.getTheState().getCells()[n];
					// The walking goblin's own cell is let through despite being occupied, so the
					// search can reach it. Cells with block height 100 and out-of-bounds cells are
					// never entered.
					if (cell != null && !dist.containsKey(n) && (!closed.contains(n) || n == cell(goblin))
							&& !Integer.valueOf(100).equals(CellShared.getBlockHeight(cell))
							&& CellGbdShared.getGbdCellType(cell) != CellGbdShared.GbdCellType.OUTOFBOUNDS) {
						dist.put(n, dist.get(c) + 1);
						queue.add(n);
					}
				}
			}
			// Picks a neighbour strictly closer to the goal; when several qualify, the last in
			// neighbour order wins. next stays -1 if none is closer.
			int from = cell(goblin), next = -1;
			for (int n : game.getTheState().getCellSpace().getNeighbours(from))
				if (dist.containsKey(n) && dist.get(n) < dist.get(from))
					next = n;
			turn(Map.of(), Map.of(goblin, List.of(move(next))));
			// Each single step must actually happen, or the walk fails here.
			assertEquals(next, cell(goblin));
		}
		// Running out of the 12 turns without reaching the goal, while the game is still on, fails
		// the test.
		assertTrue(game.getPhase() != GamePhase.STARTED || cell(goblin) == goal);
	}

	private void resize(int goblin, int size) throws Exception {
		// Rebuilds the visible properties with only the second value, the size, replaced.
		// Concealment is then recomputed so the new size takes effect.
		GoblinVisibleProperties v = PieceGbdShared.getGoblinVis(piece(goblin));
		PieceGbdShared.setGoblinVisibleProperties(piece(goblin),
				new GoblinVisibleProperties(v.getEyeSize(), size, v.getEarSize(), v.getNoseSize(), v.getLookId()));
		game.getGbdGameLogic().updateGoblinConcealment(piece(goblin));
	}

	/**
	 * Returns the first light switch the location tracker lists on that cell; throws if there is
	 * none.
	 */
	private int switchAt(int cell) {
		return game.getGbdGameLogic().getLocationTracker().getEntitiesByLocation(new LocationOnBoard(cell), GbdEntityFilters.LightSwitches)
				.iterator().next();
	}

	private void assertCells(Map<Integer, Integer> expected) {
		expected.forEach((goblin, cell) -> assertEquals(cell, cell(goblin), "goblin " + goblin));
	}

	/**
	 * Returns null for a piece no longer in the state, such as a killed goblin. The assertNull
	 * checks rely on this.
	 */
	private Entity piece(int id) {
		return game.getTheState().hasEntity(id) ? game.getTheState().getPiece(id) : null;
	}

	/**
	 * Casts to LocationOnBoard, so this throws for a piece held in an inventory.
	 */
	private int cell(int id) {
		return ((LocationOnBoard) PieceShared.getLocation(piece(id))).getCell();
	}

	private int cell(Entity e) {
		return cell(EntityShared.getId(e));
	}

	private static StepGateIn gateIn(int cell) {
		return new StepGateIn(new LocationOnBoard(cell), false);
	}

	private static StepMove move(int cell) {
		return new StepMove(new LocationOnBoard(cell));
	}

	/**
	 * Attacks a target cell with the weapon entity of the given id.
	 */
	private static StepAttack shoot(int cell, int weapon) {
		return new StepAttack(new TargetDescCell(cell), new WeaponDesc(weapon));
	}
}
