/*
 * Shield patterns a player may pick; only one value, full.
 */
package com.elnezo.gbd.shared.entities.aspects;

public enum GbdShieldPattern {
    full
}
