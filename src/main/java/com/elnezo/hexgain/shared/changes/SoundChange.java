/*
 * Holds a timed sound event heard at a board location, with how precisely that location is known,
 * whether to skip drawing an icon for it, an optional source size and a variant number. It only
 * stores these values for whatever consumes the change and checks none of them. Its text form
 * shows just the time and the sound.
 */
package com.elnezo.hexgain.shared.changes;

import com.elnezo.gain.infra.GainSoundDescriptor;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

public class SoundChange extends TimedChange {
    private final GainSoundDescriptor sound;
    private final LocationOnBoard location;
    /**
     * Stored as given; no range is checked here.
     */
    private final float locationAccuracy;
    private final boolean suppressVisualization; /** Should the system NOT visualize this sound with an icon? */
    /**
     * Boxed Integer, so it may be null to mean no size is given, unlike variant, which is a plain
     * int.
     */
    private final Integer sourceSize;
    private final int variant;

    public SoundChange(int _time, int precedence, GainSoundDescriptor sound, LocationOnBoard location, float locationAccuracy, boolean suppressVisualization, Integer sourceSize, int variant) {
        super(_time, precedence);
        this.sourceSize = sourceSize;
        this.variant = variant;
        this.sound = sound;
        this.location = location;
        this.locationAccuracy = locationAccuracy;
        this.suppressVisualization = suppressVisualization;
    }

    /**
     * @return the sound
     */
    public GainSoundDescriptor getSound() {
        return sound;
    }

    /**
     * @return the sourceSize
     */
    public Integer getSourceSize() {
        return sourceSize;
    }

    /**
     * @return the variant
     */
    public int getVariant() {
        return variant;
    }

    /**
     * @return the suppressVisualization
     */
    public boolean isSuppressVisualization() {
        return suppressVisualization;
    }

    /**
     * @return the location
     */
    public LocationOnBoard getLocation() {
        return location;
    }

    /**
     * @return the locationAccuracy
     */
    public float getLocationAccuracy() {
        return locationAccuracy;
    }

    @Override
    public String MyToString() {
        return " <Snd : start:" + getTime() + " name:" +sound + ">";
    }
}
