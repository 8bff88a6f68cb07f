/*
 * An immutable ILocation that lies between two other locations, a and b, at a float fraction named
 * midpoint. Equality needs the same midpoint and equal a and b, in the same order. So (a, b, 0.25)
 * and (b, a, 0.25) are different locations.
 */
package com.elnezo.hexgain.shared.location;

import com.elnezo.gain.shared.entities.ILocation;
import com.google.common.base.Objects;

/** a location part-way between a (midpoint 0) and b (midpoint 1) */
public class LocationComposite implements ILocation {
	private static final long serialVersionUID = 1L;

	private final ILocation a;
	private final ILocation b;
	private final float midpoint;

	public LocationComposite(ILocation a, ILocation b, float midpoint) {
		super();
		this.a = a;
		this.b = b;
		this.midpoint = midpoint;
	}

	public ILocation getA() {
		return a;
	}

	public ILocation getB() {
		return b;
	}

	public float getMidpoint() {
		return midpoint;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LocationComposite that = (LocationComposite) o;
		// Float.compare is used rather than ==, so a NaN midpoint equals another NaN and 0.0
		// differs from -0.0, which matches the hash of the boxed midpoint.
		return Float.compare(midpoint, that.midpoint) == 0 &&
			Objects.equal(a, that.a) &&
			Objects.equal(b, that.b);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(a, b, midpoint);
	}

	@Override
	public String toString() {
		return "LocationComposite{" +
			"a=" + a +
			", b=" + b +
			", midpoint=" + midpoint +
			'}';
	}
}
