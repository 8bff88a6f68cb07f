/*
 * Immutable snapshot of one conflict participant; ConflictLogic builds it and reads the
 * package-private fields directly when computing modifiers, and ConflictResultMelee carries a map
 * of these keyed by piece id.
 */
package com.elnezo.gbd.shared.logic;

////////////////////////////////////////////////////////////////////////
//
//  ConflictOpponentInfo
//
//  Information about entity participating in a conflict
//
////////////////////////////////////////////////////////////////////////
public class ConflictOpponentInfo {
    final int pieceId;
    final boolean isStunned;
    final boolean isSurprised;
    final boolean isTreasure;
    final int str;
    final boolean hasHelmet;
    final boolean hasClub;

    /**
     * Argument order differs from field order: isTreasure, str, hasHelmet, hasClub, isSurprised,
     * isStunned. Treasure entries use str 0 and every flag false.
     */
    public ConflictOpponentInfo( int pieceId, boolean isTreasure, int str, boolean hasHelmet,
            boolean hasClub, boolean isSurprised, boolean isStunned )
    {
        this.pieceId = pieceId;
        this.isTreasure = isTreasure;
        this.str = str;
        this.hasHelmet = hasHelmet;
        this.hasClub = hasClub;
        this.isSurprised = isSurprised;
        this.isStunned = isStunned;
    }

    @Override
    public String toString()
    {
        return "ConflictOpponentInfo{" +
                "pieceId=" + pieceId +
                ", isSurprised=" + isSurprised +
                ", isTreasure=" + isTreasure +
                ", str=" + str +
                ", hasHelmet=" + hasHelmet +
                ", hasClub=" + hasClub +
                ", isStunned=" + isStunned +
                '}';
    }

    public boolean isSurprised()
    {
        return isSurprised;
    }

    public int getPieceId()
    {
        return pieceId;
    }
}
