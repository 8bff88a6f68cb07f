/*
 * Sprite source that also carries an animation descriptor. Equality needs the same class, the same
 * source string and equal descriptors, and because AnimationDescriptor does not override equals,
 * two separately built descriptors compare by identity.
 */
package com.elnezo.gain.shared.entities.visual;

public class SpriteSourceAnimation extends SpriteSource
{
  private final AnimationDescriptor animationDesc;

  public SpriteSourceAnimation(String source, AnimationDescriptor animationDesc) {
    super(source);
    this.animationDesc = animationDesc;
  }

  public AnimationDescriptor getAnimationDesc() {
    return animationDesc;
  }
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    SpriteSourceAnimation that = (SpriteSourceAnimation) o;
    return com.google.common.base.Objects.equal(animationDesc, that.animationDesc);
  }

  @Override
  public int hashCode() {
    return com.google.common.base.Objects.hashCode(super.hashCode(), animationDesc);
  }
}
