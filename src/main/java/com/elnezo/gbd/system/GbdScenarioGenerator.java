/*
 * Command-line tool that consumes its argument queue one option at a time and either prepares a
 * player account on a running server over REST or builds game scenarios from TMX tile maps and
 * saves them as XML. Seeding registers and logs in the user, then sets a handicap, buys goblins up
 * to the profile limit, or buys random affordable items. Scenario building creates a base state
 * with every cell typed and dark, applies the map's layers, then adds top and bottom deployment
 * zones, three switches and straw piles before saving. The static server URL and password are
 * shared state set by earlier options, so -server and -password must come before any seeding
 * option.
 */
package com.elnezo.gbd.system;

import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.GameIdProvider;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.rest.GainUserAssetsState;
import com.elnezo.gain.utils.Misc;
import com.elnezo.gbd.server.EntityGenerator;
import com.elnezo.gbd.server.GbdPieceUtils;
import com.elnezo.gbd.shared.entities.ItemBuilder;
import com.elnezo.gbd.shared.entities.aspects.CellGbdShared;
import com.elnezo.gbd.shared.entities.aspects.GbdScenarioParams;
import com.elnezo.gbd.shared.entities.aspects.GbdUserInfo;
import com.elnezo.gbd.shared.entities.aspects.GbdViewConst;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.logic.BoardUtils;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.gbd.shared.metagame.GbdUserRequests;
import com.elnezo.hexgain.server.ScenarioGenerator;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.GameParams;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.space.BoardParams;
import com.elnezo.hexgain.shared.space.CellSpace;
import com.elnezo.hexgain.shared.space.grid.GridParams;
import com.elnezo.hexgain.shared.space.hex.HexBoardParams;
import com.elnezo.hexgain.shared.utils.LayerVisitor;
import com.elnezo.hexgain.shared.utils.TmxUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class GbdScenarioGenerator {
    /**
     * Set by -server and -password; both stay null until given, and seeding options refuse to run
     * while either is null.
     */
    private static String seedServerUrl = null;
    private static String seedPassword = null;

    private static final Logger logger = LoggerFactory.getLogger(GbdScenarioGenerator.class.getSimpleName());

    // server data directory, looked up relative to the working directory
    private static String resolveServerDataRoot() {
        // Tried first, for a working directory at the repository root; the next candidate covers
        // running from two levels below it.
        File fromRoot = new File("gbd-server/server_data");
        if (fromRoot.isDirectory()) {
            return fromRoot.getPath();
        }
        File fromDesktop = new File("../../gbd-server/server_data");
        if (fromDesktop.isDirectory()) {
            return fromDesktop.getPath();
        }
        // Neither candidate exists, so the first relative path is returned anyway and any failure
        // shows up later when data is read from it.
        return "gbd-server/server_data";
    }

    /**
     * Removes one option and the values it needs from the queue; a missing value makes remove()
     * throw NoSuchElementException. An option matching no branch is consumed and ignored, so
     * parsing carries on with the next one.
     */
    private static void parseSingle(Queue<String> args) throws URISyntaxException, IOException {
        String com = args.remove();
        if (com.equals("-server")) {
            seedServerUrl = args.remove();
            return;
        }
        if (com.equals("-password")) {
            seedPassword = args.remove();
            return;
        }
        if (com.equals("-goblins") || com.equals("-items") || com.equals("-handicap")) {
            // The username is consumed before the credential check, so the queue stays aligned
            // even when the check throws.
            String username = args.remove();
            System.out.println("processing " + com + " on the server " + seedServerUrl + " for user " + username);
            if (seedServerUrl != null && seedPassword != null) {
                try {
                    GainRestClient client = new GainRestClient(seedServerUrl);

                    client.registerUser(username, seedPassword);
                    client.logIn(username, seedPassword);

                    //refresh current user profile state after logging in
                    GainUserAssetsState state = client.sendUserRequest(username, new GbdUserRequests.InitProfile());

                    // -handicap takes one more argument after the username; a non-integer fails in
                    // parseInt.
                    if (com.equals("-handicap")) {
                        int handicap = Integer.parseInt(args.remove());
                        client.sendUserRequest(username, new GbdUserRequests.SetHandicap(handicap));
                        System.out.println("Set handicap for " + username + " to " + handicap);
                    }
                    else if (com.equals("-goblins")) {
                        // Buys only the difference between the profile limit and the goblins
                        // already owned, e.g. max 5 and current 2 sends three Acquire requests;
                        // when current is already at max, nothing is bought.
                        int max = GbdPieceUtils.getMaxGoblins(state.getProfile());
                        long current = state.getEntities().stream()
                                .filter(PieceGbdShared::isGoblin)
                                .count();
                        for (long i = current; i < max; i++) {
                            // Each reply replaces state, so after the loop it holds the newly
                            // bought goblins too.
                            state = client.sendUserRequest(username,
                                    new GbdUserRequests.Acquire(PieceGbdShared.GbdEntityType.GOBLIN));
                        }
                        // Every goblin in the final state, old or new, gets its points
                        // auto-assigned locally and then sent back with an EditGoblin request.
                        for (Entity goblin : state.getEntities()) {
                            if (PieceGbdShared.isGoblin(goblin)) {
                                GbdPieceUtils.autoAssignGoblinPoints(goblin);
                                client.sendUserRequest(username,
                                        new GbdUserRequests.EditGoblin(goblin));
                            }
                        }
                        System.out.println(username + " has " + max + " goblins (was " + current + ")");
                    }
                    else if (com.equals("-items")) {
                        Random rand = new Random();
                        // At most five purchases; coins are re-read each round from the state
                        // returned by the previous Acquire, so the affordable list shrinks as
                        // coins are spent.
                        for (int i = 0; i < 5; i++) {
                            int coins = GbdUserInfo.getCoins(state.getProfile());
                            List<PieceGbdShared.GbdEntityType> affordable = new ArrayList<>();
                            for (PieceGbdShared.GbdEntityType type : ItemBuilder.validItems) {
                                if (GbdGameLogic.itemPrices.get(type) <= coins) {
                                    affordable.add(type);
                                }
                            }
                            if (affordable.isEmpty()) {
                                // Nothing left that fits the remaining coins; returning ends this
                                // option early, and parsing resumes with the next argument.
                                return;
                            }
                            state = client.sendUserRequest(username,
                                    new GbdUserRequests.Acquire(affordable.get(rand.nextInt(affordable.size()))));
                        }
                    }
                } catch (IOException e) {
                    // Wrapping the IOException in an unchecked exception aborts main, so later
                    // options in the queue are not processed.
                    throw new IllegalStateException("seed of " + username + " failed: " + e.getMessage(), e);
                }
                return;
            }
            throw new IllegalArgumentException(com + " needs -server <url> and -password <password> before it");
        }
        if (com.equals("-generate-scenarios") || com.equals("-generate_scenarios") || com.equals("-generate_all")) {
            // Both settings are global and must be in place before generation, which reads the
            // data root and asset root while building and saving.
            System.setProperty("server.files.data", resolveServerDataRoot());
            GainSharedResources.AssetsRoot = "__ASSETS__";
            generateAllScenarios();
            return;
        }
        // Consumes four values in this order: scenario name, map resource path, deploy moves,
        // commands; the GbdScenarioParams constructor takes commands first, so the two numbers
        // swap places there.
        if (com.equals("-scenario")) {
            GameParams gp = new GameParams();
            gp.minPlayers = 2;
            gp.maxPlayers = 2;
            gp.gameStartTime = 0;
            gp.turnLength = -1;
            gp.scenarioName = args.remove();
            System.setProperty("server.files.data", resolveServerDataRoot());
            GainSharedResources.AssetsRoot = "__ASSETS__";
            String mapName = args.remove();
            int deployMoves = Integer.valueOf(args.remove());
            int commands = Integer.valueOf(args.remove());
            GbdScenarioParams sp = new GbdScenarioParams(commands, deployMoves);
            try {
                createGridTmxScenario(gp, mapName, sp);
            } catch (ParserConfigurationException e) {
                // XML parser failures are only printed and parsing goes on with the next option,
                // while IO and URI errors propagate out of main.
                System.err.println("failed to openGame scenario:" + gp + " map:" + mapName);
            } catch (SAXException e) {
                System.err.println("failed to openGame scenario:" + gp + " map:" + mapName);
            }
            return;
        }
    }

    /**
     * @param mainArgs the arguments passed to this jar
     * @throws URISyntaxException if there are resources missing
     * @throws IOException        if there is an IO error which prevents central functionality
     */
    public static void main(String[] mainArgs) throws URISyntaxException, IOException {
        // A queue lets each option remove its own values, e.g. "-server U -password P -goblins
        // alice" takes three parseSingle calls before the loop ends.
        Queue<String> args = new LinkedList<>(Arrays.asList(mainArgs));
        while (!args.isEmpty()) {
            parseSingle(args);
        }
    }

    private static void createGridTmxScenario(GameParams gameParams, String mapName, GbdScenarioParams sp)
            throws URISyntaxException, IOException, ParserConfigurationException, SAXException {

        // The map is located as a class-path resource; if it is absent, getResource returns null
        // and toURI throws a NullPointerException.
        URI mapUrl = GbdScenarioGenerator.class.getClassLoader().getResource(mapName).toURI();
        Path source = Paths.get(mapUrl);
        // One id provider is passed to every entity-creating step below so their ids come from a
        // single sequence.
        final GameIdProvider scenarioIdProvider = new GameIdProvider(true,0);

        final GridParams gridParams = new GridParams();
        // This first read of the map is used only for its width and height attributes; the layers
        // are read from a second stream further down.
        FileInputStream fis = new FileInputStream(new File(mapUrl));
        Element root = TmxUtils.loadTmx(fis);
        String wStr = root.getAttribute("width");
        String hStr = root.getAttribute("height");
        GainDimension gd = new GainDimension(Integer.valueOf(wStr),Integer.valueOf(hStr));
        gridParams.cellY = 100;
        gridParams.cellX = 100;
        gridParams.widthInCells = gd.getWidth();
        gridParams.heightInCells = gd.getHeight();
        Path file = source.getFileName();
        String mapFileName = file == null ? "" : file.toString();
        gridParams.mapName = mapFileName;

        // Both lists stay empty, so generateGbdView types every cell NORMAL; out-of-bounds cells
        // come from the tiles layer instead.
        List<Integer> outOfBounds = new LinkedList<>(), walls = new LinkedList<>();

        GainHTGGameView theState = GbdScenarioGenerator.generateGbdView(outOfBounds, walls, gameParams, gridParams, sp);


        FileInputStream fis1 = new FileInputStream(new File(mapUrl));
        Map<String, LayerVisitor> layerParsers = TmxUtils.getStandardParsers(theState, 100);
        // put replaces any standard parser registered under "tiles"; a tile value of 0 marks the
        // cell out of bounds and any other value leaves it as it is.
        layerParsers.put("tiles", new LayerVisitor() {
            @Override
            public void visit(int cell, int cellData) {
                if (cellData == 0) {
                    Entity gameCell = theState.getCells()[cell];
                    logger.info("pit / out-of-bounds@" + cell + ":" + cellData);
                    CellGbdShared.setGbdCellType(gameCell, CellGbdShared.GbdCellType.OUTOFBOUNDS);
                }
            }
        });
        // Cell types must be settled here, before zones, switches and straw are added, because
        // straw placement checks them.
        TmxUtils.setCellContentsFromTmx(theState, fis1, layerParsers);

        // two players: top and bottom
        int dzoneHeight = 2;
        // Each player's zone covers dzoneHeight rows at its own edge of the board.
        createOppositeStripDeploymentZonesCircles(dzoneHeight, theState, gridParams, gameParams, scenarioIdProvider);

        createLightSwitches(gridParams, theState, scenarioIdProvider);
        createStrawPiles(gridParams, theState, scenarioIdProvider);

        ScenarioGenerator.saveScenarioToXML(gameParams.scenarioName, theState);
        System.out.println("created scenario:" + gridParams + " map:" + mapName);
    }

    /**
     * Builds two fixed scenarios; by the constructor order used for -scenario, the 11x11 one gets
     * 8 commands and 5 deploy moves and the 7x7 one gets 3 and 3. Any exception is logged and
     * rethrown, so a failure in the first scenario stops the second.
     */
    public static void generateAllScenarios() {
        try {

            {
            // 11 by 11 scenario
            GameParams gp = new GameParams();
            gp.minPlayers = 2;
            gp.maxPlayers = 2;
            gp.gameStartTime = 0;
            gp.turnLength = -1;
            gp.scenarioName = "scenario7_11x11";
            createGridTmxScenario(gp,
                    "raw_images_scenarios/scenario7_11x11/11x11.tmx", new GbdScenarioParams(8, 5));
            }

            {
                // 7 by 7 scenario
            GameParams gp = new GameParams();
            gp.minPlayers = 2;
            gp.maxPlayers = 2;
            gp.gameStartTime = 0;
            gp.turnLength = -1;
            gp.scenarioName = "scenario8_7x7";
            createGridTmxScenario(gp,
                    "raw_images_scenarios/scenario8_7x7/7x7.tmx", new GbdScenarioParams(3, 3));
            }
        } catch (Exception e) {
            logger.error("failed to generate scenarios", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds 0.5 and truncates, which rounds halves upward for the non-negative values used here,
     * e.g. 5.5 becomes 6.
     */
    static int round(float val) {
        return (int) (val + 0.5);
    }

    private static void createLightSwitches(GridParams gridParams, GainHTGGameView theState,
                                            GameIdProvider scenarioIdProvider) {
        CellSpace cs = theState.getCellSpace();

        // These checks only log a warning when a dimension is odd; generation continues either
        // way.
        if (gridParams.heightInCells % 2 == 1) {
            logger.warn("even height");
        }
        if (gridParams.widthInCells % 2 == 1) {
            logger.warn("even width");
        }
        // Switches sit on the middle row at 15%, 50% and 85% of the width. For 11x11: centerY =
        // round(5.5)-1 = 5, leftX = round(1.65)-1 = 1, centerX = 5, rightX = round(9.35)-1 = 8;
        // for 7x7 the columns are 0, 3 and 5 on row 3.
        int centerY = round(gridParams.heightInCells * 0.5f) - 1;
        int leftX = round(gridParams.widthInCells * 0.15f) - 1;
        int centerX = round(gridParams.widthInCells * 0.5f) - 1;
        int rightX = round(gridParams.widthInCells * 0.85f) - 1;

        int leftTop = cs.getCellByPosition(leftX, centerY);
        int centerTop = cs.getCellByPosition(centerX, centerY);
        int rightTop = cs.getCellByPosition(rightX, centerY);
        {
            // Switch ids 0, 1 and 2 are given explicitly, in left, center, right order.
            final int id0 = 0;
            EntityGenerator.createSwitch(id0, theState,
                    scenarioIdProvider, new LocationOnBoard(leftTop));
        }
        {
            final int id1 = 1;
            EntityGenerator.createSwitch(id1, theState,
                    scenarioIdProvider, new LocationOnBoard(centerTop));
        }
        {
            final int id2 = 2;
            EntityGenerator.createSwitch(id2, theState,
                    scenarioIdProvider, new LocationOnBoard(rightTop));
        }
    }

    private static void createStrawPiles(GridParams gridParams, GainHTGGameView theState, GameIdProvider scenarioIdProvider) {
        CellSpace cs = theState.getCellSpace();

        // Straw positions are hard-coded per board size; boards other than 7x7, 11x11 and 9x11 get
        // no straw.
        if (gridParams.widthInCells == 7 && gridParams.heightInCells == 7) {
            addStrawIfPassable(theState, scenarioIdProvider, cs, 3, 2);
            addStrawIfPassable(theState, scenarioIdProvider, cs, 3, 4);
            addStrawIfPassable(theState, scenarioIdProvider, cs, 1, 2);
            addStrawIfPassable(theState, scenarioIdProvider, cs, 5, 4);
        } else if (gridParams.widthInCells == 11 && gridParams.heightInCells == 11) {
            addStrawIfPassable(theState, scenarioIdProvider, cs, 5, 4);
            addStrawIfPassable(theState, scenarioIdProvider, cs, 5, 6);

            addStrawIfPassable(theState, scenarioIdProvider, cs, 1, 4);
            addStrawIfPassable(theState, scenarioIdProvider, cs, 1, 6);
            addStrawIfPassable(theState, scenarioIdProvider, cs, 9, 4);
            addStrawIfPassable(theState, scenarioIdProvider, cs, 9, 6);
        } else if (gridParams.widthInCells == 9 && gridParams.heightInCells == 11) {
            addStrawIfPassable(theState, scenarioIdProvider, cs, 4, 4);
            addStrawIfPassable(theState, scenarioIdProvider, cs, 4, 6);

            addStrawIfPassable(theState, scenarioIdProvider, cs, 1, 3);

            addStrawIfPassable(theState, scenarioIdProvider, cs, 7, 7);
        }
    }

    /**
     * A cell index of -1 means the position is off the board. Straw is placed only when the cell
     * is not out of bounds and its block height is not exactly 100; otherwise a warning is logged
     * and nothing is created.
     */
    private static void addStrawIfPassable(GainHTGGameView theState, GameIdProvider scenarioIdProvider, CellSpace cs, int x, int y) {
        int cell = cs.getCellByPosition(x, y);
        if (cell == -1) {
            logger.warn("straw position out of bounds: (" + x + ", " + y + ")");
        } else {
            Entity c = theState.getCells()[cell];
            if (CellGbdShared.getGbdCellType(c) != CellGbdShared.GbdCellType.OUTOFBOUNDS && CellShared.getBlockHeight(c) != 100) {
                EntityGenerator.createStraw(theState, scenarioIdProvider, new LocationOnBoard(cell));

                logger.info("placed straw at cell " + cell + " (" + x + ", " + y + ")");
            } else {
                logger.warn("cannot place straw on impassable cell " + cell + " at (" + x + ", " + y + ")");
            }
        }
    }

    /**
     * For each column, rows 0 to y_height-1 go to the bottom zone and the mirrored rows
     * heightInCells-1-y0 go to the top zone. For a board 7 high with y_height 2, bottom gets rows
     * 0 and 1 and top gets rows 6 and 5.
     */
    private static void createOppositeStripDeploymentZonesCircles(int y_height, GainHTGGameView theState,
                                                                  GridParams gridParams, GameParams gameParams, GameIdProvider scenarioIdProvider) {
        CellSpace cs = theState.getCellSpace();
        Set<Integer> dzBottom = new HashSet<>(), dzTop = new HashSet<>(); //top and bottom zones
        for (int x0 = 0; x0 < gridParams.widthInCells; x0++) {
            for (int y0 = 0; y0 < y_height; y0++) {
                //bottom is close to y=0
                int ci = cs.getCellByPosition(x0, y0);
                if (ci == -1) {
                    logger.error("unexpected cell:" + ci);
                    // Skipping here also skips the matching top cell for this column and row.
                    continue;
                }

                dzBottom.add(ci);

                //top is farthest from y=0
                ci = cs.getCellByPosition(x0, gridParams.heightInCells - 1 - y0);
                if (ci == -1) {
                    logger.error("unexpected cell:" + ci);
                    continue;
                }
                dzTop.add(ci);
            }
        }

        // top
        Entity topDzone = BoardUtils.createZone(theState, scenarioIdProvider, dzTop);
        int topDZoneId = EntityShared.getId(topDzone);
        // Player slot "0" gets the top zone and slot "1" the bottom zone, each stored in the
        // variable view entity by zone id.
        String genericPlayerId1 = String.valueOf(0);
        ViewVar.setDeploymentArea(theState.getVariableViewEntity(), genericPlayerId1, topDZoneId);

        // bottom
        Entity bottomDzone = BoardUtils.createZone(theState, scenarioIdProvider, dzBottom);
        int bottomDzoneId = EntityShared.getId(bottomDzone);
        String genericPlayerId2 = String.valueOf(1);
        ViewVar.setDeploymentArea(theState.getVariableViewEntity(), genericPlayerId2, bottomDzoneId);
    }

    @Deprecated
    private static void createHexScenarioOutdated(GameParams gp, String mapName) throws URISyntaxException, IOException {
        // Builds a fixed 7x7 hex board with hard-coded out-of-bounds indices and saves it under
        // the scenario name from gp.
        Integer[] outOfBounds = {0, 5, 6, 12, 32, 38, 39, 44};
        Integer[] walls = {15, /*->*/14};
        URI mapUrl = GbdScenarioGenerator.class.getClassLoader().getResource(mapName).toURI();
        Path source = Paths.get(mapUrl);
        Path file = source.getFileName();
        String mapFileName = file == null ? "" : file.toString();
        HexBoardParams bp = new HexBoardParams(new GainDimension(7, 7), true, false, true);
        bp.mapName = mapFileName;
        GbdScenarioParams sp = new GbdScenarioParams(5, 5);
        GainHTGGameView theState = generateGbdView(Arrays.asList(outOfBounds), Arrays.asList(walls), gp, bp, sp);

        ScenarioGenerator.saveScenarioToXML(gp.scenarioName, theState);
    }

    private static void setWalls(GainHTGGameView theState, List<Integer> walls) {
        CellSpace cs = theState.getCellSpace();
        // Entries are read as pairs (first cell, second cell); a negative second cell marks a
        // one-way wall, and a list of odd length fails at wi + 1.
        for (int wi = 0; wi < walls.size(); wi += 2) {
            int firstcell = walls.get(wi).intValue();
            int secondcell = walls.get(wi + 1).intValue();
            if (secondcell < 0) {
                //One way wall
                int cell2to1 = -secondcell;

            } else {
                int cell1to2 = cs.getNeighbourDir(firstcell, secondcell);
                int cell2to1 = cs.getNeighbourDir(secondcell, firstcell);
                // A two-way wall needs the cells to be neighbours in both directions; otherwise
                // the whole call stops with a RuntimeException.
                if (cell1to2 == -1 || cell2to1 == -1) {
                    throw new RuntimeException("invalid wall entry:" + firstcell + "," + secondcell);
                }
                Entity to = theState.getCells()[secondcell];
            }
            Entity from = theState.getCells()[firstcell];
        }

    }

    /**
     * Creates the base state, stores the scenario params on the constant view entity, then types
     * each cell: OUTOFBOUNDS when Misc.any reports its index in outOfBounds, NORMAL otherwise.
     * Every cell starts DARK.
     */
    public static GainHTGGameView generateGbdView(List<Integer> outOfBounds, List<Integer> walls, GameParams gp, BoardParams bp, GbdScenarioParams sp) {
        GainHTGGameView theState = ScenarioGenerator.createScenarioState(gp, bp);
        GbdViewConst.setGbdScenarioParams(theState.getConstViewEntity(), sp);
        for (int hi = 0; hi < theState.getCells().length; hi++) {
            // The index is boxed to Integer so it can be compared with the Integer elements of
            // outOfBounds.
            Integer index = hi;
            Entity cell = theState.getCells()[hi];
            CellGbdShared.GbdCellType type = CellGbdShared.GbdCellType.NORMAL;
            if (Misc.any(outOfBounds, index)) {
                type = CellGbdShared.GbdCellType.OUTOFBOUNDS;
            }
            CellGbdShared.setGbdCellType(cell, type);
            CellShared.setLight(cell, CellShared.LightLevel.DARK);
        }

        return theState;
    }
}
