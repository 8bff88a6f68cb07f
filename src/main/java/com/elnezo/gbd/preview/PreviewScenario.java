package com.elnezo.gbd.preview;

import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepMove;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A preview scenario: {@link #build(PreviewBoard)} stages the starting board and {@link #plan}
 * queues the play to show, and {@link #start} opens the resulting {@link PreviewRun}.
 */
public abstract class PreviewScenario {

    private final String name;
    /**
     * Each entry is one turn, mapping player to piece id to that piece's steps.
     */
    private final List<Map<String, Map<Integer, List<Step>>>> turns = new ArrayList<>();

    protected PreviewScenario(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Stages the starting board: deployment zones, foes, items, terrain. */
    protected abstract void build(PreviewBoard board) throws Exception;

    /**
     * Queues the steps of a piece for the given 0-based turn.
     */
    protected void plan(int turnIndex, String player, int piece, Step... steps) {
        // Validation runs before any padding, so a rejected plan leaves turns unchanged.
        for (Step s : steps) {
            // Reject moves to negative cells here, where the scenario wrote them.
            if (s instanceof StepMove) {
                ILocation dest = ((StepMove) s).getDestination();
                if (dest instanceof LocationOnBoard) {
                    PreviewBoard.checkCellPassable(((LocationOnBoard) dest).getCell());
                }
            }
        }
        // Turns the scenario skips become empty maps. For example, plan(2, ...) on an empty list
        // adds three entries.
        while (turns.size() <= turnIndex) {
            turns.add(new HashMap<>());
        }
        // A second plan for the same piece on the same turn replaces the first.
        turns.get(turnIndex).computeIfAbsent(player, p -> new HashMap<>())
                .put(piece, Arrays.asList(steps));
    }

    public PreviewRun start() throws Exception {
        // Turns are re-queued by build; the run gets an unmodifiable copy.
        turns.clear();
        // Each start builds a fresh board, so ids restart at 101 and earlier runs are untouched.
        PreviewBoard board = new PreviewBoard(PreviewBoard.DEFAULT_SIZE, PreviewBoard.DEFAULT_SIZE);
        build(board);
        // Opening comes after build, so zones, looks and the goal are all in place before the
        // first turn.
        board.getGame().openFirstTurn();
        return new PreviewRun(board.getGame(), Collections.unmodifiableList(new ArrayList<>(turns)));
    }
}
