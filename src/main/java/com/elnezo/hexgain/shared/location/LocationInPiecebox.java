/*
 * An immutable ILocation naming a slot by player and by index within that player's piecebox.
 * Equality and hash use both fields, so index 0 of two different players gives two distinct
 * locations.
 */
package com.elnezo.hexgain.shared.location;

import com.elnezo.gain.shared.entities.ILocation;
import com.google.common.base.Objects;

/** a slot in a player's piecebox, holding pieces not yet deployed */
public class LocationInPiecebox implements ILocation {
	private static final long serialVersionUID = 1L;

	private final String player;
	private final int index;

	public LocationInPiecebox(String player, int index) {
		super();
		this.player = player;
		this.index = index;
	}

	public String getPlayer() {
		return player;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LocationInPiecebox that = (LocationInPiecebox) o;
		// Objects.equal compares player, so a null player matches only another null player.
		return index == that.index && Objects.equal(player, that.player);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(player, index);
	}

	@Override
	public String toString() {
		return "LocationInPiecebox{" +
			"player='" + player + '\'' +
			", index=" + index +
			'}';
	}
}
