/*
 * Legal throw response carrying a head id alongside the move time; the hazard is always the empty
 * string.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

public class MoveResponseThrowLegal extends MoveResponseLegal {

    private final int headId;
    public int getHeadId() {
        return headId;
    }

    public MoveResponseThrowLegal(int timeToMove, int headId) {
        super(timeToMove, "");
        this.headId = headId;
    }
}
