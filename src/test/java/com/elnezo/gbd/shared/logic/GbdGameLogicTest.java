/*
 * Builds a small preview board with three goblins, a switch and straw, then asks GbdGameLogic
 * directly for move, throw, switch, burn and hide responses. Each check is on the response type
 * and on a fragment of the refusal reason. The board is rebuilt before every test, so changes such
 * as a wall, a given item or a new ruleset never carry over. One test checks the range-only vision
 * calculator against the grid's own distance.
 */
package com.elnezo.gbd.shared.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gbd.preview.PreviewBoard;
import com.elnezo.gbd.shared.entities.aspects.MatchRuleset;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseIllegal;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.space.CellSpace;
import com.elnezo.hexgain.shared.space.DistanceProvider;
import com.elnezo.hexgain.shared.space.algo.RangeOnlyVisionCalculator;
import com.elnezo.hexgain.shared.space.grid.GridGraph;
import com.elnezo.hexgain.shared.steps.StepMove;
import com.google.common.collect.ImmutableList;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The legality rules of moves and item actions, on the 7x7 preview map (cell = row * 7 + column;
 * blocks at 5, 15, 20, 28, 33, 43, pits at 18, 30). The hero stands at 16, a friend on a switch and
 * straw at 9, a foe at 17.
 */
class GbdGameLogicTest {

	private PreviewBoard board;
	private GbdGameLogic logic;
	private int hero;
	private int friend;
	private int foe;
	private int lightSwitch;

	@BeforeEach
	void board() throws Exception {
		board = new PreviewBoard(7, 7);
		board.loadMapObstacles();
		hero = board.addGoblin(PreviewBoard.HERO, 16, 2, 1, 4, 1, 1);
		friend = board.addGoblin(PreviewBoard.HERO, 9, 1, 1, 4, 1, 1);
		foe = board.addGoblin(PreviewBoard.FOE, 17, 2, 1, 4, 1, 1);
		lightSwitch = board.addSwitch(9);
		board.addStraw(9);
		// The first turn is opened before the logic is queried, so every response is computed for
		// a running turn.
		board.getGame().openFirstTurn();
		logic = board.getGame().getGbdGameLogic();
	}

	/**
	 * Always asks about the hero. A null plan means the move starts from the hero's current cell;
	 * a plan makes it start from the plan's last destination.
	 */
	private IMoveResponse move(ImmutableList<Step> plan, boolean imminent, int cell) {
		return logic.getMoveResponse(hero, plan, imminent, new LocationOnBoard(cell));
	}

	/**
	 * Passes only for an illegal response whose reason contains the fragment; on failure it prints
	 * the whole response.
	 */
	private static void assertIllegal(String reasonPart, IMoveResponse response) {
		assertTrue(assertInstanceOf(MoveResponseIllegal.class, response).getReason().contains(reasonPart),
				response::toString);
	}

	@Test
	void moveLegality() {
		// Cell 23 is free, and a legal move costs exactly the hero's goblin move time.
		MoveResponseLegal free = assertInstanceOf(MoveResponseLegal.class, move(null, true, 23));
		assertEquals(logic.getGoblinMoveTime(hero), free.getTimeToMove());
		assertIllegal("blocks at 15", move(null, true, 15));
		assertIllegal("not adjacent", move(null, true, 30));
		// The foe on 17 is not refused; a clash with it is reported as expected.
		assertInstanceOf(MoveResponseConflictExpected.class, move(null, true, 17));
		// a friend in the cell stops a move only when it is carried out, not while it is planned
		assertIllegal("friendly goblin", move(null, true, 9));
		assertTrue(assertInstanceOf(MoveResponseLegal.class, move(null, false, 9)).getHazard().contains("friendly"));
		// a planned move continues from the last destination of the plan
		ImmutableList<Step> plan = ImmutableList.of(new StepMove(new LocationOnBoard(23)));
		// From 23, the end of the plan, cell 22 is adjacent, although it is not adjacent to 16.
		assertInstanceOf(MoveResponseLegal.class, move(plan, false, 22));
		assertIllegal("outside board", move(plan, false, 30));
		// a wall on the north side of the hero's cell stops the move north
		CellShared.setWall(board.getGame().getTheState().getCells()[16], GridGraph.DIR_N, GridGraph.NUM_DIRS);
		// The same move to 23 that was legal at the start is now refused.
		assertIllegal("wall prevents", move(null, true, 23));
	}

	@Test
	void itemActionLegality() {
		int head = board.giveGoatHead(hero);
		// The head given to the hero is thrown to 37, and the response names that head's id.
		assertEquals(head, assertInstanceOf(MoveResponseThrowLegal.class,
				logic.getThrowHeadResponse(hero, new LocationOnBoard(37))).getHeadId());
		assertIllegal("out of range", logic.getThrowHeadResponse(hero, new LocationOnBoard(44)));
		// The foe holds no head, so its throw is refused before range is considered.
		assertIllegal("not equipped", logic.getThrowHeadResponse(foe, new LocationOnBoard(10)));

		MoveResponseSwitchActionLegal set = assertInstanceOf(MoveResponseSwitchActionLegal.class,
				logic.getSwitchActionResponse(friend, true));
		assertTrue(set.isSetAction());
		assertEquals(lightSwitch, set.getSwitchId());
		assertIllegal("already set", logic.getSwitchActionResponse(friend, false));
		assertIllegal("no switch here", logic.getSwitchActionResponse(hero, true));

		// Without a lantern the friend cannot burn, even while standing on straw.
		assertIllegal("need a lantern", logic.getBurnResponse(friend));
		board.giveItem(friend, GbdEntityType.LANTERN);
		board.giveItem(hero, GbdEntityType.LANTERN);
		assertInstanceOf(MoveResponseBurnLegal.class, logic.getBurnResponse(friend));
		// The hero has a lantern, but there is no straw on 16.
		assertIllegal("no unburnt straw", logic.getBurnResponse(hero));
	}

	@Test
	void soundAndSmellZoneKeepsToItsRadius() {
		CellSpace space = board.getGame().getTheState().getCellSpace();
		DistanceProvider distance = space.createDistanceProvider();
		// The radius is one and a half times the distance between the neighbouring cells 16 and
		// 17.
		double radius = 1.5 * distance.getDistance(16, 17);
		Map<Integer, FovCell> zone = new RangeOnlyVisionCalculator(space).calcVisZoneEx(16, radius, 0, 0);
		assertTrue(zone.containsKey(24), zone::toString);
		// Every cell in the zone lies within the radius, measured by the same distance provider.
		assertTrue(zone.keySet().stream().allMatch(cell -> distance.getDistance(16, cell) <= radius), zone::toString);
	}

	@Test
	void hideLegality() {
		// The friend on the straw at 9 may hide; the hero on 16 has no straw and may not.
		assertInstanceOf(MoveResponseHideLegal.class, logic.getHideResponse(friend));
		assertIllegal("cannot hide", logic.getHideResponse(hero));
		board.hideGoblin(friend);
		assertIllegal("already hidden", logic.getHideResponse(friend));
		// With straw concealment turned off in the ruleset, hiding is refused even on straw.
		board.setRuleset(MatchRuleset.builder().strawConcealmentEnabled(false).build());
		assertIllegal("not enabled", logic.getHideResponse(friend));
	}
}
