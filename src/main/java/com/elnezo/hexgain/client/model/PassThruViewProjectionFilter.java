/*
 * Implements the view projection filter by returning each entity, cell entity and state entity as
 * the very object it was given, with the phase read from the source view. Model builds its working
 * copy of every received view through it, so that copy shares entities with the received view.
 */
package com.elnezo.hexgain.client.model;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.ViewProjectionFilter;

public class PassThruViewProjectionFilter implements ViewProjectionFilter {
    @Override
    public Entity entityFilter(GainHTGGameView origView, Entity orig) {
        return orig;
    }

    @Override
    public Entity cellFilter(int location, Entity orig) {
        return orig;
    }

    @Override
    public Entity variableStateFilter(Entity orig) {
        return orig;
    }

    @Override
    public Entity constStateFilter(Entity orig) {
        return orig;
    }

    @Override
    public GamePhase getPhase(GainHTGGameView origView) {
        return origView.getGamePhase();
    }

    @Override
    public String toString() {
        return "PassThru";
    }
}
