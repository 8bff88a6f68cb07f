/*
 * Holds a timed field-of-view delta together with the sensor type it came from; unlike
 * PieceFovChange it belongs to no piece and stores the given delta object as it is.
 */
package com.elnezo.hexgain.shared.changes;

import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.SensorType;

public class FovChange extends TimedChange {
    private static final long serialVersionUID = 1L;
    private final Fov delta;
    private final SensorType sensor;

    /**
     * @return the sensor
     */
    public SensorType getSensor() {
        return sensor;
    }

    /**
     * @return the delta
     */
    public Fov getDelta() {
        return delta;
    }

    public FovChange(int _time, int precedence, Fov _delta, SensorType sensor) {
        super(_time, precedence);
        delta = _delta;
        this.sensor = sensor;
    }

    @Override
    public String MyToString() {
        // The delta's toString is called directly, so a null delta throws NullPointerException
        // here.
        String ret =  "<FovChange T:" + getTime() + " DELTA:" +  delta.toString() + "> ";
        return ret;
    }
}
