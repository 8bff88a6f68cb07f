/*
 * Base for timed changes tied to one piece; its constructor takes the piece ID before precedence,
 * unlike TimedChange's.
 */
package com.elnezo.hexgain.shared.changes;

public abstract class PieceChange extends TimedChange {
    private final int pieceID;

    private static final long serialVersionUID = 1L;

    /**
     * @return the pieceID
     */
    public int getPieceID() {
        return pieceID;
    }

    public PieceChange(int _time, int _piece, int precedence) {
        super(_time, precedence);
        pieceID = _piece;
    }
}
