package com.elnezo.gbd.client.ai.arbiter;

import com.elnezo.gbd.client.ai.mind.JevMindEvaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic Commitment Planner for GBD turn orders.
 * Models sequential command locking by iteratively evaluating individual goblins.
 */
public final class GbdCommitmentPlanner {

    private static final Logger logger = LoggerFactory.getLogger(GbdCommitmentPlanner.class);

    private final JevMindEvaluator evaluator;

    public GbdCommitmentPlanner() {
        this(new JevMindEvaluator());
    }

    public GbdCommitmentPlanner(JevMindEvaluator evaluator) {
        this.evaluator = Objects.requireNonNull(evaluator, "evaluator cannot be null");
    }

    /**
     * Plans the turn using default standard budget (GbdKnapsackArbiter.DEFAULT_BUDGET).
     */
    public ArbiterResult planTurn(String boardContext, List<GoblinCandidateContext> squad) {
        return planTurn(boardContext, squad, GbdKnapsackArbiter.DEFAULT_BUDGET);
    }

    /**
     * Plans commitments sequentially for the squad within the given point budget.
     *
     * @param boardContext shared board context prompt
     * @param squad        all candidate contexts for active goblins
     * @param budget       command point budget for the turn
     * @return ArbiterResult containing committed orders and rejected bids
     */
    public ArbiterResult planTurn(String boardContext, List<GoblinCandidateContext> squad, int budget) {
        // The evaluator is never called here. The recorded budget is clamped, so -3 becomes 0.
        if (squad == null || squad.isEmpty() || budget <= 0) {
            return new ArbiterResult(Collections.emptyList(), Collections.emptyList(), 0, 0.0, Math.max(0, budget));
        }

        int remainingBudget = budget;
        List<GoblinActionBid> committedOrders = new ArrayList<>();
        Set<Integer> committedGoblinIds = new HashSet<>();
        Set<Integer> claimedDestinations = new HashSet<>();
        List<GoblinActionBid> allConsideredBids = new ArrayList<>();

        // Each iteration locks at most one goblin, so squad.size() iterations are enough to commit
        // everyone.
        int maxIterations = squad.size();
        for (int iteration = 0; iteration < maxIterations && remainingBudget > 0; iteration++) {
            // Filter eligible goblins and their pruned actions
            List<GoblinCandidateContext> eligible = new ArrayList<>();
            for (GoblinCandidateContext c : squad) {
                if (committedGoblinIds.contains(c.getGoblinId())) continue;
                // Remaining budget only falls, so a goblin filtered out for cost never becomes
                // eligible again this turn.
                if (c.getCommandCost() > remainingBudget) continue;

                // Check if there's already a committed Feign order this turn
                boolean hasCommittedFeign = false;
                // Allows at most one FEIGN-prefixed order per turn; once one is locked, FEIGN
                // candidates of all other goblins are dropped.
                for (GoblinActionBid b : committedOrders) {
                    if (b.getAction() != null && b.getAction().startsWith("FEIGN")) {
                        hasCommittedFeign = true;
                        break;
                    }
                }

                // Prune other actions so we don't bid on already claimed destinations or overlap Feigns
                List<String> validActions = new ArrayList<>();
                for (String act : c.getCandidateActions()) {
                    // Prune out any other candidate Feign orders if one is already locked
                    if (hasCommittedFeign && act.startsWith("FEIGN")) {
                        continue;
                    }
                    // Check if destination is already claimed by another committed goblin
                    Integer dest = c.getDestinations().get(act);
                    if (dest != null && claimedDestinations.contains(dest)) {
                        continue;
                    }
                    validActions.add(act);
                }

                if (!validActions.isEmpty()) {
                    // Goblins with no action left are excluded, so the evaluator never receives an
                    // empty action list.
                    eligible.add(c.withFilteredActions(validActions));
                }
            }

            if (eligible.isEmpty()) {
                logger.debug("No further eligible goblins can act within remaining budget ({})", remainingBudget);
                break;
            }

            // Evaluate the eligible goblins against the orders committed so far
            Map<Integer, GoblinActionBid> bids = evaluator.evaluateBatch(eligible, boardContext, committedOrders);
            // Gathers bids from every iteration, so one goblin can contribute several bids;
            // everything not committed ends up rejected.
            allConsideredBids.addAll(bids.values());

            // Find top-urgency action (excluding HOLD and zero-urgency)
            GoblinActionBid bestBid = null;
            for (GoblinActionBid bid : bids.values()) {
                if ("HOLD".equals(bid.getAction())) continue;
                if (bid.getUrgency() <= 0.0) continue;

                if (bestBid == null) {
                    bestBid = bid;
                } else if (isHigherPriority(bid, bestBid)) {
                    bestBid = bid;
                }
            }

            // If no action remains or the best one is below the urgency threshold, conclude commitments
            if (bestBid == null || bestBid.getUrgency() < 1.0) {
                logger.debug("Remaining goblins chose HOLD or sub-threshold actions; concluding turn commitments.");
                break;
            }

            // Lock the order!
            committedOrders.add(bestBid);
            committedGoblinIds.add(bestBid.getGoblinId());
            remainingBudget -= bestBid.getCommandCost();
            if (bestBid.getDestinationCell() != null) {
                // Only bids with a destination claim a cell for later iterations.
                claimedDestinations.add(bestBid.getDestinationCell());
            }
            logger.info("Iter {}: LOCKED Goblin {} commitment: {} (Urgency: {}, Cost: {}, Remaining Budget: {})",
                    iteration + 1, bestBid.getGoblinId(), bestBid.getAction(), 
                    bestBid.getUrgency(), bestBid.getCommandCost(), remainingBudget);
        }

        // Sort final committed orders by goblin ID
        Collections.sort(committedOrders, (b1, b2) -> Integer.compare(b1.getGoblinId(), b2.getGoblinId()));

        int totalCost = 0;
        double totalUrgency = 0.0;
        for (GoblinActionBid b : committedOrders) {
            totalCost += b.getCommandCost();
            totalUrgency += b.getUrgency();
        }

        List<GoblinActionBid> rejected = new ArrayList<>();
        for (GoblinActionBid b : allConsideredBids) {
            if (!committedOrders.contains(b)) {
                rejected.add(b);
            }
        }

        // Reports the original budget, so getRemainingBudget gives budget minus the summed cost.
        return new ArbiterResult(committedOrders, rejected, totalCost, totalUrgency, budget);
    }

    public JevMindEvaluator getEvaluator() {
        return evaluator;
    }

    private static boolean isHigherPriority(GoblinActionBid a, GoblinActionBid b) {
        // Urgencies within 1e-6 count as equal and efficiency decides. On a full tie the earlier
        // bid in map iteration order is kept.
        double diff = a.getUrgency() - b.getUrgency();
        if (Math.abs(diff) > 1e-6) {
            return diff > 0.0;
        }
        return a.getEfficiency() > b.getEfficiency();
    }
}
