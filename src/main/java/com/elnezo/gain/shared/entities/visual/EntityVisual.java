/*
 * Static typed accessors that read and write an entity's visual properties as keyed entries on the
 * Entity map. Each property has one EntityKey, and each getter or setter is a thin get, put or
 * remove on that key, so a missing property comes back as whatever Entity.get returns for an
 * absent key. Setting the visual location is the one guarded path, because the span goes through
 * validateLegalSpan before it is stored. staticInit fills the two key sets and has to run before
 * any code reads them.
 */
package com.elnezo.gain.shared.entities.visual;

import com.elnezo.gain.infra.GainColor;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.gain.shared.entities.EntityKeySet;
import com.elnezo.gain.shared.entities.ILocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EntityVisual {
	private static final Logger staticLogger = LoggerFactory.getLogger(EntityVisual.class.getSimpleName());

	// entity visual aspect
	public static final EntityKey<Span<? extends ILocation>>  PROP_VISUAL_LOCATION = EntityKey.of("VISLOC",Span.class);
	public static final EntityKey<SizeHint> PROP_SIZE     = EntityKey.of("SIZ",SizeHint.class);
	/**
	 * Scale, alpha, color and rotation are stored as Spans, which is why staticInit puts them,
	 * together with the visual location, into spanProperties.
	 */
	public static final EntityKey<Span<Float>> PROP_SCALE    = EntityKey.of("SCL",Span.class);
	public static final EntityKey<Boolean>  PROP_MIRROR   = EntityKey.of("MIR",Boolean.class);
	public static final EntityKey<Span<Float>>  PROP_ALPHA    = EntityKey.of("ALP",Span.class);
	public static final EntityKey<Span<GainColor>>  PROP_COLOR    = EntityKey.of("CLR",Span.class);
	public static final EntityKey<SpriteSource>  PROP_SOURCE   = EntityKey.of("SRC",SpriteSource.class);
	public static final EntityKey<Integer>  PROP_ZINDEX   = EntityKey.of("ZIX",Integer.class);
	public static final EntityKey<GainPoint>    PROP_ORIGIN   = EntityKey.of("ORI",GainPoint.class);
	public static final EntityKey<AnimationDescriptor>    PROP_ANIMATION  = EntityKey.of("ANI",AnimationDescriptor.class);
	public static final EntityKey<Span<Float>>             PROP_ROTATION   = EntityKey.of("ROT",Span.class);
	
	
	/**
	 * A null point, so any comparison against this constant is a null check.
	 */
	public static final GainPoint OFFBOARD_LOC = null;
	
	
	/**
	 * Both sets start empty; staticInit adds all eleven visual keys to visualProperties and the
	 * five keys whose values are Spans to spanProperties.
	 */
	public static final EntityKeySet visualProperties = new EntityKeySet();
	public static final EntityKeySet spanProperties = new EntityKeySet();
	  
	
	
	  @SuppressWarnings("unchecked")
	public static void staticInit()
	  {
		  // Each set is logged after it is filled, so the startup log shows which keys were
		  // registered.
		  visualProperties.add(PROP_VISUAL_LOCATION,PROP_SIZE,PROP_SCALE,PROP_MIRROR,PROP_ALPHA,PROP_COLOR,PROP_SOURCE,PROP_ORIGIN,PROP_ZINDEX,PROP_ANIMATION,PROP_ROTATION);
	    staticLogger.info("Entity.visualProperties:"+visualProperties);
	    spanProperties.add(PROP_VISUAL_LOCATION,PROP_SCALE,PROP_ALPHA,PROP_COLOR,PROP_ROTATION);
	    staticLogger.info("Entity.spanProperties:"+spanProperties);
	  }

	
	public static void setScale(Entity entity,Span<Float> span)
	{
	    entity.put(PROP_SCALE,span);
	}
	
	public static Span<Float> getScale(Entity entity)
	{
	    return entity.get(PROP_SCALE);
	}
	
	
	

  /**
   * Validation runs before the put, so a rejected span throws and leaves any earlier location in
   * place.
   */
  public static void setVisualLocation(Entity entity, Span<? extends ILocation> loc) {
    validateLegalSpan(loc);
    entity.put(PROP_VISUAL_LOCATION,loc);
  }

  public static void unsetVisualLocation(Entity entity) {
    entity.remove(PROP_VISUAL_LOCATION);
  }

	
  
  public static Span<? extends ILocation> getVisualLocation(Entity entity) {
    return entity.get(PROP_VISUAL_LOCATION);
  }

	
	 
  /**
   * location types should be immutable... replace as a whole
   */
 
  public static Class<? extends ILocation> getLocationType(Entity entity)
  {
    // The result is the runtime class of the span's start alone, so a span whose end has another
    // location type still reports its start type.
    Span<? extends ILocation> loc = getVisualLocation(entity);
    if (loc == null || loc.getStart() == null)
    {
      staticLogger.error("null loc/start : "+loc+" ent:"+entity);
    }
     return (Class<? extends ILocation>)loc.getStart().getClass();
  }

	
 
  /**
   * Exact class comparison; because LocationExplicit is final, this matches an instanceof test for
   * a non-null location.
   */
  private static boolean isExplicit(ILocation loc) {
	  @SuppressWarnings("unchecked")
	  Class<? extends ILocation> locClass = (Class<? extends ILocation>)loc.getClass();
	  return locClass.equals(LocationExplicit.class);
    }

  private static void validateLegalSpan(Span<? extends ILocation> loc)
  {
    if (loc.getStart() == null)
    {
      throw new RuntimeException("bad location start");
    }
    // Rejects a moving span that starts at a non-explicit location and ends at an explicit one.
    // For example, a non-fixed span from a LocationAttached to a LocationExplicit throws, while a
    // fixed span or one starting explicit passes.
    if (!loc.isFixed() && isExplicit(loc.getEnd()) && !isExplicit(loc.getStart()))
    {
      throw new RuntimeException("hybrid location not supported");
    }
  }


  
  public static void setSize(Entity entity, SizeHint sizeHint) {
	    entity.put(PROP_SIZE,sizeHint);
  }

  public static SizeHint getSize(Entity entity) {
	    return entity.get(PROP_SIZE);
  }

  public static void setAnimation(Entity entity, AnimationDescriptor ad) {
	    entity.put(PROP_ANIMATION,ad);
  }

  public static AnimationDescriptor getAnimation(Entity entity) {
	    return entity.get(PROP_ANIMATION);
  }
  
  
	
	public static void setMirror(Entity entity, Boolean mirror)
	{
	    entity.put(PROP_MIRROR,mirror);
	}
	
	public static Boolean getMirror(Entity entity)
	{
	    return entity.get(PROP_MIRROR);
	}

	
	public static void setAlpha(Entity entity, Span<Float> alpha)
	{
	    entity.put(PROP_ALPHA,alpha);
	}
	
	public static Span<Float> getAlpha(Entity entity)
	{
	    return entity.get(PROP_ALPHA);
	}

	public static void setColor(Entity entity, Span<GainColor> span)
	{
	    entity.put(PROP_COLOR,span);
	}
	
	public static Span<GainColor> getColor(Entity entity)
	{
	    return entity.get(PROP_COLOR);
	}
	
	
	

	public static void setSource(Entity entity, SpriteSource source)
	{
	    entity.put(PROP_SOURCE,source);
	}
	
	public static SpriteSource getSource(Entity entity)
	{
	    return entity.get(PROP_SOURCE);
	}

	public static void setOrigin(Entity entity, GainPoint origin)
	{
	    entity.put(PROP_ORIGIN,origin);
	}
	
	public static GainPoint getOrigin(Entity entity)
	{
	    return entity.get(PROP_ORIGIN);
	}

	public static void setRotationDegrees(Entity entity, Span<Float> rotationDeg)
	{
	    entity.put(PROP_ROTATION,rotationDeg);
	}
	
	public static Span<Float> getRotationDegrees(Entity entity)
	{
	    return entity.get(PROP_ROTATION);
	}

  public static boolean hasVisualLocation(Entity orig)
  {
    return orig.containsKey(PROP_VISUAL_LOCATION);
  }

  public static void setLocationAttached(Entity entity, LocationAttached locationAttached) {
	    // The attachment is wrapped in a single-argument Span and routed through
	    // setVisualLocation, so the same validation applies.
	    setVisualLocation(entity,new Span<ILocation>(locationAttached));
	}

  public static boolean isLocationOfType(Entity e, Class<? extends ILocation> type) {
      // Compares Class objects with ==, so only the exact class matches and a subclass of type
      // does not; it also depends on getLocationType finding a location with a start.
      return getLocationType(e) == type;
    }

  public static void unsetSize(Entity e)
  {
    e.remove(PROP_SIZE);

  }

  public static void setZindex(Entity entity, Integer zix)
  {
      entity.put(PROP_ZINDEX,zix);
  }
  
  public static Integer getZindex(Entity entity)
  {
      return entity.get(PROP_ZINDEX);
  }




  
}
