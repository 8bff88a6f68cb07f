package com.elnezo.gbd.client.ai.arbiter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Represents a single goblin's requested action with computed knapsack details.
 * Includes the unit's command cost and a non-negative urgency score.
 */
public final class GoblinActionBid {
    private final int goblinId;
    private final int wisdom;
    private final int commandCost; // Always positive
    private final String action;
    private final double urgency; // Non-negative score
    private final Integer destinationCell; // Nullable destination
    private final List<Integer> pathCells; // Non-null, immutable list
    private final String mindId; // Mind ID, "default" when none is given

    public GoblinActionBid(int goblinId, int wisdom, int commandCost, String action, double urgency, Integer destinationCell, List<Integer> pathCells, String mindId) {
        // Must stay positive because getEfficiency divides by it, so a zero cost would give an
        // infinite or NaN efficiency.
        if (commandCost <= 0) {
            throw new IllegalArgumentException("commandCost must be positive, got " + commandCost);
        }
        if (urgency < 0.0) {
            throw new IllegalArgumentException("urgency cannot be negative, got " + urgency);
        }
        this.goblinId = goblinId;
        this.wisdom = wisdom;
        this.commandCost = commandCost;
        this.action = Objects.requireNonNull(action, "action cannot be null");
        this.urgency = urgency;
        this.destinationCell = destinationCell;
        // Copied so later changes to the caller's list don't show here. Null and empty both become
        // the shared empty list.
        this.pathCells = pathCells != null && !pathCells.isEmpty()
                ? Collections.unmodifiableList(new ArrayList<>(pathCells))
                : Collections.emptyList();
        // A null mind ID is stored as "default", so getMindId never returns null.
        this.mindId = mindId != null ? mindId : "default";
    }

    /**
     * Constructor that auto-computes command cost based on wisdom level.
     */
    public GoblinActionBid(int goblinId, int wisdom, String action, double urgency, Integer destinationCell, List<Integer> pathCells, String mindId) {
        // The cost from costFromWisdom still passes the positive check above, so a non-positive
        // result throws here.
        this(goblinId, wisdom, GbdKnapsackArbiter.costFromWisdom(wisdom), action, urgency, destinationCell, pathCells, mindId);
    }

    public int getGoblinId() {
        return goblinId;
    }

    public int getWisdom() {
        return wisdom;
    }

    public int getCommandCost() {
        return commandCost;
    }

    public String getAction() {
        return action;
    }

    public double getUrgency() {
        return urgency;
    }

    public Integer getDestinationCell() {
        return destinationCell;
    }

    public List<Integer> getPathCells() {
        return pathCells;
    }

    public String getMindId() {
        return mindId;
    }

    /**
     * Computes bid efficiency as urgency per unit of command cost.
     */
    public double getEfficiency() {
        // Urgency 3.0 at cost 2 gives 1.5. Never divides by zero, since the constructor rejects
        // costs of zero or less.
        return urgency / commandCost;
    }

    @Override
    public String toString() {
        return String.format("Bid[G:%d, Wis:%d, Cost:%d, Urgency:%.2f, Mind:%s, Act:'%s', Dest:%s]",
                goblinId, wisdom, commandCost, urgency, mindId, action, destinationCell);
    }
}
