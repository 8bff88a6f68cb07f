/*
 * Builds zone entities on the board and computes starting-area cell lists. createZone is the
 * shared step: it takes a fresh id, stores the cell set as the zone and registers the entity in
 * the game state. createReinforcementZone uses it for a player's pair of corner cells, while
 * createCircleZone only returns cell indices and creates no entity.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.IdProvider;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.shared.entities.aspects.CellGbdShared;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.entities.aspects.Zone;
import com.elnezo.hexgain.shared.space.CellSpace;
import com.elnezo.hexgain.shared.space.grid.GridParams;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BoardUtils {

    /**
     * Each call consumes one id from idProvider, even if the zone set is empty.
     */
    public static Entity createZone( GainHTGGameView theState, IdProvider idProvider, Set<Integer> dz )
    {
        int newZoneId = idProvider.nextId();
        Entity eZone = new Entity();
        EntityShared.setId( eZone, newZoneId );
        Zone.setZone( eZone, dz );
        theState.addSharedEntity( eZone );
        return eZone;
    }
    
    /**
     * Returns the new zone's id. With top the zone holds both ends of the last row (heightInCells
     * - 1), otherwise both ends of row 0; on a one-cell-wide grid the two positions coincide and
     * the set keeps one entry.
     */
    public static int createReinforcementZone( String player, GainHTGGameView theState, GridParams gridParams, IdProvider idProvider,
            boolean top )
    {
        CellSpace cs = theState.getCellSpace();
        Set<Integer> rz = new HashSet<>();
        if ( top )
        {
            rz.add( cs.getCellByPosition( gridParams.widthInCells - 1, gridParams.heightInCells - 1 ) );
            rz.add( cs.getCellByPosition( 0, gridParams.heightInCells - 1 ) );
        }
        else
        {
            rz.add( cs.getCellByPosition( gridParams.widthInCells - 1, 0 ) );
            rz.add( cs.getCellByPosition( 0, 0 ) );
        }
        Entity rzEnt = BoardUtils.createZone( theState, idProvider, rz );
        EntityShared.setClientSide( rzEnt );
        ViewVar.setTagAndMapping( theState.getVariableViewEntity(), rzEnt, "REINFORCEMENT_ZONE" );
        PieceShared.setPlayerName( rzEnt, player );
        return EntityShared.getId( rzEnt );
        
    }

    /**
     * Returns cell indices from the two edge rows (heightInCells - 1 and - 2 with top, else 0 and
     * 1), limited to a centred band about half the board wide, column by column.
     */
    public static List<Integer> createCircleZone( GainDimension gd, CellSpace cs, Entity[] cells, boolean top )
    {
        List<Integer> cz = new LinkedList<>();
        boolean hOdd = gd.getWidth() % 2 == 1;
        int zoneWidth = gd.getWidth() / 2;
        // For odd widths the band is bumped to odd so the margins match: width 9 gives 4, raised
        // to 5, margin 2, columns 2..6; width 8 gives band 4, margin 2, columns 2..5.
        if ( ( zoneWidth % 2 == 0 ) && hOdd )
            zoneWidth++;
        assert ( gd.getWidth() - zoneWidth ) % 2 == 0;
        int xMargin = (gd.getWidth() - zoneWidth) / 2;
        for ( int x = xMargin; x < xMargin + zoneWidth ; x++ )
        {
            for ( int y = 0; y < 2; y++ )
            {
                int cy = top?(gd.getHeight() - 1 - y):y;
                int cellIndex = cs.getCellByPosition( x , cy);
                Entity cell = cells[cellIndex];
                // Cells with block height exactly 100 are dropped; other cells are kept unless
                // typed OUTOFBOUNDS.
                if ( CellShared.getBlockHeight( cell ) == 100 )
                    continue;
                if ( !(CellGbdShared.getGbdCellType( cell ) == CellGbdShared.GbdCellType.OUTOFBOUNDS ))
                        cz.add( cellIndex );
            }
        }
        return cz;
    }
    
}
