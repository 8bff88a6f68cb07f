package com.elnezo.hexgain.server.fov;

import com.google.common.collect.ImmutableSet;

/**
 * extension to IMergedFovTracker which also tracks the players viewing a piece
 */
public interface IViewGraph extends IMergedFovTracker{

    /**
     * Names of players that can view the piece with the given id.
     */
    ImmutableSet<String> getPieceVieweingPlayers(int pieceID);
}
