/*
 * Passes an entity when its stored GbdEntityType equals the type given at construction. An
 * identity comparison suffices because enum constants are singletons.
 */
package com.elnezo.gbd.shared.filters;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;
import com.elnezo.hexgain.shared.entities.EntityFilter;

public class GbdEntityTypeFilter implements EntityFilter {
	private GbdEntityType passingType;
	public GbdEntityTypeFilter(GbdEntityType passingType){
		this.passingType=passingType;
	}
	@Override
	public boolean pass(Entity entity) {
		return PieceGbdShared.getGbdEntityType(entity) == passingType;
	}
}
