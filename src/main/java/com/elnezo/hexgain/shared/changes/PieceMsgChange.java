/*
 * Holds a text message for one piece at a given time.
 */
package com.elnezo.hexgain.shared.changes;

public class PieceMsgChange extends PieceChange {
    private final String message;

    private static final long serialVersionUID = 1L;

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    public PieceMsgChange(int _time, int _piece, int precedence, String message) {
        super(_time, _piece, precedence);
        this.message = message;
    }

    @Override
    public String MyToString() {
        // The time prints under the label "start", as in the visual and sound changes.
        return " <Msg : piece " +  getPieceID() + " start:" + getTime() + " msg:" +message +">";
    }
    
}
