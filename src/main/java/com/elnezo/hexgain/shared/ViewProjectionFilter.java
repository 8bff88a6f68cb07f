/*
 * Hooks that the projecting GainHTGGameView constructor calls to derive a restricted view. A null
 * entity or cell result drops that entity or hides that cell, and a null view entity aborts the
 * projection.
 */
package com.elnezo.hexgain.shared;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.game.GamePhase;

public interface ViewProjectionFilter {

	Entity entityFilter(GainHTGGameView orig, Entity originalPiece);

	Entity cellFilter(int h, Entity entity);

	Entity variableStateFilter(Entity variableViewEntity);

	Entity constStateFilter(Entity constViewEntity);
	
	GamePhase getPhase(GainHTGGameView orig);
}
