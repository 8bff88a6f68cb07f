/*
 * Entity filters for field-of-view work on one sensor type: WithPotentialFov passes any entity
 * that PieceShared does not report as blind to that sensor, and WatchersOfCell further requires
 * the entity's FOV for that sensor to hold the given cell as a key.
 */
package com.elnezo.hexgain.server.fov;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.shared.entities.EntityFilter;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.SensorType;

public class FovEntityFilters {
    public static class WithPotentialFov implements EntityFilter {
        final protected SensorType sensorType;

        public WithPotentialFov(SensorType sensorType) {
            this.sensorType = sensorType;
        }

        @Override
        public boolean pass(Entity entity) {
            return !PieceShared.isBlind(entity,sensorType);
        }
    }
    public static class WatchersOfCell extends WithPotentialFov {

        final private int cell;
        WatchersOfCell(int cell,SensorType sensorType){
            super(sensorType);
            this.cell = cell;
        }
        @Override
        public boolean pass(Entity e) {
        // Blind entities are rejected first, so getFov is only reached for entities that passed
        // the base sensor test.
        if(!super.pass(e))
            return false;
            Fov oFov = PieceShared.getFov(e, sensorType);
            return oFov.containsKey(cell);
        }}

}
