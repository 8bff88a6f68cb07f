/*
 * Holds a field-of-view delta for one piece, but keeps the result of
 * Cloner.deepCloneFastSerialization on the caller's Fov rather than the caller's object itself.
 */
package com.elnezo.hexgain.shared.changes;

import com.elnezo.gain.utils.Cloner;
import com.elnezo.hexgain.shared.fov.Fov;

import java.io.IOException;

public class PieceFovChange extends PieceChange {
    private static final long serialVersionUID = 1L;
    private final Fov delta;
    
    /**
     * @return the delta
     */
    public Fov getDelta() {
        return delta;
    }

    public PieceFovChange(int _time, int _pieceID, int precedence, Fov _delta) {
        super(_time, _pieceID, precedence);
        
        Fov __delta = null;
        try {
            __delta = Cloner.deepCloneFastSerialization(_delta);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // delta is final, so it is assigned once here from the local, which holds the clone result
        // or null if either exception was caught.
        this.delta = __delta;
    }

    @Override
    public String MyToString() {
        String ret =  " <Fov : P:" +  getPieceID() + " T:" + getTime() + " DELTA:" +  delta.toString();
        ret += ">";
        return ret;
    }
}
