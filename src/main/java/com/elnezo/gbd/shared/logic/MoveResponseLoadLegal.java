/*
 * Legal load response carrying the weapon id; the constructor takes the weapon id before the move
 * time and hazard.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

public class MoveResponseLoadLegal extends MoveResponseLegal {

    private final int weaponId;

    public int getWeaponId() {
        return weaponId;
    }

    public MoveResponseLoadLegal(int weaponId, int timeToMove, String hazard) {
        super(timeToMove, hazard);
        this.weaponId = weaponId;
    }
}
