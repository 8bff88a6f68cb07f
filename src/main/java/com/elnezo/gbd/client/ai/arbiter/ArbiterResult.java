/*
 * Holds the accepted and rejected goblin action bids together with the total cost, total urgency
 * and budget they were chosen under. Both lists must be non-null and are exposed only as
 * unmodifiable views.
 */
package com.elnezo.gbd.client.ai.arbiter;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Immutable summary of the knapsack arbiter's selected goblin commitments.
 */
public final class ArbiterResult {
    private final List<GoblinActionBid> acceptedBids;
    private final List<GoblinActionBid> rejectedBids;
    private final int totalCost;
    private final double totalUrgency;
    private final int budget;

    public ArbiterResult(List<GoblinActionBid> acceptedBids, List<GoblinActionBid> rejectedBids,
                         int totalCost, double totalUrgency, int budget) {
        // The totals are stored as given, not recomputed from acceptedBids.
        this.acceptedBids = Collections.unmodifiableList(Objects.requireNonNull(acceptedBids));
        this.rejectedBids = Collections.unmodifiableList(Objects.requireNonNull(rejectedBids));
        this.totalCost = totalCost;
        this.totalUrgency = totalUrgency;
        this.budget = budget;
    }

    public List<GoblinActionBid> getAcceptedBids() { return acceptedBids; }
    public List<GoblinActionBid> getRejectedBids() { return rejectedBids; }
    public int getTotalCost() { return totalCost; }
    public double getTotalUrgency() { return totalUrgency; }
    public int getBudget() { return budget; }
    /**
     * Budget minus spent cost: a budget of 8 with a cost of 5 leaves 3.
     */
    public int getRemainingBudget() { return budget - totalCost; }

    @Override
    public String toString() {
        // Only the accepted count is printed, not the rejected bids.
        return String.format("ArbiterResult[Accepted:%d, Cost:%d/%d, Urgency:%.2f]",
                acceptedBids.size(), totalCost, budget, totalUrgency);
    }
}
