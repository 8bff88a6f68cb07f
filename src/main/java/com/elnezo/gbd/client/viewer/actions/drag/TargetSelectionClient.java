package com.elnezo.gbd.client.viewer.actions.drag;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/**
 * Receives the hover and release events of an aim drag. Hover calls come only when what is under
 * the cursor changes. A null id means nothing of that kind is under it.
 */
interface TargetSelectionClient {

    /**
     * What to do when the user stops dragging, or mouse button released.
     * @param stopActor the actor under the cursor when stopping the drag
     * @param cursor the cursor image used
     */
    void onStop(Actor stopActor, Image cursor);

    /**
     * When the cursor moved over another cell
     * @param cellId
     * @param cursor
     */
    void overCellChanged(Integer cellId, Image cursor);

    /**
     * When the cursor moved above another game object.
     * @param id
     * 	    the id of the object (not the scene2d id)
     * @param cursor
     */
    void overActorChanged(Integer id, Image cursor);
}
