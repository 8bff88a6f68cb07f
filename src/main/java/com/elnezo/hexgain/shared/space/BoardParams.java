/*
 * Serializable value object describing a board: its size in cells, map name, a sub-rectangle
 * string and a tile list. equals and hashCode use the same five fields, so params with equal
 * fields compare equal and hash alike, and equals also requires the same runtime subclass.
 */
package com.elnezo.hexgain.shared.space;

import com.google.common.base.Objects;
import com.elnezo.hexgain.shared.GainTile;

import java.io.Serializable;
import java.util.List;

public abstract class BoardParams implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Public and mutable; changing a field after the object is used as a hash key changes its
	 * hash.
	 */
	public int widthInCells;
	public int heightInCells;
	public String mapName;
	public String mapSubrect;
	public List<GainTile> tiles;
	@Override
	public String toString() {
		return "BoardParams{" +
				"widthInCells=" + widthInCells +
				", heightInCells=" + heightInCells +
				", mapName='" + mapName + '\'' +
				", mapSubrect='" + mapSubrect + '\'' +
				", tiles=" + tiles +
				'}';
	}
	@Override
	public int hashCode() {
		return  Objects.hashCode(widthInCells, heightInCells, mapName, mapSubrect, tiles);
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		BoardParams that = (BoardParams) o;
		boolean ret= widthInCells == that.widthInCells &&
				heightInCells == that.heightInCells &&
				Objects.equal(mapName, that.mapName) &&
				Objects.equal(mapSubrect,that.mapSubrect) &&
				Objects.equal(tiles,that.tiles);
		return  ret;
	}

}
