/*
 * Immutable, serializable bundle of a player's shield look: pattern, three colours and symbol, as
 * assembled by GbdUserInfo.getPlayerInfo from one colour set. The constructor stores its arguments
 * without checks, so any of them may be null.
 */
package com.elnezo.gbd.shared.entities.aspects;

import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdColor;

import java.io.Serializable;

public class GbdPlayerInfo implements Serializable {

    public final GbdShieldPattern pattern;
    public final GbdColor color1, color2, color3;
    public final GbdShieldSymbol symbol;

    @Override
    public String toString() {
        return "GbdPlayerInfo{" +
                "pattern=" + pattern +
                ", color1=" + color1 +
                ", color2=" + color2 +
                ", color3=" + color3 +
                ", symbol=" + symbol +
                '}';
    }

    public GbdPlayerInfo(GbdShieldPattern pattern, GbdColor color1, GbdColor color2, GbdColor color3, GbdShieldSymbol symbol) {
        this.pattern = pattern;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.symbol = symbol;
    }
}
