/*
 * Immutable outcome of a melee between two pieces, built by ConflictLogic and read back through
 * getters.
 */
package com.elnezo.gbd.shared.logic;

import java.util.List;
import java.util.Map;

////////////////////////////////////////////////////////////////////////
//
//  ConflictResultMelee
//
//  information about a melee battle
//
////////////////////////////////////////////////////////////////////////
public class ConflictResultMelee implements IConflictResult
{
    final Map<Integer, ConflictOpponentInfo> involvedPieces;
    /**
     * Winner and loser are piece ids, or both -1 in a stun clash. attackerDelta is the strength
     * difference from the mover's side: positive means the mover won, negative that it lost, 0
     * only in a stun clash.
     */
    final int attackerDelta, winner, loser;
    final ConflictAttackerInfo attackerInfo;
    final boolean stunClash;
    /**
     * Signed from the attacker's side, so their sum equals attackerDelta except when a tie was
     * broken against the mover or a stun clash occurred; toString leaves them out.
     */
    final List<MeleeModifier> modifiers;

    public ConflictResultMelee( int attackerDelta, int winner, int loser,
            Map<Integer, ConflictOpponentInfo> involvedPieces,
            ConflictAttackerInfo attackerInfo,
            boolean stunClash,
            List<MeleeModifier> modifiers )
    {
        this.attackerDelta = attackerDelta;
        this.winner = winner;
        this.loser = loser;
        this.involvedPieces = involvedPieces;
        this.attackerInfo = attackerInfo;
        this.stunClash = stunClash;
        this.modifiers = modifiers;
    }

    public List<MeleeModifier> getModifiers()
    {
        return modifiers;
    }

    public boolean isStunClash()
    {
        return stunClash;
    }

    public Map<Integer, ConflictOpponentInfo> getInvolvedPieces()
    {
        return involvedPieces;
    }

    public int getWinner()
    {
        return winner;
    }

    public int getLoser()
    {
        return loser;
    }

    public int getAttackerDelta()
    {
        return attackerDelta;
    }

    @Override
    public String toString()
    {
        return "ConflictResultMelee{" +
                "attackerDelta=" + attackerDelta +
                ", winner=" + winner +
                ", loser=" + loser +
                ", attackerInfo=" + attackerInfo +
                ", involvedPieces=" + involvedPieces +
                ", stunClash=" + stunClash +
                '}';
    }

    public ConflictAttackerInfo getConflictAttackerInfo()
    {
        return attackerInfo;
    }
}
