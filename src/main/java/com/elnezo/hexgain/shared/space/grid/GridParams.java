/*
 * Extends board parameters with the world width (cellX) and height (cellY) of one cell, keeping
 * equals and hashCode consistent with both.
 */
package com.elnezo.hexgain.shared.space.grid;

import com.google.common.base.Objects;
import com.elnezo.hexgain.shared.space.BoardParams;

public class GridParams extends BoardParams implements Cloneable  {

	private static final long serialVersionUID = 1L;
	public double cellX;
	public double cellY;
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The exact class check means a subclass instance never equals a plain GridParams.
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		GridParams that = (GridParams) o;

		// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0.
		return Double.compare(that.cellX, cellX) == 0 && Double.compare(that.cellY, cellY) == 0;

	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), this.cellX, this.cellY);
	}
}
