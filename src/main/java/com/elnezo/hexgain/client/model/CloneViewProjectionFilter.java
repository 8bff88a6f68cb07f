/*
 * Implements the view projection filter by cloning every entity, cell entity and state entity it
 * is given, so a view built through it holds copies rather than the source objects. The game phase
 * is taken unchanged from the source view.
 */
package com.elnezo.hexgain.client.model;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.ViewProjectionFilter;

class CloneViewProjectionFilter implements ViewProjectionFilter {
    @Override
    public Entity entityFilter(GainHTGGameView origView, Entity orig) {
        Entity pp = (Entity) orig.clone();
        return pp;
    }

    @Override
    public Entity cellFilter(int location, Entity orig) {
        return (Entity) orig.clone();
    }

    @Override
    public Entity variableStateFilter(Entity orig) {
        return (Entity) orig.clone();
    }

    @Override
    public Entity constStateFilter(Entity orig) {
        return (Entity) orig.clone();
    }

    @Override
    public GamePhase getPhase(GainHTGGameView origView) {
        return origView.getGamePhase();
    }
}
