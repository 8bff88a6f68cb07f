/*
 * Game client contract, extended with move validation and turn submission, both implemented by
 * BasicController.
 */
package com.elnezo.hexgain.client.controller;

import com.elnezo.gain.client.GameClient;
import com.elnezo.hexgain.shared.logic.IMoveResponse;

public interface Controller extends GameClient {

    public IMoveResponse move(int robot, int direction);

    void submitTurn();
}
