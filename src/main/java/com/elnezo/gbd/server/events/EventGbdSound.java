/*
 * Plays a sound at a board location when its scheduled time arrives, by delegating to
 * GbdGame.applyGbdSound and returning the resulting changes. MortarChanges.hit queues these for
 * the explosion and for goblins that escape a neighbouring hit.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.infra.GainSoundDescriptor;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

public class EventGbdSound extends GbdEventBase {

    /**
     * Null when the sound has no source piece, as with the mortar explosion sound.
     */
    private final Integer optionalSourcePiece;
    private final LocationOnBoard loc;
    private final GainSoundDescriptor sound;

    public EventGbdSound(GbdGame gbdGame, int _time, Integer optionalSourcePiece, LocationOnBoard loc, GainSoundDescriptor sound) {
        super(_time, 0, gbdGame);
        this.optionalSourcePiece = optionalSourcePiece;
        this.loc = loc;
        this.sound = sound;
    }

    @Override
    public ChangeSet execute() throws GainServerException {
        ChangeSet ret = new ChangeSet();
        gbdGame.applyGbdSound(optionalSourcePiece, loc, sound, ret);
        return ret;
    }

    @Override
    protected String myToString() {
        return "[ EventGbdSound{" +
                "optionalSourcePiece=" + optionalSourcePiece +
                ", loc=" + loc +
                ", sound=" + sound +
                "}]";
    }
}
