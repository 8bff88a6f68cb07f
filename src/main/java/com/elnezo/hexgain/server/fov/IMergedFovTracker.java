package com.elnezo.hexgain.server.fov;

import com.google.common.collect.ImmutableSet;

/**
 * extension to IFovTracker which also track player projections of cell states
 */
public interface IMergedFovTracker extends IFovTracker {

    /**
     * like getCellVieweingPlayers, but defined also for players who once saw the cell but no longer do.
     */
    ImmutableSet<String> getCellKnowingPlayers(Integer cell);

    /**
     * list of players with availability of information about any state of a cell
     */
    ImmutableSet<String> getCellVieweingPlayers(Integer cell, Double eventHeight);

}
