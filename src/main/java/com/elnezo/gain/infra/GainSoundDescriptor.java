/*
 * Immutable, serializable description of a sound to play: its name, its intensity, an optional
 * duration in game time and whether it loops. The constructor rejects a looping sound that has no
 * duration, so every looping descriptor carries a non-null duration.
 */
package com.elnezo.gain.infra;

import java.io.Serializable;

public class GainSoundDescriptor implements Serializable {


    private static final long serialVersionUID = 1L;
    private final String soundName;
    private final float soundIntensity;
    /**
     * Boxed so that null can mean no duration, which is allowed only when loop is false.
     */
    private final Long durationGameTime;
    private final boolean loop;

    public String getSoundName() {
        return soundName;
    }

    public float getSoundIntensity() {
        return soundIntensity;
    }




    public GainSoundDescriptor(String soundName, float soundIntensity, Long durationGameTime, boolean loop) {
        this.soundName = soundName;
        this.soundIntensity = soundIntensity;
        this.durationGameTime = durationGameTime;
        this.loop = loop;

        // Checked after the fields are assigned: ("x", 1f, null, true) throws
        // IllegalArgumentException, while ("x", 1f, null, false) is accepted.
        if (loop && durationGameTime == null) {
            throw new IllegalArgumentException("can only loop to duration");
        }


    }

    @Override
    public String toString() {
        return "GainSoundDescriptor{" +
                "soundName='" + soundName + '\'' +
                ", soundIntensity=" + soundIntensity +
                ", duration=" + durationGameTime +
                ", loop=" + loop +
                '}';
    }

    public boolean isLoop() {
        return loop;
    }

    public Long getDurationGameTime() {
        return durationGameTime;
    }


}
