/*
 * Immutable, serializable animation settings used by entity properties and animated sprite
 * sources; only the pace is configurable, and the constructor sets both frame bounds to zero.
 */
package com.elnezo.gain.shared.entities.visual;

import java.io.Serializable;

public class AnimationDescriptor implements Serializable {
  private static final long serialVersionUID = 1L;

  public final float autoAnimatePace;
  public final int   minActiveFrame;
  public final int   maxActiveFrame;

  public AnimationDescriptor(float autoAnimatePace) {
    super();
    this.autoAnimatePace = autoAnimatePace;
    this.minActiveFrame = 0;
    this.maxActiveFrame = 0;
  }
}
