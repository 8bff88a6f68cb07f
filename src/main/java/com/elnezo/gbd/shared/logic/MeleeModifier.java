/*
 * An immutable, serializable value that pairs a kind of melee factor with an integer amount. Two
 * modifiers are equal when both their kind and their amount match, and hashCode uses the same two
 * fields, so modifiers can serve as keys in hash sets and maps.
 */
package com.elnezo.gbd.shared.logic;

import java.io.Serializable;

////////////////////////////////////////////////////////////////////////
//
//  MeleeModifier
//
//  one component of the strength difference in a melee
//
////////////////////////////////////////////////////////////////////////
public class MeleeModifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Kind
    {
        SIZE, SURPRISE, STUN, CLUB, HELMET
    }

    private final Kind kind;
    private final int amount;

    public MeleeModifier( Kind kind, int amount )
    {
        this.kind = kind;
        this.amount = amount;
    }

    public Kind getKind()
    {
        return kind;
    }

    public int getAmount()
    {
        return amount;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;
        MeleeModifier that = (MeleeModifier) o;
        return kind == that.kind && amount == that.amount;
    }

    @Override
    public int hashCode()
    {
        // A null kind hashes as 0, so (null, 2) hashes to 2, while (SIZE, 0) hashes to 31 times
        // SIZE's enum hash.
        return 31 * ( kind == null ? 0 : kind.hashCode() ) + amount;
    }

    @Override
    public String toString()
    {
        return "MeleeModifier{" +
                "kind=" + kind +
                ", amount=" + amount +
                '}';
    }
}
