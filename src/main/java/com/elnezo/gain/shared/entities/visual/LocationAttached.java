/*
 * Immutable location that places an entity relative to a parent entity given by id. It has two
 * modes: a relative point plus a relative size, or a named attachment at (0,0) with the parent
 * sized to this entity. The one-argument constructor falls into the named mode with a null name.
 * LocationDetach is a shared sentinel whose parent id is Integer.MIN_VALUE, and isDetach
 * recognises it by identity. replaceRoot rebuilds the location under a new parent id and keeps its
 * mode.
 */
package com.elnezo.gain.shared.entities.visual;

import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.shared.entities.ILocation;

public class LocationAttached implements ILocation {
	// attachment makes the location that is explicitly disconnected from the hierarchical tree
	// by setting a parent to be a sentinel unattached parent entity

	private final static int parentIdDetach = Integer.MIN_VALUE;

	public final static boolean isDetach(LocationAttached locationAttached)
	{
		// Reference comparison, so only the shared LocationDetach instance counts; a separately
		// built location with the same fields equals it under equals but is not treated as
		// detached here.
		return (locationAttached == LocationDetach);
	}

	public LocationAttached(int parentEntityId, GainPoint relativeAttachment, GainDimension2D relativeSize) {
		super();
		this.parentEntityId = parentEntityId;
		this.relativeAttachment = relativeAttachment;
		this.relativeSize = relativeSize;
		this.setParentSizeToThis = false;
		this.namedAttachment = null;
	}
	public LocationAttached(int parentEntityId) {
		// Delegates with a null name, which gives parent-size mode with a (0,0) attachment and no
		// relative size.
		this(parentEntityId,null);
	}

	public LocationAttached(int parentEntityId, String namedAttachment) {
		super();
		this.parentEntityId = parentEntityId;
		this.relativeAttachment = new GainPoint(0,0);
		this.setParentSizeToThis = true;
		this.relativeSize = null;
		this.namedAttachment = namedAttachment;
	} 

	
	
	
	public final static LocationAttached LocationDetach = new LocationAttached(parentIdDetach);
	private final int parentEntityId;
	private final String namedAttachment;
	private final GainPoint relativeAttachment;
	private final GainDimension2D relativeSize;
	private final boolean setParentSizeToThis;


	public int getParentEntityId() {
		return parentEntityId;
	}
	public GainPoint getRelativeAttachment() {
		return relativeAttachment;
	}
	public GainDimension2D getRelativeSize() {
		return relativeSize;
	}
	public String getNamedAttachment() {
		return namedAttachment;
	}
	public boolean isSetParentSizeToThis() {
		return setParentSizeToThis;
	}
	
	public LocationAttached replaceRoot(int newRootId) {
		if (namedAttachment != null)
		{
			throw new RuntimeException("ctr. below not built for named attachment, refactor");
		}
		// Parent-size mode is rebuilt through the one-argument constructor, so the (0,0)
		// attachment and null size come back unchanged.
		if (setParentSizeToThis)
		{
			return new LocationAttached(newRootId);
		}
		return new LocationAttached(newRootId,this.getRelativeAttachment(),this.getRelativeSize());
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LocationAttached that = (LocationAttached) o;
		return parentEntityId == that.parentEntityId &&
		setParentSizeToThis == that.setParentSizeToThis &&
		com.google.common.base.Objects.equal(namedAttachment, that.namedAttachment) &&
		com.google.common.base.Objects.equal(relativeAttachment, that.relativeAttachment) &&
		com.google.common.base.Objects.equal(relativeSize, that.relativeSize);
	}

	@Override
	public int hashCode() {
		return com.google.common.base.Objects.hashCode(parentEntityId, namedAttachment, relativeAttachment, relativeSize, setParentSizeToThis);
	}

	@Override
	public String toString() {
		return "LocationAttached{" +
		"parentEntityId=" + parentEntityId +
		", namedAttachment='" + namedAttachment + '\'' +
		", relativeAttachment=" + relativeAttachment +
		", relativeSize=" + relativeSize +
		", setParentSizeToThis=" + setParentSizeToThis +
		'}';
	}
}
