/*
 * Size hint that computes an entity's size from a named dimension in a map the caller supplies.
 * The mode is chosen by which scale field is set: width-scaled, height-scaled, or both axes
 * scaled, and each factory sets exactly one of them. Width and height modes keep the aspect ratio
 * of a source dimension, which comes from the caller or, when none is given, from a second named
 * dimension.
 */
package com.elnezo.gain.shared.entities.visual;

import com.elnezo.gain.infra.GainDimension2D;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SizeHintByRegisteredDimension implements SizeHint
{
  private static Logger logger = LoggerFactory.getLogger(SizeHintByRegisteredDimension.class.getSimpleName());
  private static final long serialVersionUID = 1L;
  private final Float optionalScaleByWidth;
	private final Float optionalScaleByHeight;
  private final String optionalSourceDimension;
	private final Float optionalScaleBoth;
  public String getTargetDimension() {
		return targetDimension;
	}

	public Float getOptionalScaleBoth() {
		return optionalScaleBoth;
	}
	private final String targetDimension;

  @Override
  public String toString() {
    return "SizeHintByRegisteredDimension [optionalScaleByWidth=" + optionalScaleByWidth + ", optionalScaleByHeight="
        + optionalScaleByHeight + ", optionalScaleBoth=" + optionalScaleBoth + ", targetDimension=" + targetDimension
        + "]";
  }

  public Float getOptionalScaleByWidth() {
    return optionalScaleByWidth;
  }

  public Float getOptionalScaleByHeight() {
    return optionalScaleByHeight;
  }

  /**
   * Private, so instances come only from the factories, and each factory leaves two of the three
   * scale fields null.
   */
  private SizeHintByRegisteredDimension(Float optionalScaleByWidth, Float optionalScaleByHeight, Float optionalScaleBoth,String registeredDimensionName, String optionalSourceDimension)
	{
		this.optionalScaleByWidth = optionalScaleByWidth;
		this.optionalScaleByHeight = optionalScaleByHeight;
		this.optionalSourceDimension = optionalSourceDimension;
		this.optionalScaleBoth = optionalScaleBoth;
		this.targetDimension = registeredDimensionName;
		//refactor check valid
	}
	
	public static SizeHintByRegisteredDimension CreateByWidth(String dimName, String optionalSourceDimension, float widthScale)
	{
		SizeHintByRegisteredDimension newHint = new SizeHintByRegisteredDimension(widthScale,null,null,dimName,optionalSourceDimension);
		return newHint;
	}
	
	public static SizeHintByRegisteredDimension CreateByHeight(String dimName, String optionalSourceDimension, float heightScale)
	{
		SizeHintByRegisteredDimension newHint = new SizeHintByRegisteredDimension(null,heightScale,null,dimName,optionalSourceDimension);
		return newHint;
	}
	
	/**
	 * The same as scaling both axes by 1, so the result is the target dimension's own size.
	 */
	public static SizeHintByRegisteredDimension CreateSimple(String dimName, String optionalSourceDimension)
	{
		SizeHintByRegisteredDimension newHint = new SizeHintByRegisteredDimension(null,null,1f,dimName,optionalSourceDimension);
		return newHint;
	}
	
	/**
	 * No source dimension name is kept, because the both-axes mode never reads one.
	 */
	public static SizeHintByRegisteredDimension CreateBoth(String dimName,float scale)
	{
		SizeHintByRegisteredDimension newHint = new SizeHintByRegisteredDimension(null,null,scale,dimName,null);
		return newHint;
	}
	
	public GainDimension2D getEffectiveSize(Map<String,GainDimension2D> nameddimensions, GainDimension2D source)
	{
		GainDimension2D target = nameddimensions.get(targetDimension);
		if (target == null)
		{
			// An unknown target name throws instead of returning null.
			throw new RuntimeException("dimension not found:"+targetDimension);
		}
		double newWidth,newHeight;
		// Modes are checked in the order width, height, both, so only the first non-null scale is
		// used.
		if (optionalScaleByWidth != null)
		{
			// scale the entity dimensions by width and given source dimension (if attached then the attachment
			// etc.

			if ((source == null) )
			{
        if (optionalSourceDimension == null) {
          logger.error("no current dimension or original source dimension name specified");
          // Without any source, the width and height modes have no ratio to keep, so they log and
          // return null instead of throwing.
          return null;
        }
        source = nameddimensions.get(optionalSourceDimension);
			}

			newWidth = target.getWidth() * this.optionalScaleByWidth;
			double heightScale = source.getWidth() / newWidth;
			// Example: target width 100 at scale 0.5 gives newWidth 50; a 200x80 source gives
			// heightScale 200/50 = 4 and newHeight 80/4 = 20, which keeps the source's 5:2 ratio.
			newHeight = source.getHeight() / heightScale;
			
		}
		else if (optionalScaleByHeight != null)
		{
      if ((source == null) )
      {
        if (optionalSourceDimension == null) {
          logger.error("no current dimension or original source dimension name specified");
          return null;
        }
        source = nameddimensions.get(optionalSourceDimension);
      }

			// scale the entity dimensions by height and given source dimension (if attached then the attachment
			// etc.
			newHeight = target.getHeight() * this.optionalScaleByHeight;
			// Mirror of the width case: target height 60 at scale 0.5 gives newHeight 30; a 200x80
			// source gives widthScale 80/30 and newWidth 200*30/80 = 75.
			double widthScale =  source.getHeight()/ newHeight;
			newWidth = source.getWidth()/widthScale;
		}
		else if (optionalScaleBoth != null)
		{

			// Scales the target itself, so the source dimension plays no part here.
			newHeight = target.getHeight() * this.optionalScaleBoth;
			newWidth = target.getWidth() * this.optionalScaleBoth;

		}
		else
		{
			throw new RuntimeException("no hint set");
		}
		
		return new GainDimension2D(newWidth,newHeight);
	}

}
