/*
 * Holds a timed message for the whole system, tied to no piece; EndGameChange extends it with a
 * winner.
 */
package com.elnezo.hexgain.shared.changes;

public class SystemChange extends TimedChange {
    private final String message;
    
    private static final long serialVersionUID = 1L;

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    public SystemChange(int _time, int precedence, String _message) {
        super(_time, precedence);
        message = _message;
    }

    @Override
    public String MyToString() {
        // Only the message is printed, not the time or precedence.
        return "< system : " + message +">";
    }
    
}
