/*
 * Holds the modifiers for one move: whether it is expected to end in melee, whether it is a feint,
 * and an integer melee delta for the attacker. The expected-melee flag and the delta are final.
 * The feint flag can change only through setFeign, which turns it on and never off. Equality
 * compares all three fields.
 */
package com.elnezo.gbd.shared.steps;

import com.google.common.base.Objects;
import com.elnezo.hexgain.shared.steps.IMoveMod;

public class GbdMoveMod implements IMoveMod {
    private boolean isFeign;
    private final boolean isExpectedMelee;
    private final int attackerMeleeDelta;

    public int getAttackerMeleeDelta() {
        return attackerMeleeDelta;
    }

    /**
     * The arguments come in the order expected-melee then feign, which differs from the order the
     * fields are declared in.
     */
    public GbdMoveMod(boolean isExpectedMelee, boolean isFeign, int attackerMeleeDelta) {
        this.isFeign = isFeign;
        this.isExpectedMelee = isExpectedMelee;
        this.attackerMeleeDelta = attackerMeleeDelta;
    }

    public boolean isFeign() {
        return isFeign;
    }

    public boolean isExpectedMelee() {
        return isExpectedMelee;
    }

    @Override
    public String toString() {
        return "GbdMoveMod{" +
                "isFeign=" + isFeign +
                ", isExpectedMelee=" + isExpectedMelee +
                ", attackerMeleeDelta=" + attackerMeleeDelta +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GbdMoveMod that = (GbdMoveMod) o;
        return isFeign == that.isFeign && isExpectedMelee == that.isExpectedMelee && attackerMeleeDelta == that.attackerMeleeDelta;
    }

    @Override
    public int hashCode() {
        // Only the two flags are hashed, so mods that differ only in attackerMeleeDelta share a
        // hash code but still compare unequal in equals.
        return Objects.hashCode(isFeign, isExpectedMelee);
    }

    public void setFeign() {
        this.isFeign = true;
    }
}
