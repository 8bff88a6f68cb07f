/*
 * Sends one GainTurnCommand tagged with the turn number it belongs to. It is both a GainMessage
 * and a Jackson-readable request, built through the annotated constructor or through the no-arg
 * constructor and setters.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elnezo.gain.shared.GainMessage;
import com.elnezo.gain.shared.commands.game.GainTurnCommand;

import java.io.Serializable;

public class GainSubmitTurnRequest implements GainMessage, Serializable {

    private static final long serialVersionUID = 1L;

    private int turn;
    private GainTurnCommand command;

    /**
     * Leaves turn at 0 and command null until the setters run.
     */
    public GainSubmitTurnRequest() {
    }

    @JsonCreator
    public GainSubmitTurnRequest(@JsonProperty("turn") int turn, @JsonProperty("command") GainTurnCommand command) {
        this.turn = turn;
        this.command = command;
    }

    public int getTurn() {
        return turn;
    }

    public void setTurn(int turn) {
        this.turn = turn;
    }

    public GainTurnCommand getCommand() {
        return command;
    }

    public void setCommand(GainTurnCommand command) {
        this.command = command;
    }
    
    /**
     * Renders the command through its own toString.
     */
    @Override
    public String toString() {
        return "GainSubmitTurnRequest{" +
                "turn=" + turn +
                ", command=" + command +
                '}';
    }
}
