package com.elnezo.hexgain.client.model;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.responses.GainInfoMessage;

/**
 * listener of update events, Optional methods
 */
public interface ModelListener {

    default void piecePropChanged(Entity u,String prop,int t){

    }
    default void planChanged(int uid){

    }

    default void hexPropChanged(int hex,String prop,int t){

    }

    /* info on current state of model changed */

    default void systemStateChanged() {

    }
    /** view changed */
    default void viewChanged() {

    }

    default void infoReceived(GainInfoMessage info) {

    }

    /** play from this time inclusive to this time inclusive */
    default void playHistory(int from, int to) {

    }
    /**
     * Model calls this only on an actual change, and just before systemStateChanged.
     */
    default void submitStateChanged(SubmitState state){

    }

    /**
     * Fired on every notifyErrorAlert call; Model stores no alert state.
     */
    default void errorAlertOccurred() {

    }
}
