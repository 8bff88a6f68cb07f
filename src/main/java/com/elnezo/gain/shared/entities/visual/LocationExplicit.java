/*
 * Immutable explicit location made of a layer and a point plus hidden and manual flags. The shared
 * hidden and manual instances use layer 0 and a null point. equals and hashCode cover all four
 * fields, so an instance built with the same values equals them.
 */
package com.elnezo.gain.shared.entities.visual;

import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.shared.entities.ILocation;

public final class LocationExplicit implements ILocation {
  private static final long serialVersionUID = 1L;

  private final boolean isHidden;
  private final boolean isManual;
  private final int layer;
  private final GainPoint point;
  
  
  
  public boolean isHidden() {
    return isHidden;
  }
  public boolean isManual() {
    return isManual;
  }
/**
 * Visible, non-manual location at the given layer and point.
 */
public LocationExplicit(int layer, GainPoint point) {
    this(layer,point,false,false);
  }
  
public static LocationExplicit hidden = new LocationExplicit(true,false);
public static LocationExplicit manual = new LocationExplicit(false,true);
  
/**
 * Used only for the two shared instances; they carry no position, so getPoint returns null for
 * them.
 */
private  LocationExplicit(boolean isHidden,boolean isManual) {
    super();
    this.layer = 0;
    this.point = null;
    this.isManual = isManual;
    this.isHidden = isHidden;
  }

  
/**
 * The two flags are set independently of each other.
 */
public LocationExplicit(int layer, GainPoint point, boolean isHidden , boolean isManual) {
    super();
    this.layer = layer;
    this.point = point;
    this.isHidden = isHidden;
    this.isManual = isManual;
  }
public int getLayer() {
    return layer;
  }
public GainPoint getPoint() {
    return point;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LocationExplicit that = (LocationExplicit) o;

    return isHidden == that.isHidden &&
      isManual == that.isManual &&
      layer == that.layer &&
      com.google.common.base.Objects.equal(point, that.point);
  }

  @Override
  public int hashCode() {
    return com.google.common.base.Objects.hashCode(isHidden, isManual, layer, point);
  }

  @Override
  public String toString() {
    return "LocationExplicit{" +
      "isHidden=" + isHidden +
      ", isManual=" + isManual +
      ", layer=" + layer +
      ", point=" + point +
      '}';
  }
}
