package com.elnezo.gbd.preview;

import com.elnezo.gain.shared.game.GainTurnMessage;
import com.elnezo.hexgain.shared.steps.Step;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A built and opened scenario, seen from the hero's side: frames are produced one scripted turn
 * per call.
 */
public class PreviewRun {

    private final PreviewGame game;
    private final List<Map<String, Map<Integer, List<Step>>>> turns;
    /**
     * This is the index of the next scripted turn, from 0 up to turns.size().
     */
    private int next = 0;

    PreviewRun(PreviewGame game, List<Map<String, Map<Integer, List<Step>>>> turns) {
        this.game = game;
        this.turns = turns;
    }

    public PreviewGame getGame() {
        return game;
    }

    /** The opening frame, without advancing. */
    public GainTurnMessage firstTurn() {
        // Every frame is built from HERO's view.
        return game.turnMessageFor(PreviewBoard.HERO);
    }

    public boolean hasNextTurn() {
        return next < turns.size();
    }

    /** {@code true} while no turn has been played yet. */
    public boolean isAtStart() {
        return next == 0;
    }

    public int turnsLeft() {
        return turns.size() - next;
    }

    /**
     * Plays the next scripted turn and returns its frame. Callable only while {@link #hasNextTurn()}
     * holds.
     */
    public GainTurnMessage playNextTurn() {
        // next advances before the turn is played, so a turn that throws is not retried. Past the
        // end, get throws IndexOutOfBoundsException.
        game.playTurn(turns.get(next++));
        return game.turnMessageFor(PreviewBoard.HERO);
    }

    /**
     * The scripted plans of {@code player} for the given 0-based turn.
     * Empty for turns past the scripted ones, or for turns {@code player} left empty.
     */
    public java.util.Map<Integer, java.util.List<Step>> getPlansFor(String player, int turnIndex) {
        // A negative turnIndex still reaches turns.get and throws.
        if (turnIndex < turns.size()) {
            Map<Integer, List<Step>> plans = turns.get(turnIndex).get(player);
            if (plans != null) {
                return plans;
            }
        }
        return java.util.Collections.emptyMap();
    }
}
