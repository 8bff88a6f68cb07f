/*
 * Defines a yes-or-no test on entities, with shared ready-made instances and filter classes that
 * check physicality, location, cell, owner, enmity or a plan, plus negation and any-or-all
 * composition over other filters. The location filters extend PhysicalOnly and call super.pass
 * first, so a non-physical entity is rejected before its location is read. No pass method changes
 * a filter's fields, so one instance can be reused across many entities.
 */
package com.elnezo.hexgain.shared.entities;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationInPiecebox;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.BasicLogic;

import java.util.List;
import java.util.Set;

/**
 * An object that can filter entities by certain initial-time specific criteria
 */
public interface EntityFilter {

    /**
     * onBoard passes physical entities whose location class is exactly LocationOnBoard;
     * pieceBoxOnly is an AllPieceboxPieces instance.
     */
    public static EntityFilter physicalOnly = new EntityFilter.PhysicalOnly();
    public static EntityFilter pieceBoxOnly = new AllPieceboxPieces();
    public static EntityFilter onBoard = new EntityFilter.ByLocationType(LocationOnBoard.class);
    public static EntityFilter withPlan = new EntityFilter.WithPlan();
    
    /**
     * @param entity
     * @return True if the entity passes the filter, false otherwise
     */
    boolean pass(Entity entity);
    
    /**
     * Inverts another filter, so its result also takes in the non-physical entities that a
     * physical-only filter rejects; for example, negating onBoard passes piecebox pieces and
     * non-physical entities alike.
     */
    public static class NegatingFilter implements EntityFilter {
        private final EntityFilter positive;
        
        public NegatingFilter(EntityFilter positive) {
            super();
            this.positive = positive;
        }

        @Override
        public boolean pass(Entity entity) {
            return !positive.pass(entity);
        }
    }
    
    /**
     * Passes entities whose ID from EntityShared.getId is in the set; the set is kept by
     * reference, so later changes to it change what passes.
     */
    public static class SpecificIds implements EntityFilter {
        private final Set<Integer> passingIds;

        public SpecificIds(Set<Integer> passingIds) {
            this.passingIds = passingIds;
        }

        @Override
        public boolean pass(Entity entity) {
            return passingIds.contains(EntityShared.getId(entity));
        }
    }
    
    /**
     * Checks the components in list order and stops at the first one that passes; an empty list
     * passes no entity.
     */
    public static class CompositeOrFilter implements EntityFilter {
        private final List<EntityFilter> componentFilters;

        public CompositeOrFilter(List<EntityFilter> componentFilters) {
            this.componentFilters = componentFilters;
        }

        @Override
        public boolean pass(Entity entity) {
            for (EntityFilter component : componentFilters) {
                if (component.pass(entity)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Stops at the first component that fails; an empty list passes every entity.
     */
    public static class CompositeAndFilter implements EntityFilter {
        private final List<EntityFilter> componentFilters;

        public CompositeAndFilter(List<EntityFilter> componentFilters) {
            this.componentFilters = componentFilters;
        }

        @Override
        public boolean pass(Entity entity) {
            for (EntityFilter component : componentFilters) {
                if (!component.pass(entity)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Base of the location filters: calling this first ensures PiecePhysical.getLocation is read
     * only for physical entities.
     */
    public static  class PhysicalOnly implements EntityFilter{

        @Override
        public boolean pass(Entity entity) {
            return PieceShared.isPhysical(entity);
        }
    }

    public static  class ByLocationType extends PhysicalOnly {
        private Class<? extends ILocation> locationType;
        public ByLocationType(Class<? extends ILocation> locationType) {
            super();
            this.locationType = locationType;
        }

        @Override
        public boolean pass(Entity entity) {
            if (!super.pass(entity)) {
                return false;
            }
            ILocation loc = PiecePhysical.getLocation(entity);
            // Compares exact classes, so a location whose class is a subclass of locationType does
            // not pass.
            return loc.getClass().equals(locationType);
        }
    }
     
    public static  class ByLocation extends PhysicalOnly {
        private ILocation reqLoc;
        public ByLocation(ILocation reqLoc) {
            super();
            this.reqLoc = reqLoc;
        }

        @Override
        public boolean pass(Entity entity) {
            if (!super.pass(entity)) {
                return false;
            }
            ILocation loc = PiecePhysical.getLocation(entity);
            // Relies on the location's equals, so what matches depends on how that ILocation type
            // defines equality.
            return loc.equals(reqLoc);
        }
    }
     
    public static  class ByCell extends PhysicalOnly{
        private int cell;
        public ByCell(int hex) {
            cell = hex;
        }

        @Override
        public boolean pass(Entity entity) {
            if (!super.pass(entity)) {
                return false;
            }
            ILocation loc = PiecePhysical.getLocation(entity);
            // Only board locations carry a cell, so a physical entity in a piecebox never passes,
            // whatever the cell number.
            return (loc instanceof LocationOnBoard && ((LocationOnBoard)loc).getCell() == cell);
        }
    }

    public static  class NonNaturePiecesOnly implements EntityFilter {
        public NonNaturePiecesOnly() {
            super();
        }

        @Override
        public boolean pass(Entity entity) {
            return PieceShared.isNonNaturePiece(entity);
        }
    }
     
    /**
     * Adds an owner check to the non-nature check; player must be non-null because equals is
     * called on it.
     */
    public static  class PlayersPieces extends NonNaturePiecesOnly{
        protected final String player;

        public PlayersPieces(String player) {
            this.player = player;
        }

        @Override
        public boolean pass(Entity entity) {
            return super.pass(entity) && player.equals(PieceShared.getPlayerName(entity));
        }
    }
    
    public static class PlayersPieceboxPieces extends EntityFilter.PlayersPieces{
        public PlayersPieceboxPieces(String player) {
            super(player);
        }

        @Override
        public boolean pass(Entity entity) {
            boolean isPlayers = super.pass(entity);
            // Passes only the player's own pieces that sit in a piecebox; the assert states that
            // such a piecebox belongs to that same player.
            if (isPlayers && PiecePhysical.getLocation(entity) instanceof LocationInPiecebox) {
                LocationInPiecebox lpb = (LocationInPiecebox)PiecePhysical.getLocation(entity);
                assert(lpb.getPlayer().equals(player));
                return true;
            }
            
            return false;
        }
    }

    public static  class EnemyPieces extends NonNaturePiecesOnly{
        private final String player; 

        public EnemyPieces(String player) {
            this.player = player;
        }

        @Override
        public boolean pass(Entity entity) {
            // The non-nature check runs first and short-circuits, so nature pieces are never
            // passed as enemies.
            return super.pass(entity) && (BasicLogic.isEnemy(entity, player));
        }
    }
        
    /**
     * Unlike the location filters, this does not require the entity to be physical.
     */
    public static  class WithPlan implements EntityFilter{
        @Override
        public boolean pass(Entity entity) {
            return PieceShared.hasPlan(entity);
        }
    }
    
    /**
     * Applies the same piecebox test as PlayersPieceboxPieces but for any owner, and requires only
     * a physical entity, not a non-nature piece.
     */
    public static  class AllPieceboxPieces extends PhysicalOnly{
        public AllPieceboxPieces() {
            super();
        }

        @Override
        public boolean pass(Entity entity) {
            if (super.pass(entity)) {
                boolean inPb = PiecePhysical.getLocation(entity) instanceof LocationInPiecebox;
                return inPb;
            }

            return false;
        }
    }
}
