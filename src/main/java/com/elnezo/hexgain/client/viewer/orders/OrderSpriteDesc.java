/*
 * Immutable description of one order sprite: the texture name passed to GdxUtils, plus an optional
 * tint and size. makeOrderSprite keeps the default tint for a null color and the texture's own
 * size for a null size.
 */
package com.elnezo.hexgain.client.viewer.orders;

import com.elnezo.gain.infra.GainColor;
import com.elnezo.gain.infra.GainDimension2D;

public class OrderSpriteDesc {
    private final String spriteDesc;
    public String getSpriteDesc() {
        return spriteDesc;
    }

    public GainColor getColor() {
        return color;
    }

    public GainDimension2D getOrderSize() {
        return orderSize;
    }

    private final GainColor color;
    private final GainDimension2D orderSize;

    public OrderSpriteDesc(String spriteDesc, GainColor color, GainDimension2D orderSize) {
        this.spriteDesc = spriteDesc;
        this.color = color;
        this.orderSize = orderSize;
    }
}
