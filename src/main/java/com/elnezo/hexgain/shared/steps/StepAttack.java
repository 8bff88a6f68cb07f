/*
 * Attack step pairing a target with a weapon.
 */
package com.elnezo.hexgain.shared.steps;

public class StepAttack extends Step {
	private static final long serialVersionUID = 1L;

	private final TargetDesc target;
	private final WeaponDesc weapon;

	public StepAttack(TargetDesc target, WeaponDesc weapon) {
		this.target = target;
		this.weapon = weapon;
	}

	public TargetDesc getTarget() {
		return target;
	}

	public WeaponDesc getWeapon() {
		return weapon;
	}

	@Override
	public String toString() {
		return "StepAttack{" +
				"target=" + target +
				", weapon=" + weapon +
				'}';
	}

	/**
	 * This must stay paired with the toString override; without it, Step.toString and this method
	 * would call each other endlessly.
	 */
	@Override
	protected String myToString() {
		return toString();
	}
}
