package com.elnezo.hexgain.client.model;

public class GUISystemState {
    /** set true when human is ready to start the game, by ack or other means*/
    public boolean active = false;
    /**  set true when human useful actions can be sent to the rules - gui is showing a game*/
    public boolean canPlay = false;
    /** false until all conditions for rules start are met*/
    public boolean canStart = false;
    /**
     * Starts in EDITING; Model notifies listeners only when this value actually changes.
     */
    public SubmitState submitState = SubmitState.EDITING;
}
