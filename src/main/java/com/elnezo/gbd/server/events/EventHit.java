/*
 * Resolves a projectile impact at a cell when its time comes, choosing the crossbow or mortar
 * resolution by hit type. Either resolution returns follow-up events such as deaths, stuns, sounds
 * and visuals, which are added to the game's event queue. Only the mortar path also writes direct
 * changes, such as straw ignition, into the ChangeSet.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gbd.server.CrossbowChanges;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.server.MortarChanges;
import com.elnezo.hexgain.server.events.Event;

import java.util.List;

public class EventHit extends GbdEventBase
{
    public enum HitType {CrossbowHit, MortarHit}

    private final int cellId;
    /**
     * Used only by the crossbow path. Mortar hits affect everything in and around the cell, and
     * MortarChanges.land passes null.
     */
    private final Integer optionalTarget;
    private final HitType hitType;

    public EventHit(int _time, GbdGame gbdGame, int cellId, Integer optionalTarget, HitType hitType)
    {
        super(_time, 0, gbdGame);
        this.cellId = cellId;
        this.optionalTarget = optionalTarget;
        this.hitType = hitType;
    }

    @Override
    public ChangeSet execute() throws GainServerException
    {
        ChangeSet ret = new ChangeSet();

        List<Event> newEvents;

        switch (hitType) {
            case CrossbowHit:
                newEvents = CrossbowChanges.hit(gbdGame, cellId, optionalTarget, getTime());
                break;
            case MortarHit:
                newEvents = MortarChanges.hit(gbdGame, cellId , getTime(), ret);
                break;
            default:
                throw new RuntimeException("unknown hit type: "+hitType);
        }

        getHTGGame().getEventQueue().addAll(newEvents);

        // An empty ChangeSet becomes null. A crossbow hit therefore always returns null, since
        // only the mortar path writes into ret.
        return ret.isEmpty() ? null : ret;
    }

    @Override
    public String toString() {
        return "EventHit{" +
                "cellId=" + cellId +
                ", optionalTarget=" + optionalTarget +
                ", hitType=" + hitType +
                '}';
    }

    /**
     * Delegates to toString so that logs use a single format for this event.
     */
    @Override
    protected String myToString() {
        return toString();
    }
}
