/*
 * Contract for renderers that map elapsed real seconds to a game time to display.
 */
package com.elnezo.hexgain.client.viewer.history;

public interface IAnimationRenderer {
Integer step(float realTimeSec);

boolean isStarted();

boolean isDone();
}
