/*
 * Serializable weapon reference by id, whose toString text, such as WeaponDesc{weaponId=3},
 * appears inside StepAttack's text.
 */
package com.elnezo.hexgain.shared.steps;

import java.io.Serializable;

public class WeaponDesc implements Serializable {

	private final int weaponId;

	public int getWeaponId() {
		return weaponId;
	}

	public WeaponDesc(int weaponId) {
		this.weaponId = weaponId;
	}

	@Override
	public String toString() {
		return "WeaponDesc{" +
				"weaponId=" + weaponId +
				'}';
	}
}
