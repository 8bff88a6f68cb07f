/*
 * Holds one piece's id, selection flag and move under way, read from its entity once. It also
 * holds a location that starts at the piece's position and moves forward while its orders are
 * drawn.
 */
package com.elnezo.hexgain.client.viewer.orders;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.Destination;

public class PieceOrderStatus {
    private final int id;

    public int getId() {
        return id;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * The only mutable field; it acts as a cursor along the drawn path.
     */
    private ILocation curLoc;

    public ILocation getCurLoc() {
        return curLoc;
    }

    public Destination getInMoveTo() {
        return inMoveTo;
    }

    private final boolean isSelected;
    private final Destination inMoveTo;

    public PieceOrderStatus(Entity u, boolean isSelected) {
        this.id = EntityShared.getId(u);
        this.curLoc = PiecePhysical.getLocation(u);
        this.isSelected = isSelected;
        this.inMoveTo = PieceShared.getInMoveTo(u);
    }

    /**
     * Called by OrdersLayer.addArrow after each arrow it draws, so the next order starts at that
     * arrow's end.
     */
    public void setCurLoc(ILocation dest) {
        this.curLoc = dest;
    }

}
