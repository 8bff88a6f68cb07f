/*
 * Tests the scenario generator in two ways. The first test writes every scenario into a temporary
 * server data folder and reads one back with the server's XML loader. The data property points at
 * that folder only while generating and loading, then any earlier value is restored. The board
 * size, map name, blocks, pits, zones, switch and straw cells and per-turn parameters are then
 * checked. The second test runs the generator's command line against the live test server and
 * checks the seeded user's assets: trained goblins, items bought from the coins, and the handicap.
 */
package com.elnezo.gbd.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.rest.GainUserAssetsState;
import com.elnezo.gbd.shared.entities.GoblinBuilder;
import com.elnezo.gbd.shared.entities.aspects.CellGbdShared;
import com.elnezo.gbd.shared.entities.aspects.GbdScenarioParams;
import com.elnezo.gbd.shared.entities.aspects.GbdUserInfo;
import com.elnezo.gbd.shared.entities.aspects.GbdViewConst;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewConst;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.space.grid.GridParams;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GbdScenarioGeneratorTest {

	/** The 7x7 board read back by the server's own loader: its cells, zones and pieces come from 7x7.tmx. */
	@Test
	void generatesTheBoardsFromTheirTmx(@TempDir Path data) throws Exception {
		// The earlier value is kept so the finally block can restore it, or clear the property if
		// there was none.
		String previous = System.getProperty(GainServer.SYSPROP_SERVER_DATA);
		System.setProperty(GainServer.SYSPROP_SERVER_DATA, data.toString());
		GainHTGGameView view;
		try {
			// The generator's output lands under scenarios/, and one scenario file is checked for
			// the 11x11 board.
			Files.createDirectory(data.resolve("scenarios"));
			GbdScenarioGenerator.generateAllScenarios();
			assertEquals(true, Files.exists(data.resolve("scenarios/scenario7_11x11/scenario.xml")));
			// Loading stays inside the try, while the property still names the temporary folder.
			view = GainHTGWeGoGame.loadScenarioFromXML("scenario8_7x7");
		} finally {
			if (previous == null) System.clearProperty(GainServer.SYSPROP_SERVER_DATA);
			else System.setProperty(GainServer.SYSPROP_SERVER_DATA, previous);
		}
		GridParams grid = (GridParams) ViewConst.getBoardParams(view.getConstViewEntity());
		assertEquals("7x7 7x7.tmx", grid.widthInCells + "x" + grid.heightInCells + " " + grid.mapName);
		// Block height 100 marks a block, and the pits read back as out-of-bounds cells.
		assertEquals(Set.of(5, 15, 20, 28, 33, 43), cells(view, c -> Integer.valueOf(100).equals(CellShared.getBlockHeight(c))));
		assertEquals(Set.of(18, 30), cells(view, c -> CellGbdShared.getGbdCellType(c) == CellGbdShared.GbdCellType.OUTOFBOUNDS));
		Map<String, Integer> zones = ViewVar.getDeploymentAreas(view.getVariableViewEntity());
		// On the 7-wide grid, the zone keyed "0" is rows 5 and 6 (cells 35 to 48) and the zone
		// keyed "1" is rows 0 and 1 (cells 0 to 13).
		assertEquals(IntStream.range(35, 49).boxed().collect(Collectors.toSet()), view.getZone(zones.get("0")));
		assertEquals(IntStream.range(0, 14).boxed().collect(Collectors.toSet()), view.getZone(zones.get("1")));
		assertEquals(Set.of(21, 24, 26), pieceCells(view, GbdEntityFilters.LightSwitches));
		assertEquals(Set.of(17, 31), pieceCells(view, GbdEntityFilters.StrawOnly)); // the two other spots are blocks
		GbdScenarioParams params = GbdViewConst.getGbdScenarioParams(view.getConstViewEntity());
		// Commands per turn and deploy moves are both 3, compared as one string so a failure shows
		// both values.
		assertEquals("3 3", params.getCommandsPerTurn() + " " + params.getNumDeployMoves());
	}

	/** -goblins fills the cap with trained goblins, -items spends the coins, -handicap sets the handicap. */
	@Test
	void seedsAUserOnALiveServer() throws Exception {
		// A -goblins request given with no server or password is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> GbdScenarioGenerator.main(new String[] {"-goblins", "scenSeed"}));
		// -handicap takes a user and a value, so scenSeed is given handicap 1 here.
		GbdScenarioGenerator.main(new String[] {"-server", TestGameServer.baseUrl(), "-password", "pw",
				"-goblins", "scenSeed", "-items", "scenSeed", "-handicap", "scenSeed", "1"});
		GainRestClient client = TestGameServer.login("scenSeed", "pw");
		GainUserAssetsState state = client.getUserAssets("scenSeed");
		int spent = 0, goblins = 0;
		// Every asset that is not a goblin is counted as a bought item at its listed price.
		for (Entity e : state.getEntities()) {
			if (PieceGbdShared.isGoblin(e)) {
				goblins++;
				GoblinBuilder trained = new GoblinBuilder(e, null); // the points left buy nothing more
				for (GoblinBuilder.BonusProperty bonus : GoblinBuilder.BonusProperty.values())
					assertEquals(false, trained.addBonus(bonus));
			} else {
				spent += GbdGameLogic.itemPrices.get(PieceGbdShared.getGbdEntityType(e));
			}
		}
		// Six goblins fill the cap; coins spent on items plus coins left total 10, and at least
		// one item was bought.
		assertEquals(6, goblins);
		assertEquals(10, spent + GbdUserInfo.getCoins(state.getProfile()));
		assertEquals(true, spent > 0);
		assertEquals(1, GbdUserInfo.getHandicap(state.getProfile()));
	}

	/**
	 * Returns the indices of the cells matching test, in ascending order.
	 */
	private static Set<Integer> cells(GainHTGGameView view, Predicate<Entity> test) {
		Entity[] cells = view.getCells();
		return IntStream.range(0, cells.length).filter(i -> test.test(cells[i])).boxed().collect(Collectors.toCollection(TreeSet::new));
	}

	/**
	 * Collects the board cells of the pieces the filter selects; each location is cast to
	 * LocationOnBoard, so every such piece must be on the board.
	 */
	private static Set<Integer> pieceCells(GainHTGGameView view, com.elnezo.hexgain.shared.entities.EntityFilter filter) {
		return view.getEntities(filter).stream().map(e -> ((LocationOnBoard) PieceShared.getLocation(e)).getCell())
				.collect(Collectors.toSet());
	}
}
