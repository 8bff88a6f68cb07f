/*
 * Serializable value object holding the commands per turn, the number of deploy moves and the
 * match ruleset. A null ruleset never escapes: the constructor replaces it with
 * MatchRuleset.DEFAULT and getRuleset repeats that fallback, so equals, hashCode and toString,
 * which all read the ruleset through getRuleset, treat a null field and DEFAULT alike.
 */
package com.elnezo.gbd.shared.entities.aspects;

import java.io.Serializable;
import java.util.Objects;

public class GbdScenarioParams implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Neither count is range-checked; values are stored as given, including zero or negative
     * numbers.
     */
    private final int commandsPerTurn;
    private final int numDeployMoves;
    /** Per-match collision / combat rules — see {@link MatchRuleset}. */
    private final MatchRuleset ruleset;

    /** Uses the default rules ({@link MatchRuleset#DEFAULT}). */
    public GbdScenarioParams(int commandsPerTurn, int numDeployMoves) {
        this(commandsPerTurn, numDeployMoves, MatchRuleset.DEFAULT);
    }

    /** Full constructor with explicit per-match {@link MatchRuleset}; null means the default rules. */
    public GbdScenarioParams(int commandsPerTurn, int numDeployMoves, MatchRuleset ruleset) {
        this.commandsPerTurn = commandsPerTurn;
        this.numDeployMoves = numDeployMoves;
        this.ruleset = ruleset != null ? ruleset : MatchRuleset.DEFAULT;
    }

    public int getNumDeployMoves() {
        return numDeployMoves;
    }

    public final int getCommandsPerTurn() {
        return commandsPerTurn;
    }

    public MatchRuleset getRuleset() {
        return ruleset != null ? ruleset : MatchRuleset.DEFAULT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GbdScenarioParams that = (GbdScenarioParams) o;
        // Example: (2, 3) built with the two-argument constructor equals (2, 3, null), since both
        // end up holding MatchRuleset.DEFAULT.
        return commandsPerTurn == that.commandsPerTurn
            && numDeployMoves == that.numDeployMoves
            && Objects.equals(getRuleset(), that.getRuleset());
    }

    @Override
    public int hashCode() {
        return Objects.hash(commandsPerTurn, numDeployMoves, getRuleset());
    }

    @Override
    public String toString() {
        return "GbdScenarioParams{" +
            "commandsPerTurn=" + commandsPerTurn +
            ", numDeployMoves=" + numDeployMoves +
            ", ruleset=" + getRuleset() +
            '}';
    }
}
