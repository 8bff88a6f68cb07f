/*
 * Symbols a player can show on the shield, six in all.
 */
package com.elnezo.gbd.shared.entities.aspects;

public enum GbdShieldSymbol {
    axe,
    eye,
    fort,
    hand,
    redhammer,
    bluestar
}
