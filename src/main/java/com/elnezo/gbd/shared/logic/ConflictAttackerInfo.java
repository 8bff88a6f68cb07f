/*
 * Immutable holder for the piece moving into a contested cell, whether the move is a feign, and
 * where it came from; ConflictLogic reads the id and feign flag when resolving a conflict.
 */
package com.elnezo.gbd.shared.logic;

import com.google.common.base.Objects;
import com.elnezo.gain.shared.entities.ILocation;

////////////////////////////////////////////////////////////////////////
//
//  ConflictAttackerInfo
//
//  Wrapper class for attacker info
//
////////////////////////////////////////////////////////////////////////

public class ConflictAttackerInfo
{
    private final int pieceId;
    private final boolean isFeign;
    private final ILocation sourceLoc; // TODO : use a previous state of entity instead?

    public boolean isFeign()
    {
        return isFeign;
    }

    public ILocation getSourceLoc()
    {
        return sourceLoc;
    }

    public int getPieceId()
    {
        return pieceId;
    }

    public ConflictAttackerInfo( int pieceId, boolean isFeign, ILocation sourceLoc )
    {
        super( );
        this.pieceId = pieceId;
        this.isFeign = isFeign;
        this.sourceLoc = sourceLoc;
    }

    /**
     * Only isFeign and sourceLoc feed the hash; pieceId does not contribute, and toString omits it
     * too.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode( isFeign, sourceLoc );
    }

    @Override
    public String toString()
    {
        return "ConflictAttackerInfo{" +
                "isFeign=" + isFeign +
                ", sourceLoc=" + sourceLoc +
                '}';
    }
}
