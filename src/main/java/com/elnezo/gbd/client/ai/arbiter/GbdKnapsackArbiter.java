package com.elnezo.gbd.client.ai.arbiter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Command Point Arbitration engine for GBD turn orders.
 * Optimally selects valid action combinations under the cognitive budget constraints 
 * using exact branch-and-bound optimization, and detects physical deadlocks.
 */
public final class GbdKnapsackArbiter {

    /** Default turn cognitive budget. */
    public static final int DEFAULT_BUDGET = 8;
    /**
     * Tolerance for comparing floating-point sums in isBetter.
     */
    private static final double EPSILON = 1e-06;

    /**
     * Target command cost derived from Goblin Wits wisdom.
     * @param wisdom Goblin Wits attribute
     * @return 1 for Wits &gt;= 3, 2 for Wits = 2, 3 otherwise
     */
    public static int costFromWisdom(int wisdom) {
        // Example: Wits 5 costs 1, and Wits 0 or negative costs 3.
        if (wisdom >= 3) {
            return 1; // Wits 3+
        } else if (wisdom == 2) {
            return 2; // Wits 2
        } else {
            return 3; // Wits 1 or less
        }
    }

    /**
     * Physical deadlock checker.
     * Checks for:
     * 1. Destination Cell Conflict: Both goblins target the same cell.
     * 2. Direct Swap: Goblins simultaneously swap cells (Goblin A at cell_B when Goblin B is at cell_A).
     * 3. Transit Blocking: One goblin's destination cell is in the other goblin's path, and their timing overlaps.
     * 4. Path Crossing: Both paths overlap at the *exact same move step index* on the same cell.
     *
     * @param a Bid action of first goblin
     * @param b Bid action of second goblin
     * @return true if actions enter a deadlock
     */
    public static boolean conflicts(GoblinActionBid a, GoblinActionBid b) {
        // A missing bid never conflicts.
        if (a == null || b == null) return false;
        
        // Two bids of the same goblin always conflict
        if (a.getGoblinId() == b.getGoblinId()) {
            return true;
        }

        Integer destA = a.getDestinationCell();
        Integer destB = b.getDestinationCell();

        // 1. Destination Conflict
        if (destA != null && destB != null && destA.equals(destB)) {
            return true;
        }

        List<Integer> pathA = a.getPathCells();
        List<Integer> pathB = b.getPathCells();

        // Path checks only apply when both bids have explicit paths
        if (pathA.isEmpty() || pathB.isEmpty()) {
            return false;
        }

        // 4. Cell-at-same-step overlap & 2. Direct swap
        int minSteps = Math.min(pathA.size(), pathB.size());
        // Step-by-step checks cover only the shorter path; the later steps of the longer path are
        // handled by the transit checks below.
        for (int t = 0; t < minSteps; t++) {
            int cellA = pathA.get(t);
            int cellB = pathB.get(t);

            // Entering the same cell at same step
            if (cellA == cellB) {
                return true;
            }

            // Direct Swap at the same step
            if (t > 0) {
                int prevA = pathA.get(t - 1);
                int prevB = pathB.get(t - 1);
                // Example: A moves 10 to 11 while B moves 11 to 10 between steps t-1 and t.
                if (cellA == prevB && cellB == prevA) {
                    return true;
                }
            }
        }

        // 3. Check destinations against transit paths of other goblins (even if paths are different lengths)
        // If goblin A's destination is in Goblin B's path, and Goblin B hasn't finished/reached its destination yet!
        if (destA != null) {
            // destA is targeted by A, paths crossing it overlap
            if (pathB.size() > pathA.size()) {
                // Starts at A's last step index. With pathA of size 3 and pathB of size 5, indices
                // 2 to 4 of pathB are checked against destA.
                for (int t = pathA.size() - 1; t < pathB.size(); t++) {
                    if (pathB.get(t).equals(destA)) {
                        return true;
                    }
                }
            }
        }
        if (destB != null) {
            // destB is targeted by B, paths crossing it overlap
            if (pathA.size() > pathB.size()) {
                // Mirror of the check above, with the roles of A and B swapped.
                for (int t = pathB.size() - 1; t < pathA.size(); t++) {
                    if (pathA.get(t).equals(destB)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Branch-and-bound search selecting the best set of actions under budget.
     * Valid actions are grouped by Goblin ID, and sorted internally by descending Urgency.
     * Optimizes globally over combinations of non-conflicting actions to find:
     * 1. Maximum Total Urgency
     * 2. Tie-break: Maximum Total Efficiency
     * 3. Tie-break: Minimum Total Command Cost
     *
     * @param allBids list of all possible bids from all active Goblins
     * @return ArbiterResult containing the selected combination
     */
    public static ArbiterResult arbitrate(List<GoblinActionBid> allBids) {
        return arbitrate(allBids, DEFAULT_BUDGET);
    }

    /**
     * Branch-and-bound search selecting the best set of actions under the given budget.
     */
    public static ArbiterResult arbitrate(List<GoblinActionBid> allBids, int budget) {
        // Nothing is accepted, and all given bids (or an empty list) are reported as rejected.
        if (allBids == null || allBids.isEmpty() || budget <= 0) {
            return new ArbiterResult(
                    Collections.emptyList(),
                    allBids != null ? allBids : Collections.emptyList(),
                    0, 0.0, Math.max(0, budget)
            );
        }

        // Group bids by Goblin ID, each sorted internally by descending Urgency
        Map<Integer, List<GoblinActionBid>> bidsByGoblin = new LinkedHashMap<>();
        // LinkedHashMap keeps goblins in first-appearance order, which fixes the search order and,
        // among equal solutions, which is found first.
        for (GoblinActionBid bid : allBids) {
            // Bids costing more than the whole budget never enter the search but still appear in
            // rejected.
            if (bid.getCommandCost() <= budget) {
                List<GoblinActionBid> gBids = bidsByGoblin.get(bid.getGoblinId());
                if (gBids == null) {
                    gBids = new ArrayList<>();
                    bidsByGoblin.put(bid.getGoblinId(), gBids);
                }
                gBids.add(bid);
            }
        }

        List<List<GoblinActionBid>> goblinCandidateLists = new ArrayList<>(bidsByGoblin.values());
        
        // Sort candidate action lists for branch and bound (highest urgency first, then efficiency)
        for (List<GoblinActionBid> gBids : goblinCandidateLists) {
            // Higher-urgency bids are tried first. Because isBetter needs strictly better, tie
            // order decides which of several equal selections wins.
            Collections.sort(gBids, (b1, b2) -> {
                int cmp = Double.compare(b2.getUrgency(), b1.getUrgency());
                if (cmp != 0) return cmp;
                return Double.compare(b2.getEfficiency(), b1.getEfficiency());
            });
        }

        // best starts empty, so any non-empty complete selection replaces it.
        SearchState best = new SearchState();
        SearchState current = new SearchState();

        // Perform global search
        branchAndBound(goblinCandidateLists, 0, current, best, budget);

        // Construct results
        List<GoblinActionBid> accepted = new ArrayList<>(best.selected);
        // Sort accepted by goblin ID
        Collections.sort(accepted, (b1, b2) -> Integer.compare(b1.getGoblinId(), b2.getGoblinId()));

        List<GoblinActionBid> rejected = new ArrayList<>();
        for (GoblinActionBid b : allBids) {
            if (!accepted.contains(b)) {
                rejected.add(b);
            }
        }

        // Total efficiency guides the choice but is not reported in the result.
        return new ArbiterResult(accepted, rejected, best.totalCost, best.totalUrgency, budget);
    }

    private static void branchAndBound(List<List<GoblinActionBid>> goblinGroups, int index,
                                       SearchState current, SearchState best, int budget) {
        // Leaf reached after deciding every goblin. Pruning is only by budget and conflict, so g
        // goblins with k bids each can reach (k+1)^g leaves, e.g. 4 goblins with 3 bids give 256.
        if (index >= goblinGroups.size()) {
            if (isBetter(current, best)) {
                // copyFrom copies the list, so later push/pop on current leaves best unchanged.
                best.copyFrom(current);
            }
            return;
        }

        List<GoblinActionBid> candidates = goblinGroups.get(index);
        
        for (GoblinActionBid candidate : candidates) {
            if (current.totalCost + candidate.getCommandCost() <= budget) {
                if (!hasConflict(current.selected, candidate)) {
                    // push and pop must pair so current is restored before the next sibling is
                    // tried.
                    current.push(candidate);
                    branchAndBound(goblinGroups, index + 1, current, best, budget);
                    current.pop();
                }
            }
        }

        // Option to stand still / not select any action for this goblin (0 cost, 0 urgency)
        branchAndBound(goblinGroups, index + 1, current, best, budget);
    }

    private static boolean hasConflict(List<GoblinActionBid> selected, GoblinActionBid candidate) {
        for (GoblinActionBid existing : selected) {
            if (conflicts(existing, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBetter(SearchState a, SearchState b) {
        // Penalize empty selections inside branch and bound if other choices are available
        if (a.selected.isEmpty() && !b.selected.isEmpty()) {
            return false;
        }
        if (!a.selected.isEmpty() && b.selected.isEmpty()) {
            return true;
        }

        // Order of preference: urgency, then efficiency, then lower cost, then more goblins.
        double diff = a.totalUrgency - b.totalUrgency;
        if (Math.abs(diff) > EPSILON) {
            return diff > 0.0;
        }
        
        // Tie-break on total efficiency
        double effDiff = a.totalEfficiency - b.totalEfficiency;
        if (Math.abs(effDiff) > EPSILON) {
            return effDiff > 0.0;
        }
        
        // Tie-break on total cost (prefer less expensive)
        if (a.totalCost != b.totalCost) {
            return a.totalCost < b.totalCost;
        }
        
        // Tie-break on size of selection (prefer picking more goblins to make use of budget)
        return a.selected.size() > b.selected.size();
    }

    /**
     * Running totals are updated incrementally; pop exactly undoes the last push.
     */
    private static final class SearchState {
        final List<GoblinActionBid> selected = new ArrayList<>();
        int totalCost = 0;
        double totalUrgency = 0.0;
        double totalEfficiency = 0.0;

        void push(GoblinActionBid bid) {
            selected.add(bid);
            totalCost += bid.getCommandCost();
            totalUrgency += bid.getUrgency();
            totalEfficiency += bid.getEfficiency();
        }

        void pop() {
            // pop on an empty state does nothing.
            if (!selected.isEmpty()) {
                GoblinActionBid bid = selected.remove(selected.size() - 1);
                totalCost -= bid.getCommandCost();
                totalUrgency -= bid.getUrgency();
                totalEfficiency -= bid.getEfficiency();
            }
        }

        void copyFrom(SearchState other) {
            selected.clear();
            selected.addAll(other.selected);
            totalCost = other.totalCost;
            totalUrgency = other.totalUrgency;
            totalEfficiency = other.totalEfficiency;
        }
    }
}
