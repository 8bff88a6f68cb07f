/*
 * Holds an ordered list of entities that form one composite, plus an optional reference dimension.
 * The root is kept at index 0 and every other part is attached to the root's id.
 * copyWithRootReplacement clones the list for a new root id, and its static helpers adjust a
 * cloned part's attachment or sprite source.
 */
package com.elnezo.gain.shared.entities.composites;

import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gain.shared.entities.visual.SpriteSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeTemplate {
	
	private static Logger logger = LoggerFactory.getLogger(CompositeTemplate.class.getSimpleName());
 
	/**
	 * A public mutable static; the factory uses it to name roots and the copy checks the first
	 * part against it.
	 */
	public static String rootPrefix = "root_";

	/**
	 * getParts exposes this live list, and the factory appends to it directly.
	 */
	private final List<Entity> parts = new LinkedList<Entity>();
	private GainDimension2D dimension = null;
	
	public GainDimension2D getDimension() {
		return dimension;
	}
	
	/**
	 * Example: a template with root id 0 and two parts attached to 0, copied with newRootId 42,
	 * yields three clones whose root has id 42 and whose parts are attached to 42. The copy throws
	 * if any part's original parent differs from the template root's id.
	 */
	public List<Entity> copyWithRootReplacement(int newRootId) {
		List<Entity> clone = new ArrayList<Entity>(parts.size());
		int originalRoot=-1;
		for (int p = 0; p < parts.size(); p++) {
			Entity clonePart = (Entity)parts.get(p).clone();
			clone.add(p, clonePart);

			if (p == 0) {
				if (!EntityShared.getName(clonePart).startsWith(rootPrefix))
					logger.error("first part is root, and should start with root prefix");
				originalRoot=EntityShared.getId(clonePart);
				EntityShared.setId(clonePart, newRootId);
			} 
			else {
				int partRoot = reAttach(newRootId, clonePart);
				// The -1 test also rejects any part when the first clone's id was -1.
				if (partRoot==-1 || partRoot!=originalRoot)
					throw new RuntimeException("template error : the attachment of part does not match root ID");
			}
		}
		
		return clone;
	}

	/**
	 * Replaces every literal occurrence, e.g. source "sp_tree" with "tree" to "oak" becomes
	 * "sp_oak".
	 */
	public static void replaceImageSource(Entity clonedPart,String partToReplace, String newPart) {
		SpriteSource origSrc = EntityVisual.getSource(clonedPart);
		String newSrc = origSrc.getSource().replace(partToReplace, newPart);
		EntityVisual.setSource(clonedPart, new SpriteSource(newSrc));
	}

	/**
	 * Throws unless the start of the part's visual location is a LocationAttached. It stores the
	 * re-rooted attachment on the part and returns the previous parent id.
	 */
	public static int reAttach(int newRootId, Entity clonedPart) {
		@SuppressWarnings("rawtypes")
		Span<? extends ILocation> vl = EntityVisual.getVisualLocation(clonedPart);
		if (!(vl.getStart() instanceof LocationAttached))
			throw new RuntimeException("template error : location of non root part expected to be attached");
		LocationAttached la =  (LocationAttached) vl.getStart();
		int originalRoot = la.getParentEntityId();
		la = la.replaceRoot(newRootId);
		EntityVisual.setLocationAttached(clonedPart, la);
		return originalRoot;
	}

	public void setDimension(GainDimension2D dimension) {
		this.dimension = dimension;
	}

	public List<Entity> getParts() {
		return parts;
	}
}
