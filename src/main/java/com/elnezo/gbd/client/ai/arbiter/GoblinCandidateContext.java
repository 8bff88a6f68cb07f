/*
 * Holds one goblin's id, wisdom, command cost, mind and the actions it may take, with a path and a
 * destination cell for each action, looked up by the action string. The constructor copies the
 * action list and the two maps into unmodifiable wrappers and turns null collections into empty
 * ones. A cost that is not positive is replaced with GbdKnapsackArbiter.costFromWisdom.
 * withFilteredActions builds a new context that shares the same mind, cost, paths and destinations
 * but has a narrower action list.
 */
package com.elnezo.gbd.client.ai.arbiter;

import com.elnezo.gbd.client.ai.mind.GoblinMind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Contextual information and valid actions for a given goblin.
 */
public final class GoblinCandidateContext {
    private final int goblinId;
    private final int wisdom;
    private final int commandCost;
    private final GoblinMind mind;
    private final List<String> candidateActions; // Non-null, immutable list
    private final Map<String, List<Integer>> paths; // Non-null, immutable map
    private final Map<String, Integer> destinations; // Non-null, immutable map

    public GoblinCandidateContext(int goblinId, int wisdom, int commandCost, GoblinMind mind, List<String> candidateActions, Map<String, List<Integer>> paths, Map<String, Integer> destinations) {
        this.goblinId = goblinId;
        this.wisdom = wisdom;
        // A zero or negative cost, such as 0, is replaced by the wisdom-derived cost instead of
        // being rejected.
        this.commandCost = commandCost > 0 ? commandCost : GbdKnapsackArbiter.costFromWisdom(wisdom);
        // A null mind throws NullPointerException here, at construction.
        this.mind = Objects.requireNonNull(mind, "mind cannot be null");
        this.candidateActions = candidateActions != null
                ? Collections.unmodifiableList(new ArrayList<>(candidateActions))
                : Collections.emptyList();
        // Only the map is copied; each path List stored in it is the same object the caller
        // passed.
        this.paths = paths != null ? Collections.unmodifiableMap(new HashMap<>(paths)) : Collections.emptyMap();
        this.destinations = destinations != null ? Collections.unmodifiableMap(new HashMap<>(destinations)) : Collections.emptyMap();
    }

    /**
     * This constructor always takes its cost from wisdom, so the fallback check in the main
     * constructor gets an already-derived value.
     */
    public GoblinCandidateContext(int goblinId, int wisdom, GoblinMind mind, List<String> candidateActions, Map<String, List<Integer>> paths, Map<String, Integer> destinations) {
        this(goblinId, wisdom, GbdKnapsackArbiter.costFromWisdom(wisdom), mind, candidateActions, paths, destinations);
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

    public GoblinMind getMind() {
        return mind;
    }

    public List<String> getCandidateActions() {
        return candidateActions;
    }

    public Map<String, List<Integer>> getPaths() {
        return paths;
    }

    public Map<String, Integer> getDestinations() {
        return destinations;
    }

    /**
     * Creates a copy of this candidate context with the given subset of actions.
     */
    public GoblinCandidateContext withFilteredActions(List<String> filteredActions) {
        // The cost passed on is already resolved, so the copy keeps it without recomputing it. The
        // filtered list is not checked against the current actions, and null gives an empty list.
        return new GoblinCandidateContext(goblinId, wisdom, commandCost, mind, filteredActions, paths, destinations);
    }
}
