/*
 * Builds one player's list of order strings for a goblin board game turn. On turn 1 a fixed
 * opening runs: it equips items from the box onto a chosen squad of reserve goblins, then places
 * that squad across the front rows of the deployment zone. On later turns each goblin on the board
 * becomes a candidate context with its legal actions, destination cells and an assigned mind. The
 * commitment planner receives these contexts with the rendered turn state and the command count,
 * and its accepted bids become orders. Reserves are then deployed with the leftover budget onto
 * cells the bids did not claim. The evaluator's usage counters keep growing until recordTurnUsage
 * drains them.
 */
package com.elnezo.gbd.client.ai;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.client.ai.arbiter.ArbiterResult;
import com.elnezo.gbd.client.ai.arbiter.GbdCommitmentPlanner;
import com.elnezo.gbd.client.ai.arbiter.GoblinActionBid;
import com.elnezo.gbd.client.ai.arbiter.GoblinCandidateContext;
import com.elnezo.gbd.client.ai.mind.GoblinMind;
import com.elnezo.gbd.client.ai.mind.GoblinMindRegistry;
import com.elnezo.gbd.client.ai.mind.JevMindEvaluator;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.space.grid.GridCellSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GbdJevTurnSolver {
    private static final Logger logger = LoggerFactory.getLogger(GbdJevTurnSolver.class);
    /**
     * The only planner this solver uses; its evaluator is also where recordTurnUsage reads the
     * call and token counters.
     */
    private final GbdCommitmentPlanner planner;

    public GbdJevTurnSolver() {
        // Default wiring: a planner backed by a new JevMindEvaluator.
        this(new GbdCommitmentPlanner(new JevMindEvaluator()));
    }

    public GbdJevTurnSolver(GbdCommitmentPlanner planner) {
        // Rejects null here, so solveTurn can call the planner directly.
        this.planner = Objects.requireNonNull(planner, "planner cannot be null");
    }

    public GbdCommitmentPlanner getPlanner() {
        return planner;
    }

    /**
     * Each getAndReset call reads and zeroes its counter, so everything used since the previous
     * call is booked to turnNumber. A second call for the same turn records zeros. With no tracker
     * the method returns early and the counters keep growing into the next call.
     */
    public void recordTurnUsage(GbdBrainUsageTracker tracker, int turnNumber) {
        if (tracker == null || planner == null || planner.getEvaluator() == null) {
            return;
        }
        com.elnezo.gbd.client.ai.mind.JevMindEvaluator ev = planner.getEvaluator();
        int calls = ev.getAndResetCallCount();
        int inTokens = ev.getAndResetInputTokens();
        int outTokens = ev.getAndResetOutputTokens();
        long durationMs = ev.getAndResetDurationMs();
        tracker.recordTurn(turnNumber, calls, inTokens, outTokens, durationMs);

        // Locale.ROOT fixes the decimal point whatever the default locale is, giving six places,
        // e.g. 0.001234.
        logger.info("Jev Turn {} usage: {} calls, {} in / {} out tokens, {}ms, ${} total match cost",
                turnNumber, calls, inTokens, outTokens, durationMs,
                String.format(Locale.ROOT, "%.6f", tracker.getTotalCostUsd()));
    }

    /**
     * availableCommands is the command budget for this turn. Turn 1 takes the scripted opening and
     * never consults the planner.
     */
    public List<String> solveTurn(GainHTGGameView theState, GbdGameLogic logic, int turnNumber, String myPlayer, int availableCommands, String renderedTurnState) {
        logger.info("GbdJevTurnSolver: Planning Turn {} for {} with {} command trackers...", turnNumber, myPlayer, availableCommands);
        List<String> orders = new ArrayList<>();

        if (turnNumber == 1) {
            orders.addAll(turnOnePlan(theState, logic, myPlayer, availableCommands));
        } else {
            // budget is what remains after accepted bids and feeds deployReserves. claimedCells
            // holds bid destinations so a reserve is not deployed onto a cell a moving goblin
            // intends to enter.
            int budget = availableCommands;
            Set<Integer> claimedCells = new HashSet<>();

            List<GoblinCandidateContext> squad = buildSquadCandidates(theState, logic, myPlayer);
            if (!squad.isEmpty()) {
                // The planner gets the full availableCommands; only the reserve deployment sees
                // the reduced budget.
                ArbiterResult result = planner.planTurn(renderedTurnState, squad, availableCommands);
                for (GoblinActionBid bid : result.getAcceptedBids()) {
                    String act = bid.getAction();
                    // Strip any parenthesised annotation from the action text
                    if (act.contains("(")) act = act.substring(0, act.indexOf("(")).trim();
                    // HOLD, actions starting with "no " and text left empty after stripping are
                    // skipped before the budget is reduced, so they cost nothing and claim no
                    // cell.
                    if ("HOLD".equalsIgnoreCase(act) || act.startsWith("no ") || act.isEmpty()) continue;
                    orders.add(act);
                    budget -= bid.getCommandCost();
                    if (bid.getDestinationCell() != null) {
                        claimedCells.add(bid.getDestinationCell());
                    }
                }
            }
            // Also runs when no goblin is on the board, in which case the whole budget goes to
            // deployment.
            orders.addAll(deployReserves(theState, logic, myPlayer, budget, claimedCells));
        }

        if (orders.isEmpty()) {
            logger.warn("GbdJevTurnSolver: no move and no deploy for {} on turn {}: PASS", myPlayer, turnNumber);
            // Callers always receive at least one order.
            orders.add("PASS");
        }
        logger.info("GbdJevTurnSolver: Generated {} orders for Turn {}: {}", orders.size(), turnNumber, orders);
        return orders;
    }

    /**
     * The gunner is the first reserve, in entity iteration order, whose wisdom is exactly 3. The
     * scout is the first other reserve with vision and speed both at least 2. Either may be
     * absent.
     */
    private List<String> turnOnePlan(GainHTGGameView theState, GbdGameLogic logic, String myPlayer, int availableCommands) {
        List<Entity> reserves = new ArrayList<>();
        for (Entity g : theState.getEntities().values()) {
            if (PieceGbdShared.isGoblin(g) && myPlayer.equals(PieceShared.getPlayerName(g))
                && !(PiecePhysical.getLocation(g) instanceof LocationOnBoard)) {
                reserves.add(g);
            }
        }

        // If the box holds nothing this player can equip, turn 1 falls back to a plain
        // cost-ordered deployment with the full budget.
        List<Entity> itemsInBox = theState.getEntities(GbdEntityFilters.getMineEquippableItems(myPlayer, Collections.emptySet()));
        if (itemsInBox.isEmpty()) {
            return deployReserves(theState, logic, myPlayer, availableCommands, Collections.emptySet());
        }

        // Returning empty here makes solveTurn emit PASS.
        if (reserves.isEmpty() || availableCommands <= 0) {
            return Collections.emptyList();
        }

        Set<Integer> zone = theState.getDeploymentZoneForPlayer(myPlayer);
        if (zone == null || zone.isEmpty()) {
            return Collections.emptyList();
        }
        // Cells are indexed row by row, cell = y * width + x. The width comes from the grid, or 11
        // when the cell space is not a GridCellSpace.
        int width = (theState.getCellSpace() instanceof GridCellSpace)
            ? ((GridCellSpace) theState.getCellSpace()).getGridSizeInCells().getWidth()
            : 11;

        Entity gunner = null;
        Entity scout = null;
        for (Entity g : reserves) {
            GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(g);
            // The gunner == null test keeps the first match rather than the last.
            if (gup != null && gup.getWisdom() == 3 && gunner == null) gunner = g;
        }
        for (Entity g : reserves) {
            if (g.equals(gunner)) continue;
            GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(g);
            if (gup != null && gup.getSenseOfVision() >= 2 && gup.getSpeed() >= 2 && scout == null) scout = g;
        }

        List<Entity> deploySquad = new ArrayList<>();
        if (gunner != null) deploySquad.add(gunner);
        if (scout != null) deploySquad.add(scout);

        // Fill the rest of the squad with the fastest, then most nimble, goblins
        List<Entity> remaining = new ArrayList<>(reserves);
        remaining.removeAll(deploySquad);
        // Sorts by speed, then nimbleness, both descending. Missing stats count as 0. For example,
        // speeds 3, 2, 2 with nimbleness 1 and 4 on the twos give the order 3, 2/4, 2/1.
        Collections.sort(remaining, (a, b) -> {
            GoblinUnseenProperties sa = PieceGbdShared.getGoblinUnseen(a);
            GoblinUnseenProperties sb = PieceGbdShared.getGoblinUnseen(b);
            int spdA = sa != null ? sa.getSpeed() : 0;
            int spdB = sb != null ? sb.getSpeed() : 0;
            if (spdA != spdB) return Integer.compare(spdB, spdA);
            int nimA = sa != null ? sa.getNimbleness() : 0;
            int nimB = sb != null ? sb.getNimbleness() : 0;
            return Integer.compare(nimB, nimA);
        });
        for (Entity g : remaining) {
            // The cap counts goblins, not command cost. Gunner and scout are added before it is
            // checked, so with availableCommands of 1 both still join. Since availableCommands is
            // at least 1 here, the squad always has at least one goblin.
            if (deploySquad.size() >= availableCommands) break;
            deploySquad.add(g);
        }

        List<String> orders = new ArrayList<>();
        // Per squad goblin id: handsUsed counts hand slots out of 2, and headsUsed is 0 or 1 for
        // the head slot.
        Map<Integer, Integer> handsUsed = new HashMap<>();
        Map<Integer, Integer> headsUsed = new HashMap<>();
        for (Entity g : deploySquad) {
            int gid = EntityShared.getId(g);
            handsUsed.put(gid, 0);
            headsUsed.put(gid, 0);
        }

        List<Entity> unassignedItems = new ArrayList<>();
        for (Entity item : itemsInBox) {
            PieceGbdShared.GbdEntityType type = PieceGbdShared.getGbdEntityType(item);
            int itemId = EntityShared.getId(item);
            // First pass: a mortar goes to the gunner only while both hands are free, and it fills
            // both, so a second mortar falls through. Lanterns go to the scout while a hand is
            // free, so at most two lanterns go there.
            if (type == PieceGbdShared.GbdEntityType.MORTAR && gunner != null && handsUsed.get(EntityShared.getId(gunner)) == 0) {
                int gid = EntityShared.getId(gunner);
                orders.add(String.format("EQUIP %d %d", itemId, gid));
                handsUsed.put(gid, 2);
            } else if (type == PieceGbdShared.GbdEntityType.LANTERN && scout != null && handsUsed.get(EntityShared.getId(scout)) < 2) {
                int gid = EntityShared.getId(scout);
                orders.add(String.format("EQUIP %d %d", itemId, gid));
                handsUsed.put(gid, handsUsed.get(gid) + 1);
            } else {
                unassignedItems.add(item);
            }
        }
        // Second pass: each leftover item goes to the first squad goblin, in squad order, with
        // room for it. Helmets need the head slot, mortars and crossbows need two hands, and
        // everything else needs one. For example, a goblin holding a lantern (1) cannot take a
        // crossbow (1+2=3), but it can take a one-hand item. An item with no room anywhere gets no
        // order.
        for (Entity item : unassignedItems) {
            PieceGbdShared.GbdEntityType type = PieceGbdShared.getGbdEntityType(item);
            int itemId = EntityShared.getId(item);
            boolean isHead = (type == PieceGbdShared.GbdEntityType.HELMET);
            int reqHands = (type == PieceGbdShared.GbdEntityType.MORTAR || type == PieceGbdShared.GbdEntityType.CROSSBOW) ? 2 : 1;

            for (Entity g : deploySquad) {
                int gid = EntityShared.getId(g);
                if (isHead) {
                    if (headsUsed.get(gid) == 0) {
                        orders.add(String.format("EQUIP %d %d", itemId, gid));
                        headsUsed.put(gid, 1);
                        break;
                    }
                } else {
                    if (handsUsed.get(gid) + reqHands <= 2) {
                        orders.add(String.format("EQUIP %d %d", itemId, gid));
                        handsUsed.put(gid, handsUsed.get(gid) + reqHands);
                        break;
                    }
                }
            }
        }

        // Bucket the legal deploy cells into row-1 west/centre/east and the inner part of row 0
        List<Integer> legalCells = GbdTurnStateRenderer.legalDeployCells(theState, logic, zone, deploySquad.get(0));
        // Legal cells are computed for the first squad goblin only and reused for every placement.
        List<Integer> row1West = new ArrayList<>();
        List<Integer> row1Centre = new ArrayList<>();
        List<Integer> row1East = new ArrayList<>();
        List<Integer> row0Middle = new ArrayList<>();
        // Example with width 11: cell 19 gives x=8, y=1, so it goes to row1East. In row 1, x 0–2
        // is west, 3–7 is centre and 8 or more is east. Row 0 leaves out both edge columns. Cells
        // in other rows stay usable as backups.
        for (int cell : legalCells) {
            int x = cell % width;
            int y = cell / width;
            if (y == 1) {
                if (x <= 2) row1West.add(cell);
                else if (x <= 7) row1Centre.add(cell);
                else row1East.add(cell);
            } else if (y == 0 && x > 0 && x < width - 1) {
                row0Middle.add(cell);
            }
        }

        Set<Integer> usedCells = new HashSet<>();
        Entity lanternBearer = null;
        // At this point orders holds only EQUIP strings of the form "EQUIP item goblin", so
        // parts[1] is the item id and parts[2] is the goblin id. If several lanterns were
        // assigned, the last one decides the bearer.
        for (String ord : orders) {
            if (ord.startsWith("EQUIP")) {
                String[] parts = ord.split("\\s+");
                int itId = Integer.parseInt(parts[1]);
                Entity itEnt = theState.getPiece(itId);
                if (itEnt != null && PieceGbdShared.getGbdEntityType(itEnt) == PieceGbdShared.GbdEntityType.LANTERN) {
                    int bId = Integer.parseInt(parts[2]);
                    for (Entity dg : deploySquad) {
                        if (EntityShared.getId(dg) == bId) {
                            lanternBearer = dg;
                            break;
                        }
                    }
                }
            }
        }

        // Front candidates need speed 2 or more, with missing stats treated as 1, and the gunner
        // is excluded. They keep squad order.
        List<Entity> frontCandidates = new ArrayList<>();
        for (Entity g : deploySquad) {
            GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(g);
            int spd = (gup != null) ? gup.getSpeed() : 1;
            if (spd >= 2 && !g.equals(gunner)) {
                frontCandidates.add(g);
            }
        }
        // Insertion order gives the east, west and centre placements first, then backups, and the
        // DEPLOY lines are emitted in that order.
        Map<Integer, Integer> assignments = new LinkedHashMap<>();
        // The east slot prefers the lantern bearer, otherwise the last front candidate, and takes
        // the last east cell. The following remove drops the bearer from the candidates. If the
        // goblin was popped from the list already, that remove does nothing.
        if (!row1East.isEmpty() && (lanternBearer != null || !frontCandidates.isEmpty())) {
            Entity eastGob = (lanternBearer != null) ? lanternBearer : frontCandidates.remove(frontCandidates.size() - 1);
            frontCandidates.remove(eastGob);
            int cell = row1East.get(row1East.size() - 1);
            assignments.put(EntityShared.getId(eastGob), cell);
            usedCells.add(cell);
        }
        // West takes the first remaining candidate and the last west cell. Centre takes the next
        // candidate and the middle centre cell: with 5 centre cells that is index 2.
        if (!row1West.isEmpty() && !frontCandidates.isEmpty()) {
            Entity westGob = frontCandidates.remove(0);
            int cell = row1West.get(row1West.size() - 1);
            assignments.put(EntityShared.getId(westGob), cell);
            usedCells.add(cell);
        }
        if (!row1Centre.isEmpty() && !frontCandidates.isEmpty()) {
            Entity centreGob = frontCandidates.remove(0);
            int cell = row1Centre.get(row1Centre.size() / 2);
            assignments.put(EntityShared.getId(centreGob), cell);
            usedCells.add(cell);
        }

        // Drops goblins that already have a front cell, matching on id.
        List<Entity> remainingToDeploy = new ArrayList<>(deploySquad);
        for (int gid : assignments.keySet()) {
            for (int i = 0; i < remainingToDeploy.size(); i++) {
                if (EntityShared.getId(remainingToDeploy.get(i)) == gid) {
                    remainingToDeploy.remove(i);
                    break;
                }
            }
        }

        // Backups are the inner row-0 cells first, then every other legal cell not yet used,
        // including unclaimed row-1 cells.
        List<Integer> backupCells = new ArrayList<>(row0Middle);
        for (int c : legalCells) {
            if (!backupCells.contains(c) && !usedCells.contains(c)) {
                backupCells.add(c);
            }
        }
        for (Entity g : remainingToDeploy) {
            int gid = EntityShared.getId(g);
            for (int c : backupCells) {
                // usedCells.add returns false for a taken cell, so each cell gets at most one
                // goblin. A goblin left without a free backup cell gets no DEPLOY.
                if (usedCells.add(c)) {
                    assignments.put(gid, c);
                    break;
                }
            }
        }

        // DEPLOY lines come after all EQUIP lines. The count placed here is limited only by the
        // squad size, not by per-goblin command cost.
        for (Map.Entry<Integer, Integer> entry : assignments.entrySet()) {
            orders.add(String.format("DEPLOY %d %d", entry.getKey(), entry.getValue()));
        }
        return orders;
    }

    /**
     * Reserves are this player's goblins not on the board. Each one is deployed if its command
     * cost fits the remaining budget and it has a legal cell that is still free.
     */
    private List<String> deployReserves(GainHTGGameView theState, GbdGameLogic logic, String myPlayer, int budget, Set<Integer> claimedCells) {
        List<Entity> reserves = new ArrayList<>();
        for (Entity g : theState.getEntities().values()) {
            if (PieceGbdShared.isGoblin(g) && myPlayer.equals(PieceShared.getPlayerName(g))
                && !(PiecePhysical.getLocation(g) instanceof LocationOnBoard)) {
                reserves.add(g);
            }
        }
        if (reserves.isEmpty()) {
            return Collections.emptyList();
        }
        Set<Integer> zone = theState.getDeploymentZoneForPlayer(myPlayer);
        if (zone == null || zone.isEmpty()) {
            logger.warn("GbdJevTurnSolver: {} reserve goblins but no deployment zone for {}.", reserves.size(), myPlayer);
            return Collections.emptyList();
        }

        // Cheapest goblins first, ties broken by id
        Map<Integer, Integer> cost = new HashMap<>();
        // logic.getCommandCost is evaluated once per goblin; the sort and the budget checks reuse
        // these cached values.
        for (Entity g : reserves) cost.put(EntityShared.getId(g), logic.getCommandCost(g));
        Collections.sort(reserves, (a, b) -> {
            int byCost = Integer.compare(cost.get(EntityShared.getId(a)), cost.get(EntityShared.getId(b)));
            return byCost != 0 ? byCost : Integer.compare(EntityShared.getId(a), EntityShared.getId(b));
        });

        List<String> orders = new ArrayList<>();
        // Copying leaves the caller's claimedCells untouched, and this set also collects cells
        // taken by earlier deploys in this call.
        Set<Integer> taken = new HashSet<>(claimedCells);
        for (Entity g : reserves) {
            int gid = EntityShared.getId(g);
            // Since goblins are sorted by ascending cost and the budget only falls, a skipped
            // goblin means all later ones cost at least as much. For example, budget 3 with costs
            // 1, 1, 2: two deploy, one remains, and the third is skipped.
            if (cost.get(gid) > budget) continue;

            // The first free legal cell is used. If none is free, the goblin is skipped and the
            // budget is not charged.
            for (Integer cell : GbdTurnStateRenderer.legalDeployCells(theState, logic, zone, g)) {
                if (taken.add(cell)) {
                    orders.add(String.format("DEPLOY %d %d", gid, cell));
                    budget -= cost.get(gid);
                    break;
                }
            }
        }
        return orders;
    }

    /**
     * Only this player's goblins on the board become candidates. Each one gets its wisdom, command
     * cost, legal actions, destinations and a mind.
     */
    private List<GoblinCandidateContext> buildSquadCandidates(GainHTGGameView theState, GbdGameLogic logic, String myPlayer) {
        List<GoblinCandidateContext> squad = new ArrayList<>();
        List<Entity> myGoblins = new ArrayList<>();
        for (Entity g : theState.getEntities().values()) {
            if (PieceGbdShared.isGoblin(g) && myPlayer.equals(PieceShared.getPlayerName(g))) {
                ILocation loc = PiecePhysical.getLocation(g);
                if (loc instanceof LocationOnBoard) {
                    myGoblins.add(g);
                }
            }
        }

        Entity carrier = null;
        Integer looseHeadCell = null;
        // A goat head on the board sets looseHeadCell. One held in an inventory whose holder
        // belongs to this player sets carrier. With several heads, the last one seen sets each
        // variable.
        for (Entity head : theState.getEntities(GbdEntityFilters.goatheadOnly)) {
            ILocation hloc = PiecePhysical.getLocation(head);
            if (hloc instanceof LocationOnBoard) {
                looseHeadCell = ((LocationOnBoard) hloc).getCell();
            } else if (hloc instanceof LocationInInventory) {
                int holderId = ((LocationInInventory) hloc).getInventoryHolder();
                Entity parent = theState.getPiece(holderId);
                if (parent != null && myPlayer.equals(PieceShared.getPlayerName(parent))) {
                    carrier = parent;
                }
            }
        }

        // With the head loose and nobody of ours carrying it, send the goblin on it or nearest to it
        Entity designatedRetriever = null;
        // A retriever is chosen only when the head lies loose and none of this player's goblins
        // carries it. A goblin standing on the head cell wins outright.
        if (carrier == null && looseHeadCell != null) {
            Entity onHead = null;
            Entity closest = null;
            double minDist = Double.MAX_VALUE;
            int width = (theState.getCellSpace() instanceof GridCellSpace)
                ? ((GridCellSpace) theState.getCellSpace()).getGridSizeInCells().getWidth()
                : 11;
            int hx = looseHeadCell % width, hy = looseHeadCell / width;
            for (Entity g : myGoblins) {
                int gcell = ((LocationOnBoard) PiecePhysical.getLocation(g)).getCell();
                if (gcell == looseHeadCell) {
                    onHead = g;
                    break;
                }
                int gx = gcell % width, gy = gcell / width;
                // Straight-line distance in grid coordinates, e.g. a head at (5,3) and a goblin at
                // (2,7) give 5.0. The strict < keeps the earlier goblin on ties.
                double dist = Math.hypot(hx - gx, hy - gy);
                if (dist < minDist) {
                    minDist = dist;
                    closest = g;
                }
            }
            designatedRetriever = (onHead != null) ? onHead : closest;
        }

        for (Entity g : myGoblins) {
            int gid = EntityShared.getId(g);
            int currentCell = ((LocationOnBoard) PiecePhysical.getLocation(g)).getCell();
            GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(g);
            // Missing unseen stats default to speed 2 and wisdom 2.
            int speed = gup != null ? gup.getSpeed() : 2;
            int wisdom = gup != null ? gup.getWisdom() : 2;
            int cost = logic.getCommandCost(g);

            Map<String, Integer> destinations = new HashMap<>();
            // The destinations map is passed to the renderer together with the goblin and speed,
            // and the same map then goes into the candidate context.
            List<String> rawActions = GbdTurnStateRenderer.legalActionList(theState, logic, g, speed, destinations);

            List<String> candidateActions;
            // With no legal action, the goblin offers a single HOLD whose destination is its own
            // cell, so the planner still has an option for it. solveTurn drops HOLD when emitting
            // orders.
            if (rawActions.isEmpty()) {
                candidateActions = Collections.singletonList("HOLD");
                destinations.put("HOLD", currentCell);
            } else {
                candidateActions = new ArrayList<>(rawActions);
            }

            GoblinMind mind = selectMind(g, logic, theState, carrier, designatedRetriever);
            squad.add(new GoblinCandidateContext(gid, wisdom, cost, mind, candidateActions, java.util.Collections.emptyMap(), destinations));
        }
        return squad;
    }

    /**
     * Rules are checked in a fixed order, and the first match wins. Carrier or designated
     * retriever gives carrier_runner, a club or helmet gives brawler, and a lantern gives
     * switch_rusher. An enemy goblin on an adjacent cell gives brawler, speed 2 or more gives
     * switch_rusher, and any other case, including missing stats, gives brawler.
     */
    private GoblinMind selectMind(Entity goblin, GbdGameLogic logic, GainHTGGameView theState, Entity carrier, Entity designatedRetriever) {
        int gid = EntityShared.getId(goblin);
        if (goblin.equals(carrier) || goblin.equals(designatedRetriever)) {
            return GoblinMindRegistry.get("carrier_runner");
        }
        if (logic.getFirstItemOfType(gid, PieceGbdShared.GbdEntityType.CLUB) != null
            || logic.getFirstItemOfType(gid, PieceGbdShared.GbdEntityType.HELMET) != null) {
            return GoblinMindRegistry.get("brawler");
        }
        if (logic.getFirstItemOfType(gid, PieceGbdShared.GbdEntityType.LANTERN) != null) {
            return GoblinMindRegistry.get("switch_rusher");
        }

        // An enemy goblin on a neighbouring cell makes this one a brawler
        ILocation loc = PiecePhysical.getLocation(goblin);
        if (loc instanceof LocationOnBoard) {
            int cell = ((LocationOnBoard) loc).getCell();
            String myPlayer = PieceShared.getPlayerName(goblin);
            for (int n : theState.getCellSpace().getNeighbours(cell)) {
                // Negative neighbour values are skipped before being used as cells.
                if (n < 0) continue;
                for (Integer boxedOccupant : logic.getLocationTracker().getEntitiesByLocation(new LocationOnBoard(n), GbdEntityFilters.GoblinOnly)) {
                    int occupant = boxedOccupant;
                    Entity e = theState.getPiece(occupant);
                    // Ids with no piece and goblins of the same player are ignored, so only an
                    // adjacent enemy goblin triggers brawler.
                    if (e != null && !myPlayer.equals(PieceShared.getPlayerName(e))) {
                        return GoblinMindRegistry.get("brawler");
                    }
                }
            }
        }
        GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(goblin);
        if (gup != null && gup.getSpeed() >= 2) {
            return GoblinMindRegistry.get("switch_rusher");
        }
        return GoblinMindRegistry.get("brawler");
    }
}
