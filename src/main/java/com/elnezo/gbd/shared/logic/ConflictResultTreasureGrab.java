/*
 * Records which piece grabs which treasure when a conflict involves a treasure.
 */
package com.elnezo.gbd.shared.logic;

////////////////////////////////////////////////////////////////////////
//
//  ConflictResultTreasureGrab
//
//  Information about entity grabbing a treasure
//
////////////////////////////////////////////////////////////////////////
public class ConflictResultTreasureGrab implements IConflictResult
{
    final int treasure;
    final int grabber;

    public int getGrabber()
    {
        return grabber;
    }

    public int getTreasure()
    {
        return treasure;
    }

    /**
     * Construction always throws after storing both ids, so each treasure branch in ConflictLogic
     * ends in a RuntimeException instead of a returned result.
     */
    public ConflictResultTreasureGrab( int treasure, int grabber )
    {
        this.treasure = treasure;
        this.grabber = grabber;
        throw new RuntimeException( "treasures currently disabled");
    }

    @Override
    public String toString()
    {
        return "ConflictResultTreasureGrab{" +
                "treasure=" + treasure +
                ", grabber=" + grabber +
                '}';
    }
}
