/*
 * Resolves what happens when a piece moves into a cell that holds other pieces. checkConflict
 * keeps only goblins and treasures and, when they have more than one owner and include the mover,
 * calls getConflictResult. That builds a small who-sees-whom graph to mark surprise, gathers
 * per-piece info, applies the ruleset's blind-collision and tie-stun rules, and otherwise settles
 * the fight by summing signed modifiers. Every lookup goes through the GbdGameLogic given to the
 * constructor, which supplies state, ruleset, items and vision.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.entities.aspects.MatchRuleset;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.fov.ViewMap;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

////////////////////////////////////////////////////////////////////////
//
//  ConflictLogic
//
//  logic for performing conflict resolution
//
////////////////////////////////////////////////////////////////////////

public class ConflictLogic
{
    final static private Logger logger = LoggerFactory.getLogger( ConflictLogic.class.getSimpleName() );

    final private GbdGameLogic logic;

    public ConflictLogic( GbdGameLogic logic )
    {
        this.logic = logic;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    //  getConflictInfo
    //
    //  Build a ConflictOpponentInfo object for view/logic purposes
    //
    //  @parameter   pieceId - id of involved entity
    //  $parameter   surprised - is entity surprised ?
    //
    ////////////////////////////////////////////////////////////////////////
    private ConflictOpponentInfo getConflictInfo( int pieceId, boolean surprised )
    {
        // Treasures short-circuit with strength 0 and no flags; any other non-goblin type throws.
        Entity piece = logic.getTheState().getPiece( pieceId );
        if ( PieceGbdShared.getGbdEntityType( piece ) == PieceGbdShared.GbdEntityType.TREASURE )
        {
            return new ConflictOpponentInfo( pieceId, true, 0, false, false, false, false );
        }
        if ( !PieceGbdShared.isGoblin( piece ) )
        {
            throw new RuntimeException( "unexpected opponent type:" + piece );
        }
        // Strength is the goblin's visible size; helmet and club are looked up as held items of
        // those types.
        GoblinVisibleProperties gvp = PieceGbdShared.getGoblinVis( piece );
        int str = gvp.getSize();
        boolean isStunned = PieceGbdShared.getGoblinState( piece ).isStunned();
        ConflictOpponentInfo ret = new ConflictOpponentInfo(
                pieceId,
                false,
                str,
                logic.hasItemOfType( pieceId, PieceGbdShared.GbdEntityType.HELMET )
                , logic.hasItemOfType( pieceId, PieceGbdShared.GbdEntityType.CLUB ),
                surprised,
                isStunned
        );
        return ret;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    //  getConflictResult
    //
    //  Build a IConflictResult object
    //
    //  @parameter   cell - cell where conflict takes place
    //  $parameter   piecesInConflict - ids of involves entites
    //  $parameter   attackerInfo - which entity is pussing into the cell?
    //
    ////////////////////////////////////////////////////////////////////////
    private IConflictResult getConflictResult( LocationOnBoard cell, List<Integer> piecesInConflict,
            ConflictAttackerInfo attackerInfo ) {
        // the view graph is where surprise/blindCollision come from: a piece is surprised if it cannot see the other one
        ViewMap<Integer, Integer> miniViewGraph = buildMiniViewGraph( piecesInConflict, attackerInfo.getPieceId() );

        // Exactly two participants are supported; any other count throws.
        if ( piecesInConflict.size() != 2 )
            throw new RuntimeException( "unexpected # of opponents" );
        int firstId = piecesInConflict.get( 0 );
        int secondId = piecesInConflict.get( 1 );
        boolean firstSurprised = false;
        boolean secondSurprised = false;
        // A null graph means vision data was incomplete, so neither piece is surprised and no
        // blind collision can arise.
        if ( miniViewGraph != null )
        {
            // A piece is surprised when the graph has no edge from it to the other, meaning it
            // could not sense that piece.
            firstSurprised = !miniViewGraph.has( firstId, secondId );
            secondSurprised = !miniViewGraph.has( secondId, firstId );
        }
        else
        {
            logger.debug( "surprise calculation skipped, partial info (should only be on client side)" );
        }
        Map<Integer, ConflictOpponentInfo> involvedPieces = new HashMap<>();
        involvedPieces.put( firstId, getConflictInfo( firstId, firstSurprised ) );
        involvedPieces.put( secondId, getConflictInfo( secondId, secondSurprised ) );

        // Treasure checks run before any melee math; the treasure id goes first and the other
        // piece is the grabber.
        if ( involvedPieces.get( firstId ).isTreasure )
        {
            return new ConflictResultTreasureGrab( firstId, secondId );
        }

        if ( involvedPieces.get( secondId ).isTreasure )
        {
            return new ConflictResultTreasureGrab( secondId, firstId );
        }

        int attackerId = attackerInfo.getPieceId();
        // These modifiers are built with the attacker as the first side, so positive amounts
        // favour the attacker; they are what the result carries.
        List<MeleeModifier> modifiers = getModifiers( attackerId, attackerId == firstId ? secondId : firstId, involvedPieces );

        // Blind collision means neither piece sensed the other; a feign never turns into a
        // blind-collision stun.
        boolean blindCollision = firstSurprised && secondSurprised;
        if ( blindCollision && !attackerInfo.isFeign() )
        {
            MatchRuleset.BlindCollisionRule blindRule = logic.getMatchRuleset().getBlindCollisionRule();
            // Under BOTH_STUNNED every non-feign blind collision becomes a stun clash with delta 0
            // and winner and loser -1.
            if ( blindRule == MatchRuleset.BlindCollisionRule.BOTH_STUNNED )
            {
                logger.debug( "blind collision under BOTH_STUNNED: pieces {} and {} clash and stun", firstId, secondId );
                return new ConflictResultMelee( 0, -1, -1, involvedPieces, attackerInfo, true, modifiers );
            }
            if ( blindRule == MatchRuleset.BlindCollisionRule.BOTH_STUNNED_UNLESS_RAM )
            {
                // Under BOTH_STUNNED_UNLESS_RAM the mover avoids the stun only with a size lead of
                // at least 2: 5 against 3 falls through to normal resolution, 4 against 3 stuns
                // both. Other rule values also fall through.
                int moverId = attackerInfo.getPieceId();
                int targetId = (moverId == firstId) ? secondId : firstId;

                int moverStr = involvedPieces.get( moverId ).str;
                int targetStr = involvedPieces.get( targetId ).str;

                if ( moverStr - targetStr < 2 )
                {
                    logger.debug( "blind collision under BOTH_STUNNED_UNLESS_RAM without ram advantage: pieces {} and {} clash and stun", firstId, secondId );
                    return new ConflictResultMelee( 0, -1, -1, involvedPieces, attackerInfo, true, modifiers );
                }
            }
        }        // zero delta blind collision handled first otherwise won't get stun
        // The tie-stun rule needs the raw sum, because after getDelta breaks a tie the delta is
        // never zero.
        int rawDelta = getRawDelta( firstId, secondId, involvedPieces );

        if ( rawDelta == 0
                && logic.getMatchRuleset().getCollisionRule() == MatchRuleset.CollisionRule.STUN_ON_TIE
                && !attackerInfo.isFeign() )
        {
            logger.debug( "zero delta collision under stun rule: pieces {} and {} clash and stun", firstId, secondId );
            return new ConflictResultMelee( 0, -1, -1, involvedPieces, attackerInfo, true, modifiers );
        }



        // getDelta never returns 0, so one id wins and the other loses. Example: firstDelta -1
        // makes secondId the winner; if the attacker is first, attackerDelta is -1.
        int firstDelta = getDelta( attackerInfo, firstId, secondId, involvedPieces );
        int winner = firstDelta > 0 ? firstId : secondId;
        int loser = firstDelta < 0 ? firstId : secondId;
        int attackerDetla = attackerInfo.getPieceId() == firstId ? firstDelta : -firstDelta;

        return new ConflictResultMelee( attackerDetla, winner, loser, involvedPieces, attackerInfo, false,
                modifiers );
    }

    ////////////////////////////////////////////////////////////////////////
    //
    //  getDelta
    //
    //  Calculate strength difference. Attacker is used to break ties
    //
    //  @parameter   attackerInfo- information about which entity wants to enter
    //  $parameter   first, second - participating entitied
    //  $parameter   involvedPieces - information about participating entities
    //
    //  @return       first - second
    //
    ////////////////////////////////////////////////////////////////////////
    private int getDelta( ConflictAttackerInfo attackerInfo, int firstId, int secondId, Map<Integer, ConflictOpponentInfo> involvedPieces ) {
        // A raw tie goes against the mover: -1 if the mover is first, +1 otherwise, so the other
        // piece wins.
        int delta = getRawDelta( firstId, secondId, involvedPieces );
        if ( delta == 0 )
        {
            logger.debug( "tie, moving piece " + attackerInfo.getPieceId() + " loses " );
            delta = attackerInfo.getPieceId() == firstId ? -1 : 1;   // attacker always loses ties.
        }
        return delta;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    //  getRawDelta
    //
    //  Calculate straight strength difference. Attacker is not used to break ties
    //
    //  @parameter   first, second - participating entitied
    //  $parameter   involvedPieces - information about participating entities
    //
    //  @return       first - second
    //
    ////////////////////////////////////////////////////////////////////////
    private int getRawDelta( int firstId, int secondId, Map<Integer, ConflictOpponentInfo> involvedPieces ) {
        int delta = 0;
        // Positive when the first piece is ahead.
        for ( MeleeModifier modifier : getModifiers( firstId, secondId, involvedPieces ) )
            delta += modifier.getAmount();
        return delta;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    //  getModifiers
    //
    //  Get a list of information about strength difference components.
    //
    //  @parameter   first, second - participating entitied
    //  $parameter   involvedPieces - information about participating entities
    //
    ////////////////////////////////////////////////////////////////////////
    private List<MeleeModifier> getModifiers( int firstId, int secondId, Map<Integer, ConflictOpponentInfo> involvedPieces ) {

        // Amounts are signed from the first piece's side; HELMET entries carry 0. Example: first
        // size 5 with club, second size 3 with helmet and surprised gives SIZE +2, CLUB 0, HELMET
        // 0, SURPRISE +1, raw delta 3.
        ConflictOpponentInfo first = involvedPieces.get( firstId );
        ConflictOpponentInfo second = involvedPieces.get( secondId );


        List<MeleeModifier> ret = new ArrayList<MeleeModifier>();

        // Equal sizes add no SIZE entry, so the list may be empty and the raw delta 0.
        if ( first.str != second.str )
            ret.add( new MeleeModifier( MeleeModifier.Kind.SIZE, first.str - second.str ) );

        addClub( ret, first.hasClub, second.hasHelmet, 1 );
        addClub( ret, second.hasClub, first.hasHelmet, -1 );

        // Surprise and stun each cost one point: -1 when the first piece has it, +1 when the
        // second does.
        if ( first.isSurprised )
            ret.add( new MeleeModifier( MeleeModifier.Kind.SURPRISE, -1 ) );
        if ( second.isSurprised )
            ret.add( new MeleeModifier( MeleeModifier.Kind.SURPRISE, 1 ) );

        if ( first.isStunned )
            ret.add( new MeleeModifier( MeleeModifier.Kind.STUN, -1 ) );
        if ( second.isStunned )
            ret.add( new MeleeModifier( MeleeModifier.Kind.STUN, 1 ) );

        return ret;
    }

    /**
     * Adds nothing without a club; otherwise a CLUB entry worth the signed amount, or 0 plus a
     * HELMET entry when the opponent wears a helmet.
     */
    private static void addClub( List<MeleeModifier> ret, boolean hasClub, boolean opponentHasHelmet, int amount )
    {
        if ( !hasClub )
            return;

        ret.add( new MeleeModifier( MeleeModifier.Kind.CLUB, opponentHasHelmet ? 0 : amount ) );
        if ( opponentHasHelmet )
            ret.add( new MeleeModifier( MeleeModifier.Kind.HELMET, 0 ) );
    }

    ////////////////////////////////////////////////////////////////////////
    //
    //  buildMiniViewGraph
    //
    //  For all entities in the mix, see if entity can see attacker or vice versa.
    //  This is later used to determine surprise and blindCollision
    //
    //  Implementation note: only goblins are checked.
    //
    //  @parameter   piecesInvolved - all pieces involved in conflict
    //  $parameter   movingPieceId - moving piece
    //
    //  @return null if vision information is incomplete
    //
    ////////////////////////////////////////////////////////////////////////
    private ViewMap<Integer, Integer> buildMiniViewGraph( List<Integer> piecesInvolved, int movingPieceId )
    {
        // Edges run only between the mover and each goblin in the list, in each direction vision
        // allows; the mover itself is also in the list.
        ViewMap<Integer, Integer> miniVisGraph = new ViewMap<>();
        Entity movingPiece = logic.getTheState().getPiece( movingPieceId );

        // Without the mover's vision FOV no graph is built and null is returned.
        if ( !PieceShared.hasFov( movingPiece, SensorType.Vision ) )
        {
            logger.error( "moving piece expected to have a FOV even on client" );
            return null;
        }

        for ( int defenderID : piecesInvolved )
        {
            Entity dEntity = logic.getTheState().getPiece( defenderID );
            if ( !PieceGbdShared.isGoblin( dEntity ) )
            {
                continue;
            }
            // One goblin lacking a vision FOV voids the whole graph, so the caller skips surprise.
            if ( !PieceShared.hasFov( dEntity, SensorType.Vision ) )
            {
                logger.info( "cant produce view graph, unknown vision for defender:" + defenderID );
                miniVisGraph = null;
                break;

            }
            boolean canSee = logic.visionLogic.canSense( dEntity, movingPiece );
            if ( canSee )
            {
                miniVisGraph.add( defenderID, movingPieceId );
            }
            boolean movingCanSee = logic.visionLogic.canSense( movingPiece, dEntity );
            if ( movingCanSee )
            {
                miniVisGraph.add( movingPieceId, defenderID );
            }
        }
        return miniVisGraph;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    //  checkConflict
    //
    //  Check for possibility of conflict. May return null, meaning no conflict.
    //
    //  @parameter   cell - cell to consider
    //  $parameter   piecesInvolved - entities in cell
    //  $parameter   attackerInfo - who's moving into the cell
    //
    //  @return null if no conflict, conflict resolution otherwise
    //
    ////////////////////////////////////////////////////////////////////////
    public IConflictResult checkConflict( LocationOnBoard cell, Set<Integer> piecesInvolved, ConflictAttackerInfo attackerInfo )
    {
        // Only goblins and treasures take part; owners holds their player names, so pieces of one
        // owner count once.
        List<Integer> piecesInConflict = new LinkedList<>();
        Set<String> owners = new HashSet<>();
        // figure out who owns entities in cell
        for ( int eid : piecesInvolved )
        {
            Entity piece = logic.getTheState().getPiece( eid );
            boolean isGoblin = PieceGbdShared.getGbdEntityType( piece ) == PieceGbdShared.GbdEntityType.GOBLIN;
            boolean isTreasure = PieceGbdShared.getGbdEntityType( piece ) == PieceGbdShared.GbdEntityType.TREASURE;
            String player = PieceShared.getPlayerName( piece );
            if ( isGoblin || isTreasure )
            {
                piecesInConflict.add( eid );
                owners.add( player );
            }
        }

        // These checks only log; processing continues with the pieces collected.
        if ( piecesInvolved.size() > owners.size() )
            logger.error( "should not have multiple entities of same owner at same cell !" );

        if ( piecesInConflict.size() > owners.size() )
            logger.error( "should not have more pieces than owners at same cell." );

        // A conflict needs two or more owners and the mover among the participants; otherwise
        // null.
        if ( owners.size() > 1 )
        {
            // pieces of different owners share the cell
            if ( !piecesInConflict.contains( attackerInfo.getPieceId() ) )
                return null;

            return getConflictResult( cell, piecesInConflict, attackerInfo );
        }
        // With a single owner a feign has nothing to strike and is reported as a failed feign.
        if ( attackerInfo.isFeign() ) {
            return new ConflictResultFeignFailed();
        }
        return null;
    }
}
