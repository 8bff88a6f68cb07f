/*
 * Contract that returns the scene2d Actor for an integer id.
 */
package com.elnezo.gbd.client.common;

import com.badlogic.gdx.scenes.scene2d.Actor;

public interface ActorProvider {

    Actor getActor(int id);
}
