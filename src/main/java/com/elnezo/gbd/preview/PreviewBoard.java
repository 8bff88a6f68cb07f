package com.elnezo.gbd.preview;

import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.GameIdProvider;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gbd.server.EntityGenerator;
import com.elnezo.gbd.shared.GbdGoal;
import com.elnezo.gbd.shared.entities.GoblinBuilder;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.entities.ItemBuilder;
import com.elnezo.gbd.shared.entities.aspects.CellGbdShared;
import com.elnezo.gbd.shared.entities.aspects.GbdScenarioParams;
import com.elnezo.gbd.shared.entities.aspects.GbdViewConst;
import com.elnezo.gbd.shared.entities.aspects.MatchRuleset;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.logic.BoardUtils;
import com.elnezo.gbd.system.GbdScenarioGenerator;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.GameParams;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.space.grid.GridParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scenario being authored, backed by a full {@link PreviewGame}. The board is staged through the
 * methods below before the game is {@link PreviewGame#openFirstTurn opened}; piece and zone ids
 * returned here are the same ids later used when the scripted turns are queued.
 */
public class PreviewBoard {

    /**
     * Player order matters: the game gets HERO then FOE, so HERO is player 0 and takes the first
     * color and the "green" switch color.
     */
    public static final String HERO = "Player:User:hero:Game:preview";
    public static final String FOE = "Player:User:foe:Game:preview";

    public static final int DEFAULT_SIZE = 7;
    private static final String SCENARIO_DIR = "scenario8_7x7";
    private static final String MAP_FILE = "7x7.tmx";

    /**
     * One counter serves goblins, items and zones, so their ids never collide with each other;
     * incrementAndGet makes the first id 101.
     */
    private final AtomicInteger idProvider = new AtomicInteger(100);
    /**
     * Switches and circles draw from this separate provider, not from idProvider.
     */
    private final GameIdProvider scenarioIds = new GameIdProvider(true, -1001);
    private final PreviewGame game;
    private final GridParams gridParams;

    /** Cell indices of the map's walls. */
    public static final int[] MAP_BLOCKS;
    /** Cell indices of the map's pits. */
    public static final int[] MAP_PITS;

    static {
        // An AssetsRoot set elsewhere before this class loads is kept.
        if (GainSharedResources.AssetsRoot == null) {
            GainSharedResources.AssetsRoot = "__ASSETS__";
        }
        // These are indices into the state's cell array, so each must be below width times height;
        // a 7x7 board has 49 cells (0 to 48).
        MAP_BLOCKS = new int[]{5, 15, 20, 28, 33, 43};
        MAP_PITS = new int[]{18, 30};
    }

    private static final int PREVIEW_VISION_IN_DARK = 1;

    public PreviewBoard(int width, int height) {
        GameParams gp = new GameParams();
        gp.minPlayers = 2;
        gp.maxPlayers = 2;
        gp.gameStartTime = 0;
        gp.turnLength = -1;
        gp.scenarioName = SCENARIO_DIR;
        gridParams = new GridParams();
        GainDimension gd = new GainDimension(width, height);
        gridParams.cellY = 100;
        gridParams.cellX = 100;
        gridParams.widthInCells = gd.getWidth();
        gridParams.heightInCells = gd.getHeight();
        gridParams.mapName = MAP_FILE;
        // The view starts with no pieces; everything on the board is added by the methods below.
        GainHTGGameView state = GbdScenarioGenerator.generateGbdView(
                new LinkedList<>(),
                new LinkedList<>(),
                gp, gridParams,
                new GbdScenarioParams(5, 5));
        // The list order fixes each player's looks when the game opens.
        game = new PreviewGame("preview", new GameConfiguration("preview", "preview", false), state,
                Arrays.asList(HERO, FOE));
    }

    /**
     * Marks the map's walls and pit cells on the live state.
     */
    public void loadMapObstacles() {
        // The constructor does not call this; walls and pits exist only once a scenario calls it.
        // An index outside the cell array throws ArrayIndexOutOfBoundsException.
        for (int cell : MAP_BLOCKS) {
            addWall(cell);
        }
        for (int cell : MAP_PITS) {
            addPit(cell);
        }
    }

    public PreviewGame getGame() {
        return game;
    }

    /**
     * Sets the scenario's commands-per-turn and matching deploy moves, keeping the current ruleset.
     */
    public void setCommandsPerTurn(int commands) {
        Entity cve = game.getTheState().getConstViewEntity();
        GbdScenarioParams p = GbdViewConst.getGbdScenarioParams(cve);
        // Commands and deploy moves always get the same value here. With no params set yet, the
        // ruleset falls back to DEFAULT.
        GbdViewConst.setGbdScenarioParams(cve, new GbdScenarioParams(commands, commands,
                p != null ? p.getRuleset() : MatchRuleset.DEFAULT));
    }

    /** Sets the scenario's match ruleset, keeping the current command counts. */
    public void setRuleset(MatchRuleset ruleset) {
        Entity cve = game.getTheState().getConstViewEntity();
        GbdScenarioParams p = GbdViewConst.getGbdScenarioParams(cve);
        // Fallbacks match the constructor's GbdScenarioParams(5, 5).
        int cmds = p != null ? p.getCommandsPerTurn() : 5;
        int deploy = p != null ? p.getNumDeployMoves() : 5;
        GbdViewConst.setGbdScenarioParams(cve, new GbdScenarioParams(cmds, deploy, ruleset));
    }

    /** Rejects a negative cell, which is not on the board. */
    public static void checkCellPassable(int cell) {
        if (cell < 0) {
            throw new IllegalArgumentException("cell " + cell + " is negative");
        }
    }

    /** Adds a goblin on the board with default abilities and the given nimbleness. */
    public int addGoblin(String player, int cell, int nimbleness) throws Exception {
        // The check runs before an id is drawn, so a rejected cell consumes no id.
        checkCellPassable(cell);
        GoblinBuilder builder = new GoblinBuilder(idProvider.incrementAndGet(), "Preview",
                null);
        Entity goblin = new Entity();
        builder.updateGoblinProperties(goblin);
        game.onPieceLoad(goblin);
        GoblinUnseenProperties u = PieceGbdShared.getGoblinUnseen(goblin);
        // Only unassigned points and smell are kept from the builder. The remaining unseen
        // abilities are replaced, after onPieceLoad has run.
        PieceGbdShared.setGoblinUnseenProperties(goblin,
                new GoblinUnseenProperties(u.getUnassignedPoints(), PREVIEW_VISION_IN_DARK,
                        nimbleness, 1, 1, 1, 1, 1, u.getSmell()));
        PieceShared.setPlayerName(goblin, player);
        game.addGameEntity(goblin, new LocationOnBoard(cell));
        // Concealment is computed after placement because it depends on the cell. addStraw
        // recomputes it for goblins already standing where straw is dropped.
        game.getGbdGameLogic().updateGoblinConcealment(goblin);
        return EntityShared.getId(goblin);
    }

    /** Adds a goblin to the player's reserve, out of play until deployed. */
    public int addReserveGoblin(String player, int wisdom) throws Exception {
        Entity goblin = new Entity();
        new GoblinBuilder(idProvider.incrementAndGet(), "Preview", null)
                .updateGoblinProperties(goblin);
        // The player is assigned by this call, so no setPlayerName is needed. This path also skips
        // onPieceLoad and the concealment update.
        game.addSinglePieceToStateAndAssignToPlayerAndPiecebox(player, goblin);
        GoblinUnseenProperties u = PieceGbdShared.getGoblinUnseen(goblin);
        // Unassigned points and smell are kept. Wisdom is the given value and every other ability
        // is 1.
        PieceGbdShared.setGoblinUnseenProperties(goblin,
                new GoblinUnseenProperties(u.getUnassignedPoints(), wisdom, 1, 1, 1, 1, 1, 1,
                        u.getSmell()));
        return EntityShared.getId(goblin);
    }

    /**
     * Adds a goblin with explicit abilities.
     *
     * @param cell the starting cell, {@code null} to start in reserve
     */
    public int addGoblin(String player, Integer cell, int size, int speed, int nimbleness,
                         int wisdom, int vision) throws Exception {
        Entity goblin = new Entity();
        new GoblinBuilder(idProvider.incrementAndGet(), "Preview", null).updateGoblinProperties(goblin);
        // Size goes in the second slot. The other visible values are 1.
        PieceGbdShared.setGoblinVisibleProperties(goblin, new GoblinVisibleProperties(1, size, 1, 1));
        GoblinUnseenProperties u = PieceGbdShared.getGoblinUnseen(goblin);
        PieceGbdShared.setGoblinUnseenProperties(goblin,
                new GoblinUnseenProperties(u.getUnassignedPoints(), wisdom, nimbleness, speed, vision,
                        1, 1, 1, 1));
        // A null cell means reserve, and the negative-cell check is skipped. Only the board path
        // runs onPieceLoad and updates concealment.
        if (cell == null) {
            game.addSinglePieceToStateAndAssignToPlayerAndPiecebox(player, goblin);
        } else {
            checkCellPassable(cell);
            game.onPieceLoad(goblin);
            PieceShared.setPlayerName(goblin, player);
            game.addGameEntity(goblin, new LocationOnBoard(cell));
            game.getGbdGameLogic().updateGoblinConcealment(goblin);
        }
        return EntityShared.getId(goblin);
    }

    /** Adds an item to a player's piece box, out of any goblin's inventory. */
    public int addPieceboxItem(String player, PieceGbdShared.GbdEntityType type) {
        Entity item = new Entity();
        // ItemBuilder is given no id, so one is set here from the shared counter.
        EntityShared.setId(item, idProvider.incrementAndGet());
        ItemBuilder builder = new ItemBuilder();
        builder.withType(type);
        builder.updateItemProperties(item);
        game.addSinglePieceToStateAndAssignToPlayerAndPiecebox(player, item);
        return EntityShared.getId(item);
    }

    public void addWall(int cell) {
        // The cell array is indexed directly, so a cell outside it throws
        // ArrayIndexOutOfBoundsException.
        CellShared.setBlockHeight(game.getTheState().getCells()[cell], 100);
    }

    public void addPit(int cell) {
        // A pit is a cell of type OUTOFBOUNDS, not a removed cell.
        CellGbdShared.setGbdCellType(game.getTheState().getCells()[cell], CellGbdShared.GbdCellType.OUTOFBOUNDS);
    }

    /** @return the new switch's id */
    public int addSwitch(int cell) {
        checkCellPassable(cell);
        return EntityGenerator.createSwitch(0, game.getTheState(), scenarioIds,
                new LocationOnBoard(cell));
    }

    /** @return the new circle's id */
    public int addChalkCircle(String player, int cell) {
        checkCellPassable(cell);
        return EntityGenerator.createChalkCircle(game, player, scenarioIds,
                new LocationOnBoard(cell));
    }

    /** Places a goat's head in the goblin's inventory. @return the new head's id */
    public int giveGoatHead(int goblinId) {
        // The head carries its inventory location, and its id must also be added to the goblin's
        // inventory list. Both steps are needed.
        int head = EntityGenerator.createGoatsHead(game, new LocationInInventory(goblinId));
        PieceShared.addItemToInventory(game.getTheState().getPiece(goblinId), head);
        return head;
    }

    /** Drops a goat's head on the board. @return the head's id */
    public int addGoatHead(int cell) {
        checkCellPassable(cell);
        return EntityGenerator.createGoatsHead(game, new LocationOnBoard(cell));
    }

    /** Drops straw on the cell and updates the concealment of goblins already standing there. @return the new straw's id */
    public int addStraw(int cell) {
        checkCellPassable(cell);
        int strawId = EntityGenerator.createStraw(game, new LocationOnBoard(cell));
        // Goblins added after this straw get their concealment from the add methods. Only goblins
        // already on the cell need updating here.
        Iterator iterator = game.getTheState().getEntities(GbdEntityFilters.GoblinOnly).iterator();
        while (iterator.hasNext()) {
            Entity e = (Entity) iterator.next();
            ILocation loc = PieceShared.getLocation(e);
            if (loc instanceof LocationOnBoard && ((LocationOnBoard) loc).getCell() == cell) {
                game.getGbdGameLogic().updateGoblinConcealment(e);
            }
        }
        return strawId;
    }

    /** Lights the straw on the cell, if there is any. */
    public void igniteStraw(int cell) {
        LocationOnBoard lob = new LocationOnBoard(cell);
        Entity straw = game.getGbdGameLogic().getStrawAt(lob);
        // With no straw on the cell this does nothing.
        if (straw != null) {
            game.igniteStraw(straw, null);
        }
    }

    /** Hides the goblin. */
    public void hideGoblin(int goblinId) {
        game.hideGoblin(goblinId, null);
    }

    /**
     * Sets the objective from switch ids, circle cells with their owners, and the goat's head id.
     */
    public void setGoal(List<Integer> switchIds, Map<Integer, String> circleOwners, int headId) {
        Map<LocationOnBoard, String> circles = new HashMap<>();
        for (Map.Entry<Integer, String> circle : circleOwners.entrySet()) {
            circles.put(new LocationOnBoard(circle.getKey()), circle.getValue());
        }
        // PreviewGame runs finish checks and post-event handling only when a goal is set, so a
        // scenario without setGoal can never finish.
        GbdViewConst.setGoal(game.getTheState().getConstViewEntity(),
                new GbdGoal(switchIds, circles, headId));
    }

    /**
     * Makes a zone of the given cells and assigns it as the player's deployment zone.
     */
    public int addDeploymentZone(String player, Set<Integer> cells) {
        // Zone ids come from the same counter as goblins and items.
        int zoneId = EntityShared.getId(BoardUtils.createZone(game.getTheState(), idProvider::incrementAndGet,
                cells));
        game.assignPlayerDeploymentZone(player, zoneId);
        return zoneId;
    }

    /** Adds the reinforcement zone along the chosen map edge. @return its id */
    public int addReinforcementZone(String player, boolean top) {
        return BoardUtils.createReinforcementZone(player, game.getTheState(), gridParams,
                idProvider::incrementAndGet, top);
    }

    /** Adds an item to a goblin's inventory. @return the item's id */
    public int giveItem(int goblinId, PieceGbdShared.GbdEntityType type) {
        Entity item = new Entity();
        int itemId = idProvider.incrementAndGet();
        EntityShared.setId(item, itemId);
        ItemBuilder builder = new ItemBuilder();
        builder.withType(type);
        builder.updateItemProperties(item);
        game.onPieceLoad(item);
        // Mortars and crossbows start with the ready flag set. Other types keep the builder's
        // value.
        if (type == PieceGbdShared.GbdEntityType.MORTAR || type == PieceGbdShared.GbdEntityType.CROSSBOW) {
            PieceGbdShared.setReady(item, true);
        }
        // As with the goat's head, both the item's location and the goblin's inventory list are
        // set.
        game.addGameEntity(item, new LocationInInventory(goblinId));
        PieceShared.addItemToInventory(game.getTheState().getPiece(goblinId), itemId);
        return itemId;
    }
}
