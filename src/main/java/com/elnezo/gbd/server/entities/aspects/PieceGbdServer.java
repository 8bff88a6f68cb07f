/*
 * Keeps a smell entity ID on an entity as a server-side Integer property, written by setSmellEntId
 * and read back by getSmellEntId.
 */
package com.elnezo.gbd.server.entities.aspects;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;

public class PieceGbdServer {

    private static final EntityKey<Integer> PROP_SMELL_ENT_ID = EntityKey.of("GBD_SMELL_ENT_ID", Integer.class);

    public static void setSmellEntId(Entity entity, int smellEntId) {
        entity.put(PROP_SMELL_ENT_ID, smellEntId);
    }

    public static Integer getSmellEntId(Entity entity) {
        return entity.get(PROP_SMELL_ENT_ID);
    }
}
