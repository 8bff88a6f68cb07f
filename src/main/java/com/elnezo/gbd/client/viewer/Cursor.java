/*
 * holds the selection cursor, an untouchable actor showing the cursor sprite with its origin at
 * the centre. It follows a goblin in one of two ways. attachCursor and detachCursor send the actor
 * a description holding only a location attachment to the goblin's id, or a detach. setCursor
 * instead makes the cursor a child of the goblin actor and sizes it from it.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gain.client.gdx.GainActorBase;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.hexgain.client.viewer.ViewerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cursor {
    GainActorBase cursor;
    private static Logger logger = LoggerFactory.getLogger(Cursor.class.getSimpleName());

    //////////////////////////////////////////////////
    // cursor
    //////////////////////////////////////////////////

    public Cursor(ViewerContext context) {
        this.cursor = new GainActorBase(context);
        Entity desc = new Entity();
        EntityVisual.setOrigin(desc, new GainPoint(0.5, 0.5));
        EntityVisual.setSource(desc, new SpriteSource(GbdClientVisualDefs.cursor));
        EntityVisual.setOrigin(desc, new GainPoint(0.5, 0.5));
        cursor.updateFromEntity(desc);
        cursor.setName("selection_cursor");
        cursor.setTouchable(Touchable.disabled);
        cursor.setVisible(true);
    }

    public void detachCursor() {
        Entity d = new Entity();
        EntityVisual.setLocationAttached(d, LocationAttached.LocationDetach);
        cursor.updateFromEntity(d);
    }

    public void attachCursor(GainActor goblin) {
        Entity desc = new Entity();
        LocationAttached attachment = new LocationAttached(goblin.getId(), new GainPoint(0.5, 0.25), new GainDimension2D(1, 1));
        EntityVisual.setLocationAttached(desc, attachment);
        cursor.updateFromEntity(desc);
    }

    public void setCursor(GainActor goblin) {
        GainDimension2D cursorSize = new GainDimension2D(goblin.getWidth(), goblin.getHeight() / 2);
        cursor.setSize((float) cursorSize.getWidth(), (float) cursorSize.getHeight());
        // a 40 by 60 goblin gives a 40 by 30 cursor at x 0, y -7.5 in the goblin's coordinates:
        // centred across, and a quarter of its own height below the goblin's base.
        cursor.setPosition(-cursor.getWidth() / 2 + goblin.getWidth() / 2, -cursor.getHeight() / 4);
        goblin.addActor(cursor);
        cursor.setVisible(true);
    }

}
