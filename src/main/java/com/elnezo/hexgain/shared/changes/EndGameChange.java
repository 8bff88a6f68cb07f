/*
 * Adds the winner's name to a system change, beside the message that SystemChange keeps.
 */
package com.elnezo.hexgain.shared.changes;

public class EndGameChange extends SystemChange {
    String winner;

    public EndGameChange(int _time, int precedence, String winner, String _message) {
        super(_time, precedence, _message);
        this.winner = winner;
    }

    /**
     * @return the winner
     */
    public String getWinner() {
        return winner;
    }
}
