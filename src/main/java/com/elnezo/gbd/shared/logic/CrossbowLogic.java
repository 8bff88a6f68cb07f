/*
 * Checks crossbow actions for a goblin and returns either a MoveResponseIllegal with a reason or a
 * legal load or shoot response. getCrossbowShootResponse first runs the loaded-weapon
 * prerequisite, then checks that the shooter is on the board, sees the target cell, is in range
 * and, unless allowed otherwise, that an enemy goblin stands there.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseIllegal;

import java.util.Set;

public class CrossbowLogic {

    /**
     * Legal only when the goblin holds a crossbow that is not yet ready; the response carries the
     * crossbow id.
     */
    public static IMoveResponse getLoadCrossbowResponse( GbdGameLogic logic, int pid )
    {
        Entity crossbow = logic.getWeapon( pid, PieceGbdShared.GbdEntityType.CROSSBOW );
        if ( crossbow == null )
            return new MoveResponseIllegal(
                    String.format( "internal error:cant load w/o weapon type %s", PieceGbdShared.GbdEntityType.CROSSBOW ) );
        // TODO : check that goblin has enough energy / is consious
        // TODO : predefine visible properties / combine visible properties
        if ( PieceGbdShared.isReady( crossbow ) )
            return new MoveResponseIllegal( "internal error:weapon already loaded" );
        return new MoveResponseLoadLegal( EntityShared.getId( crossbow ), 10, "" );
    }

    public static IMoveResponse getCrossbowShootPrereqResponse( GbdGameLogic logic, int pid )
    {
        Entity crossbow = logic.getWeapon( pid, PieceGbdShared.GbdEntityType.CROSSBOW );
        if ( crossbow == null )
            return new MoveResponseIllegal(
                    String.format( "internal error:cant shoot w/o weapon type %s", PieceGbdShared.GbdEntityType.CROSSBOW ) );
        // TODO : check that goblin has enough energy / is consious
        // TODO : predefine visible properties / combine visible properties
        if ( !PieceGbdShared.isReady( crossbow ) )
            return new MoveResponseIllegal( "internal error:cant shoot - not loaded" );

        // The -1 values stand in the shooter cell, target cell and target id slots; the caller
        // only takes the crossbow id from this response.
        return new MoveResponseCrossbowLegal( 10, -1, -1, -1,
                EntityShared.getId( crossbow ) );
    }

    public static IMoveResponse getCrossbowShootResponse( GbdGameLogic logic, int pid, int cellTarget,
            boolean allowShootWithoutEnemies )
    {
        IMoveResponse mr = CrossbowLogic.getCrossbowShootPrereqResponse( logic, pid );
        // An illegal prerequisite response is returned unchanged.
        if ( !(mr instanceof MoveResponseCrossbowLegal) )
            return mr;
        int crossbowId = ((MoveResponseCrossbowLegal) mr).getCrossbowId();
        Entity goblin = logic.getTheState().getPiece( pid );
        ILocation gobLoc = PieceShared.getLocation( goblin );

        if ( !(gobLoc instanceof LocationOnBoard) )
            return new MoveResponseIllegal( "internal error:cant shoot - not on board" );

        LocationOnBoard from = (LocationOnBoard) gobLoc;
        LocationOnBoard to = new LocationOnBoard( cellTarget );

        Fov visionFov = PieceShared.getFov( goblin, SensorType.Vision );
        // The target cell must be a key of the goblin's vision FOV.
        if ( !visionFov.containsKey( cellTarget ) )
        {
            return new MoveResponseIllegal( "cant shoot - not in goblin vision FOV" );
        }

        double rng = logic.getTheState().getCellSpace().createDistanceProvider().getDistance( from.getCell(),
                to.getCell() );
        // Distances above 400.0 are rejected; exactly 400.0 is allowed.
        if ( rng > 400.0 )
            return new MoveResponseIllegal(
                    String.format( "cant shoot - range %.1f outside max range %.1f", rng, 400.0 ) );

        String owner = PieceShared.getPlayerName( goblin );
        // Enemy goblins count only for the no-targets check; the hit target below is picked with
        // the GoblinOnly filter instead.
        Set<Integer> enemies = logic.getLocationTracker().getEntitiesByLocation( to,
                GbdEntityFilters.getEnemyGoblins( owner ) );

        if ( !allowShootWithoutEnemies && enemies.isEmpty() )
            return new MoveResponseIllegal( "cant shoot - no targets" );

        Set<Integer> targets = logic.getLocationTracker().getEntitiesByLocation( to, GbdEntityFilters.GoblinOnly );
        if ( targets.size() > 1 )
            throw new RuntimeException( "unexpected : too many goblins at target:" + targets );

        // With allowShootWithoutEnemies an empty target cell stays legal and targetId is null.
        Integer targetId = targets.isEmpty() ? null : targets.iterator().next( );

        return new MoveResponseCrossbowLegal( 10,
                ((LocationOnBoard) gobLoc).getCell( ), to.getCell( ), targetId, crossbowId );
    }
}
