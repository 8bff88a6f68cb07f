/*
 * Applies a chosen entity type to an item entity, giving lanterns light source level 3, and keeps
 * a list of every type that has a price.
 */
package com.elnezo.gbd.shared.entities;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;

import java.util.LinkedList;
import java.util.List;

public class ItemBuilder {

    PieceGbdShared.GbdEntityType type;


    public void withType(PieceGbdShared.GbdEntityType type) {
        this.type = type;
    }

    public void updateItemProperties(Entity item) {
        PieceGbdShared.setGbdEntityType(item, type);
        if (type == PieceGbdShared.GbdEntityType.LANTERN) {
            PiecePhysical.setLightSourceLevel(item, 3);
        }
    }

    /**
     * Copied from the price map's keys when the class loads, so types added to that map later do
     * not appear here.
     */
    public static List<PieceGbdShared.GbdEntityType> validItems = new LinkedList<>(GbdGameLogic.itemPrices.keySet());
}
