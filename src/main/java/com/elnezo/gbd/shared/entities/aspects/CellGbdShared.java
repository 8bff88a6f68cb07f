/*
 * Stores a NORMAL or OUTOFBOUNDS cell type on cell entities under one key, which staticInit
 * registers in the inherited set of properties always passed along. Reading a cell without that
 * key logs an error and treats the cell as OUTOFBOUNDS.
 */
package com.elnezo.gbd.shared.entities.aspects;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CellGbdShared extends CellShared {
    public enum GbdCellType {
        NORMAL,
        OUTOFBOUNDS
    }

    private static final Logger logger = LoggerFactory.getLogger(CellGbdShared.class.getSimpleName());
    private static final EntityKey<GbdCellType> PROP_GBD_CELLTYPE = EntityKey.of("GBD_CELL", GbdCellType.class);


    /**
     * Must run before the cell type key can travel with the inherited common properties; it also
     * logs the current common property set.
     */
    public static void staticInit() {
        commonFinalPropertiesPassedAlways.add(PROP_GBD_CELLTYPE);
        logger.info("commonProperties:" + EntityShared.commonProperties);
    }

    public static GbdCellType getGbdCellType(Entity cell) {
        if (!cell.containsKey(PROP_GBD_CELLTYPE)) {
            logger.error("all cells should have PROP_GBD_CELLTYPE");
            return GbdCellType.OUTOFBOUNDS;
        }
        return cell.get(PROP_GBD_CELLTYPE);
    }

    public static void setGbdCellType(Entity hex, GbdCellType type) {
        hex.put(PROP_GBD_CELLTYPE, type);

    }
}
