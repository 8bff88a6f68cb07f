package com.elnezo.gbd.preview;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.GameIdProvider;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gbd.server.EntityGenerator;
import com.elnezo.gbd.server.GbdServerVisualDefs;
import com.elnezo.gbd.shared.GbdGoal;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.entities.aspects.GbdViewConst;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.steps.StepBurn;
import com.elnezo.gbd.shared.steps.StepSetSwitch;
import com.elnezo.gbd.shared.steps.StepThrowHead;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.steps.StepAttack;
import com.elnezo.hexgain.shared.steps.StepEquip;
import com.elnezo.hexgain.shared.steps.StepMove;
import com.elnezo.hexgain.shared.steps.TargetDescCell;
import com.elnezo.hexgain.shared.steps.WeaponDesc;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Canned board states for the preview.
 */
public class PreviewScenarios {

	/** All scenarios. */
	public static List<PreviewScenario> all() {
		// This order is the listing order. A scenario not added here is never offered, even though
		// its field exists.
		return Arrays.asList(MORTAR, MELEE, MOVE, CROSSBOW, MELEE_KILL, STUN, GOAT_HEAD, SHADOWS, HEAD_THROW,
				HEAD_ROLL, FIREWORKS, TILES, MELEE_MODIFIERS, STRAW_FIRE, SWITCHES);
	}

	/**
	 * The size is the second constructor argument; eye, ear and nose sizes are copied from the
	 * current properties, so only size changes.
	 */
	private static void setSize(PreviewBoard board, int goblinId, int size) throws Exception {
		Entity goblin = board.getGame().getTheState().getPiece(goblinId);
		GoblinVisibleProperties v = PieceGbdShared.getGoblinVis(goblin);
		PieceGbdShared.setGoblinVisibleProperties(goblin,
				new GoblinVisibleProperties(v.getEyeSize(), size, v.getEarSize(), v.getNoseSize()));
		// Concealment is recomputed from the new properties, so it matches the new size rather
		// than the one the goblin was created with.
		board.getGame().getGbdGameLogic().updateGoblinConcealment(goblin);
	}

	private static void setFeign(PreviewBoard board, int goblinId, boolean feign) {
		Entity goblin = board.getGame().getTheState().getPiece(goblinId);
		PieceGbdShared.getGoblinState(goblin).setFeignMode(feign);
	}

	static final PreviewScenario SWITCHES = new PreviewScenario("Switches: owner light") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			PreviewGame game = board.getGame();
			// One provider hands out the ids for all four switches, so they cannot collide with
			// each other.
			GameIdProvider ids = new GameIdProvider(true, -3001);
			int left = EntityGenerator.createSwitch(0, game.getTheState(), ids, new LocationOnBoard(23));
			int right = EntityGenerator.createSwitch(1, game.getTheState(), ids, new LocationOnBoard(24));
			// Two more switches start out already lit, one by each player.
			int litHero = EntityGenerator.createSwitch(2, game.getTheState(), ids, new LocationOnBoard(22));
			int litFoe = EntityGenerator.createSwitch(3, game.getTheState(), ids, new LocationOnBoard(30));
			// The owner strings must be exactly the player strings passed to addGoblin and plan,
			// or the lit switches belong to no player in the preview.
			setLitSwitch(game, litHero, "Player:User:hero:Game:preview");
			setLitSwitch(game, litFoe, "Player:User:foe:Game:preview");

			int hero = board.addGoblin("Player:User:hero:Game:preview", 16, 4);
			// Size is set before any step is planned, so the planned turn uses the changed size.
			setSize(board, hero, 3);
			int foe = board.addGoblin("Player:User:foe:Game:preview", 17, 4);
			board.addGoblin("Player:User:foe:Game:preview", 30, 1);
			int head = EntityGenerator.createGoatsHead(game, new LocationOnBoard(45));
			// The goal lists all four switches, including the two pre-lit ones, with no chalk
			// circles, and the goat head placed on cell 45.
			GbdViewConst.setGoal(game.getTheState().getConstViewEntity(),
					new GbdGoal(Arrays.asList(left, right, litHero, litFoe), new HashMap<>(), head));

			plan(0, "Player:User:hero:Game:preview", hero, new StepMove(new LocationOnBoard(23)),
					new StepSetSwitch(true, left));
			plan(0, "Player:User:foe:Game:preview", foe, new StepMove(new LocationOnBoard(24)),
					new StepSetSwitch(true, right), new StepMove(new LocationOnBoard(17)));
		}
	};

	/** Turns a switch on and gives it to the given owner. */
	private static void setLitSwitch(PreviewGame game, int switchId, String owner) {
		// This sets state, visual source, light level and height directly on the entity instead of
		// going through a StepSetSwitch.
		Entity sw = game.getTheState().getPiece(switchId);
		PieceGbdShared.setReady(sw, true);
		PieceGbdShared.setSwitchOwner(sw, owner);
		EntityVisual.setSource(sw, GbdServerVisualDefs.switchOnSrc);
		PiecePhysical.setLightSourceLevel(sw, 0);
		PieceShared.setHeight(sw, 10.0);
	}

	/** A single move onto the target cell. */
	private static StepMove meleeStep(int targetCell) {
		// A melee here is a move onto the foe's cell. There is no separate attack step.
		return new StepMove(new LocationOnBoard(targetCell));
	}

	static final PreviewScenario MORTAR = new PreviewScenario("Mortar: launch, flight, impact") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			int shooter = board.addGoblin("Player:User:hero:Game:preview", 0, 4);
			// The mortar id returned here is the one the weapon descriptor below refers to.
			int mortar = board.giveItem(shooter, PieceGbdShared.GbdEntityType.MORTAR);
			// The target foe, with a friendly goblin on the next cell.
			board.addGoblin("Player:User:foe:Game:preview", 10, 1);
			board.addGoblin("Player:User:hero:Game:preview", 9, 1);
			plan(0, "Player:User:hero:Game:preview", shooter,
					new StepAttack(new TargetDescCell(10), new WeaponDesc(mortar)));
		}
	};

	static final PreviewScenario MELEE = new PreviewScenario("Melee: two goblins meet") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			int hero = board.addGoblin("Player:User:hero:Game:preview", 10, 4);
			int foe = board.addGoblin("Player:User:foe:Game:preview", 12, 4);
			// Both goblins move onto cell 11 between them in the same turn.
			plan(0, "Player:User:hero:Game:preview", hero, new StepMove(new LocationOnBoard(11)));
			plan(0, "Player:User:foe:Game:preview", foe, new StepMove(new LocationOnBoard(11)));
		}
	};

	static final PreviewScenario MOVE = new PreviewScenario("Move: field of view changes") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			int hero = board.addGoblin("Player:User:hero:Game:preview", 0, 4);
			board.addGoblin("Player:User:foe:Game:preview", 24, 1);
			// Two turns of walking.
			plan(0, "Player:User:hero:Game:preview", hero,
					new StepMove(new LocationOnBoard(1)),
					new StepMove(new LocationOnBoard(2)));
			// The first argument of plan is the turn index, so these steps run one turn after the
			// turn 0 moves.
			plan(1, "Player:User:hero:Game:preview", hero,
					new StepMove(new LocationOnBoard(9)),
					new StepMove(new LocationOnBoard(16)));
		}
	};

	static final PreviewScenario CROSSBOW = new PreviewScenario("Crossbow: shot, flight, hit") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			// A friendly spotter with a lantern stands next to the target.
			int shooter = board.addGoblin("Player:User:hero:Game:preview", 10, 4);
			// The crossbow id is referenced by the attack step, and the spotter's lantern is given
			// after it.
			int crossbow = board.giveItem(shooter, PieceGbdShared.GbdEntityType.CROSSBOW);
			board.addGoblin("Player:User:foe:Game:preview", 12, 1);
			int spotter = board.addGoblin("Player:User:hero:Game:preview", 13, 1);
			board.giveItem(spotter, PieceGbdShared.GbdEntityType.LANTERN);
			plan(0, "Player:User:hero:Game:preview", shooter,
					new StepAttack(new TargetDescCell(12), new WeaponDesc(crossbow)));
		}
	};

	/** Ignites a straw cell and steps its combustion the given number of times. */
	private static void burnStraw(PreviewBoard board, int cell, int steps) {
		// A straw must already exist on the cell, since getStrawAt below looks it up after
		// ignition.
		board.igniteStraw(cell);
		Entity straw = board.getGame().getGbdGameLogic().getStrawAt(new LocationOnBoard(cell));
		// Each call advances combustion by one stage. With steps of 0 or less, the loop does not
		// run.
		for (int i = 0; i < steps; i++) {
			board.getGame().getGbdGameLogic().stepStrawCombustion(straw);
		}
	}

	static final PreviewScenario STRAW_FIRE = new PreviewScenario("Straw fire: all stages, and a burn order") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			int[] cells = { 15, 16, 17, 18 };
			// These steps pair by index with cells, and the loop is bounded by cells.length. A
			// shorter steps array throws ArrayIndexOutOfBoundsException. A value of 0 leaves the
			// straw ignited but unstepped.
			int[] steps = { 0, 1, 3, 4 }; // each straw at a different burn stage
			for (int i = 0; i < cells.length; i++) {
				board.addStraw(cells[i]);
				burnStraw(board, cells[i], steps[i]);
			}
			// An untouched straw the hero stands on and burns.
			board.addStraw(31);
			// The hero is placed after the straw on the same cell.
			int hero = board.addGoblin("Player:User:hero:Game:preview", 31, 4);
			board.giveItem(hero, PieceGbdShared.GbdEntityType.LANTERN);
			plan(0, "Player:User:hero:Game:preview", hero, new StepBurn());
			// Then walks away.
			plan(1, "Player:User:hero:Game:preview", hero, new StepMove(new LocationOnBoard(38)));
		}
	};

	static final PreviewScenario MELEE_KILL = new PreviewScenario("Melee: a goblin dies") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			int hero = board.addGoblin("Player:User:hero:Game:preview", 10, 4);
			// With size 3 against 1, this attack is set up so the foe dies.
			setSize(board, hero, 3);
			int foe = board.addGoblin("Player:User:foe:Game:preview", 11, 1);
			setSize(board, foe, 1);
			// The big hero attacks the small foe.
			plan(0, "Player:User:hero:Game:preview", hero, new StepMove(new LocationOnBoard(11)));
		}
	};

	static final PreviewScenario STUN = new PreviewScenario("Melee: a feint stuns the foe") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			// The hero attacks while feigning.
			int hero = board.addGoblin("Player:User:hero:Game:preview", 10, 4);
			board.addGoblin("Player:User:foe:Game:preview", 11, 1);
			// This has the same effect as setFeign(board, hero, true).
			PieceGbdShared.getGoblinState(board.getGame().getTheState().getPiece(hero)).setFeignMode(true);
			plan(0, "Player:User:hero:Game:preview", hero, new StepMove(new LocationOnBoard(11)));
		}
	};

	static final PreviewScenario GOAT_HEAD = new PreviewScenario("Goat head: on the floor, dropped at a death") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			EntityGenerator.createGoatsHead(board.getGame(), new LocationOnBoard(9));
			int carrier = board.addGoblin("Player:User:hero:Game:preview", 11, 1);
			// Small, so the foe's blow kills it.
			setSize(board, carrier, 1);
			// The head records the carrier's inventory as its location, and the next line adds it
			// to the carrier's inventory list. Both are set so that the two sides agree.
			int head = EntityGenerator.createGoatsHead(board.getGame(), new LocationInInventory(carrier));
			// Without this the carrier's inventory would not contain the head it is meant to drop
			// when it dies.
			PieceShared.addItemToInventory(board.getGame().getTheState().getPiece(carrier), head);
			int foe = board.addGoblin("Player:User:foe:Game:preview", 10, 4);
			setSize(board, foe, 3);
			// A spotter with a lantern next to the carrier.
			int spotter = board.addGoblin("Player:User:hero:Game:preview", 12, 1);
			board.giveItem(spotter, PieceGbdShared.GbdEntityType.LANTERN);
			// The foe attacks the carrier.
			plan(0, "Player:User:foe:Game:preview", foe, new StepMove(new LocationOnBoard(11)));
		}
	};

	static final PreviewScenario SHADOWS = new PreviewScenario("Shadows: walk, goat head, switch") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			int hero = board.addGoblin("Player:User:hero:Game:preview", 0, 4);
			// The hero carries the lantern; a goat head and a switch stand near his path.
			board.giveItem(hero, PieceGbdShared.GbdEntityType.LANTERN);
			EntityGenerator.createGoatsHead(board.getGame(), new LocationOnBoard(2));
			EntityGenerator.createSwitch(0, board.getGame().getTheState(), new GameIdProvider(true, -1001),
					new LocationOnBoard(7));
			board.addGoblin("Player:User:foe:Game:preview", 14, 1);
			plan(0, "Player:User:hero:Game:preview", hero, new StepMove(new LocationOnBoard(1)),
					new StepMove(new LocationOnBoard(8)), new StepMove(new LocationOnBoard(9)));
		}
	};

	static final PreviewScenario HEAD_THROW = new PreviewScenario("Goat head: take, carry, throw, land") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			// The hero carries the lantern and the head lies on his path.
			int hero = board.addGoblin("Player:User:hero:Game:preview", 0, 4);
			board.giveItem(hero, PieceGbdShared.GbdEntityType.LANTERN);
			int head = EntityGenerator.createGoatsHead(board.getGame(), new LocationOnBoard(1));
			// A spotter with a lantern near the landing cell.
			int spotter = board.addGoblin("Player:User:hero:Game:preview", 11, 1);
			board.giveItem(spotter, PieceGbdShared.GbdEntityType.LANTERN);
			// Turn 0 ends on the head's cell with the head equipped. The throw in turn 1 depends
			// on that.
			plan(0, "Player:User:hero:Game:preview", hero,
					new StepMove(new LocationOnBoard(1)),
					new StepEquip(head));
			// Next turn: carry it on and throw it.
			plan(1, "Player:User:hero:Game:preview", hero,
					new StepMove(new LocationOnBoard(8)), 
					new StepThrowHead(head, new LocationOnBoard(10)));
		}
	};

	static final PreviewScenario HEAD_ROLL = new PreviewScenario("Goat head: thrown into a circle, rolls out") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			// The hero throws the head into a foe chalk circle.
			EntityGenerator.createChalkCircle(board.getGame(), "Player:User:foe:Game:preview",
					new GameIdProvider(true, -1001), new LocationOnBoard(10));
			// The hero's cell is 8 and the throw target is 10, the foe circle's cell.
			int hero = board.addGoblin("Player:User:hero:Game:preview", 8, 4);
			board.giveItem(hero, PieceGbdShared.GbdEntityType.LANTERN);
			// The same two-sided inventory setup as in the goat head scenario, so the head can be
			// thrown from the inventory in turn 0.
			int head = EntityGenerator.createGoatsHead(board.getGame(), new LocationInInventory(hero));
			PieceShared.addItemToInventory(board.getGame().getTheState().getPiece(hero), head);
			// A spotter with a lantern to watch the throw.
			int spotter = board.addGoblin("Player:User:hero:Game:preview", 4, 1);
			board.giveItem(spotter, PieceGbdShared.GbdEntityType.LANTERN);
			plan(0, "Player:User:hero:Game:preview", hero,
					new StepThrowHead(head, new LocationOnBoard(10)));
		}
	};

	/**
	 * The hero, carrying the goal's goat head, starts next to the foe's chalk circle and walks into it.
	 */
	public static final PreviewScenario FIREWORKS = new PreviewScenario("Underground fireworks: victory celebration") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			PreviewGame game = board.getGame();
			int heroCircle = 3;
			int foeCircle = 45;
			GameIdProvider ids = new GameIdProvider(true, -1001);
			EntityGenerator.createChalkCircle(game, "Player:User:hero:Game:preview", ids, new LocationOnBoard(heroCircle));
			EntityGenerator.createChalkCircle(game, "Player:User:foe:Game:preview", ids, new LocationOnBoard(foeCircle));

			Map<LocationOnBoard, String> circles = new HashMap<>();
			circles.put(new LocationOnBoard(heroCircle), "Player:User:hero:Game:preview");
			circles.put(new LocationOnBoard(foeCircle), "Player:User:foe:Game:preview");

			// The hero starts on the first valid cell next to the foe's circle.
			int start = (Integer) game.getGbdGameLogic().getValidNeighbourCells(foeCircle).get(0);
			// The start cell is the first entry returned by getValidNeighbourCells for the foe
			// circle. If that list were empty, get(0) would throw and the scenario would not
			// build.
			int hero = board.addGoblin("Player:User:hero:Game:preview", start, 4);
			board.giveItem(hero, PieceGbdShared.GbdEntityType.LANTERN);
			// The head placed here is the one named in the goal below.
			int head = EntityGenerator.createGoatsHead(game, new LocationInInventory(hero));
			PieceShared.addItemToInventory(game.getTheState().getPiece(hero), head);
			// A spotter with a lantern in the hero's own circle.
			int spotter = board.addGoblin("Player:User:hero:Game:preview", heroCircle, 1);
			board.giveItem(spotter, PieceGbdShared.GbdEntityType.LANTERN);

			// No switches are in this goal, only the two circles keyed by cell and the carried
			// head. The owner strings in the map must match the player strings used for the
			// goblins.
			GbdGoal goal = new GbdGoal(Collections.emptyList(), circles, head);
			GbdViewConst.setGoal(game.getTheState().getConstViewEntity(), goal);

			plan(0, "Player:User:hero:Game:preview", hero, new StepMove(new LocationOnBoard(foeCircle)));
		}
	};

	/**
	 * The map with its obstacles, a foe chalk circle, a goat head and two straws.
	 */
	public static final PreviewScenario TILES = new PreviewScenario("Board tiles: artool tileset, blocks & chalk circle") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			// Obstacles are loaded before any piece is placed.
			board.loadMapObstacles();
			PreviewGame game = board.getGame();
			int circleCell = 10;
			GameIdProvider ids = new GameIdProvider(true, -1001);
			EntityGenerator.createChalkCircle(game, "Player:User:foe:Game:preview", ids, new LocationOnBoard(circleCell));

			int hero = board.addGoblin("Player:User:hero:Game:preview", 24, 4);
			setSize(board, hero, 3);
			board.giveItem(hero, PieceGbdShared.GbdEntityType.LANTERN);
			int foe = board.addGoblin("Player:User:foe:Game:preview", 32, 1);
			setSize(board, foe, 1);
			board.addGoatHead(25);
			board.addStraw(17);
			board.addStraw(31);

			// The hero steps onto the straw.
			plan(0, "Player:User:hero:Game:preview", hero, new StepMove(new LocationOnBoard(17)));
		}
	};

	/**
	 * Side-by-side matchups, each set up for a different melee modifier:
	 * <ul>
	 * <li><b>1) size advantage</b> — a big hero attacks a small foe.
	 * <li><b>2) weapon advantage</b> — an even size, but the hero wields a club.
	 * <li><b>3) club against helmet</b> — an even size; the hero has a club, the foe a helmet.
	 * <li><b>3b) club against size</b> — a small hero with a club attacks a bigger foe.
	 * <li><b>4) surprise attack</b> — goblins built with explicit properties.
	 * <li><b>5) feigning death</b> — an even size, the hero feigns.
	 * <li><b>6) complex example</b> — a small hero with a club attacks a big foe.
	 * </ul>
	 */
	public static final PreviewScenario MELEE_MODIFIERS = new PreviewScenario(
			"Melee: all modifiers showcase") {
		@Override
		protected void build(PreviewBoard board) throws Exception {
			// Several attacks are planned for the same turn, so allow more commands per turn.
			board.setCommandsPerTurn(10);

			// 1) Size advantage.
			int hSize = board.addGoblin("Player:User:hero:Game:preview", 2, 4);
			setSize(board, hSize, 3);
			int fSize = board.addGoblin("Player:User:foe:Game:preview", 3, 1);
			setSize(board, fSize, 1);
			// All six attacks below are planned for the hero in turn 0, which is why the per-turn
			// command limit was raised to 10.
			plan(0, "Player:User:hero:Game:preview", hSize, meleeStep(3));

			// 2) Weapon advantage.
			int hClub = board.addGoblin("Player:User:hero:Game:preview", 10, 4);
			setSize(board, hClub, 2);
			board.giveItem(hClub, PieceGbdShared.GbdEntityType.CLUB);
			int fClub = board.addGoblin("Player:User:foe:Game:preview", 11, 1);
			setSize(board, fClub, 2);
			plan(0, "Player:User:hero:Game:preview", hClub, meleeStep(11));

			// 3) Club against helmet.
			int hHelm = board.addGoblin("Player:User:hero:Game:preview", 16, 4);
			setSize(board, hHelm, 2);
			board.giveItem(hHelm, PieceGbdShared.GbdEntityType.CLUB);
			int fHelm = board.addGoblin("Player:User:foe:Game:preview", 17, 1);
			setSize(board, fHelm, 2);
			board.giveItem(fHelm, PieceGbdShared.GbdEntityType.HELMET);
			plan(0, "Player:User:hero:Game:preview", hHelm, meleeStep(17));

			// 3b) Club against size.
			int hTie = board.addGoblin("Player:User:hero:Game:preview", 24, 4);
			setSize(board, hTie, 1);
			board.giveItem(hTie, PieceGbdShared.GbdEntityType.CLUB);
			int fTie = board.addGoblin("Player:User:foe:Game:preview", 25, 1);
			setSize(board, fTie, 2);
			plan(0, "Player:User:hero:Game:preview", hTie, meleeStep(25));

			// 4) Surprise attack.
			int hSurp = board.addGoblin("Player:User:hero:Game:preview", Integer.valueOf(31),
					 2, 1, 4, 1, 1);
			// The properties are passed in this overload rather than set afterwards through
			// setSize. The hero's and foe's argument lists differ only in the third and last
			// values.
			board.addGoblin("Player:User:foe:Game:preview", Integer.valueOf(32),
					2, 1, 1, 1, 0);
			plan(0, "Player:User:hero:Game:preview", hSurp, meleeStep(32));

			// 5) Feigning death.
			int hFeign = board.addGoblin("Player:User:hero:Game:preview", 47, 4);
			setSize(board, hFeign, 2);
			setFeign(board, hFeign, true);
			int fFeign = board.addGoblin("Player:User:foe:Game:preview", 48, 1);
			setSize(board, fFeign, 2);
			plan(0, "Player:User:hero:Game:preview", hFeign, meleeStep(48));

			// 6) Complex example.
			int hComp = board.addGoblin("Player:User:hero:Game:preview", 45, 4);
			setSize(board, hComp, 1);
			board.giveItem(hComp, PieceGbdShared.GbdEntityType.CLUB);
			int fComp = board.addGoblin("Player:User:foe:Game:preview", 46, 1);
			setSize(board, fComp, 3);
			plan(0, "Player:User:hero:Game:preview", hComp, meleeStep(46));
		}
	};
}
