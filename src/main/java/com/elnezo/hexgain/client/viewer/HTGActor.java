/*
 * Game actor that rewrites each entity update's visual location into explicit form through the
 * viewer context before passing the update on to GainActor. Attached locations get their named
 * attachment resolved, explicit ones pass through unchanged, and any other type is converted for a
 * fixed span or for both ends of a moving one.
 */
package com.elnezo.hexgain.client.viewer;

import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTGActor extends GainActor {

	private final ViewerContext viewerContext;
	private static Logger logger = LoggerFactory.getLogger(HTGActor.class.getSimpleName());

	public HTGActor(int id, ViewerContext context) {
		super(id, context);
		this.viewerContext = context;
	}
	/**
	 * Attached is tested first, so a location matching both types counts as attached; entities
	 * without a visual location go straight to the superclass.
	 */
	@Override
	public void update(Entity deltaOrFull) {
		if (EntityVisual.hasVisualLocation(deltaOrFull)) {
			boolean explicit = EntityVisual.isLocationOfType(deltaOrFull,LocationExplicit.class);
			boolean attached = EntityVisual.isLocationOfType(deltaOrFull,LocationAttached.class);
			if (attached) {
				convertNamedAttachment(deltaOrFull);
			} else if (!explicit) {
				convertVisualAbstractToExplicitLocation(deltaOrFull);
			}
		}
		super.update(deltaOrFull);
	}
	private void convertNamedAttachment(Entity deltaOrFull) {
		Span<? extends ILocation> abstractSpan = EntityVisual.getVisualLocation(deltaOrFull);
		ILocation orig = abstractSpan.getStart();
		// update reaches this only for attached locations, so the throw only fires for other
		// callers.
		if (!(orig instanceof LocationAttached)) throw new RuntimeException("not an attached location");
		// An attached location with no named attachment is left as it is.
		if (((LocationAttached)orig).getNamedAttachment() != null)  {
			LocationAttached converted = viewerContext.namedAttachmentToExplicit((LocationAttached)orig);
			EntityVisual.setLocationAttached(deltaOrFull, converted);
		}
	}
	private void convertVisualAbstractToExplicitLocation(Entity deltaOrFull) {
		Span<? extends ILocation> abstractSpan = EntityVisual.getVisualLocation(deltaOrFull);
		ILocation abstractStart = abstractSpan.getStart();
		LocationExplicit visualStart = viewerContext.abstractToExplicitVisualLocation(abstractStart);
		Span<LocationExplicit> visualSpan;
		// A fixed span converts only its start; a moving span converts both ends and keeps its
		// start time, end time and cyclic flag, so only positions change.
		if (abstractSpan.isFixed())
			visualSpan = new Span<>(visualStart);
		else {
			ILocation abstractEnd = abstractSpan.getEnd();
			LocationExplicit visualEnd = viewerContext.abstractToExplicitVisualLocation(abstractEnd);
			visualSpan = new Span<>(visualStart, visualEnd,abstractSpan.getStartTime(), abstractSpan.getEndTime(), abstractSpan.isCyclic());
		}
		EntityVisual.setVisualLocation(deltaOrFull,visualSpan);
	}

}
