/*
 * Static sprite and particle sources used by the server when it creates visual entities. Most
 * sprites are named regions of the core sprite-sheet pack; smell particles and the straw pile are
 * loaded from files in the core image directory.
 */
package com.elnezo.gbd.server;

import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gain.shared.entities.visual.AnimationDescriptor;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.gain.shared.entities.visual.SpriteSourceAnimation;
import com.elnezo.gain.shared.entities.visual.SpriteSourceParticle;

import java.io.File;

public class GbdServerVisualDefs {
	

	/**
	 * Prefix for sprite-sheet sources in the form "SpriteSheet:<core pack file>:", followed by a
	 * region name such as "fight".
	 */
	public static String GbdSpriteSheet = "SpriteSheet:" + GainSharedResources.getStandardCorePackFile(true)+":";
	
	private static String ConflictImageSet = GbdSpriteSheet+"fight";
	/**
	 * Conflict, mortar shot and mortar hit all use the "fight" region with the same 0.2f animation
	 * descriptor.
	 */
	private static AnimationDescriptor conflictAnimationDesc = new AnimationDescriptor(0.2f);
	public static SpriteSourceAnimation conflictAnimationSrc = new SpriteSourceAnimation(ConflictImageSet, conflictAnimationDesc);
	
	public static SpriteSource boltSrc = new SpriteSource(GbdSpriteSheet+"crossbow_bolt");
	
	private static String mortarShotImgSet = GbdSpriteSheet+"fight";
	private static AnimationDescriptor mortarShotAnimationDesc = new AnimationDescriptor(0.2f);
	public static SpriteSourceAnimation mortarShotAnimationSrc = new SpriteSourceAnimation(mortarShotImgSet, mortarShotAnimationDesc);
	
	private static String mortarHitImgSet = GbdSpriteSheet+"fight";
	private static AnimationDescriptor mortarHitAnimationDesc = new AnimationDescriptor(0.2f);
	public static SpriteSourceAnimation mortarHitAnimationSrc = new SpriteSourceAnimation(mortarHitImgSet, mortarHitAnimationDesc);
	
	public static SpriteSource cannonballSrc = new SpriteSource(GbdSpriteSheet+"cannonball");
	
	/**
	 * Particle definition files with the .p extension, named by joining the core image directory
	 * and file name with the platform separator.
	 */
	private static String smellTraceRightStr = GainSharedResources.getCoreImageDir(true) + File.separator +"smell_trace_right.p";
	private static String smellTraceRightWithHeadStr = GainSharedResources.getCoreImageDir(true) + File.separator +"smell_trace_with_head_right.p";
	private static String smellGoblinStr = GainSharedResources.getCoreImageDir(true)  + File.separator +"smell_goblin.p";
	private static String smellGoatsHeadStr = GainSharedResources.getCoreImageDir(true) + File.separator +"smell_head.p";
	
	
	public static SpriteSourceParticle smellTraceRightWithHead = new SpriteSourceParticle(smellTraceRightWithHeadStr);
	public static SpriteSourceParticle smellTraceRight = new SpriteSourceParticle(smellTraceRightStr);
	public static SpriteSourceParticle smellGoblin = new SpriteSourceParticle(smellGoblinStr);
	public static SpriteSourceParticle smellGoatsHead = new SpriteSourceParticle(smellGoatsHeadStr);

	private static String stunnedImageSet = GbdSpriteSheet+"overhead_stunned";
	/**
	 * The stun marker animates with a descriptor of 0.33f instead of 0.2f.
	 */
	private static AnimationDescriptor stunnedAnimationDesc = new AnimationDescriptor(0.33f);
	public static SpriteSourceAnimation stunnedSrc = new SpriteSourceAnimation(stunnedImageSet, stunnedAnimationDesc);

	public static SpriteSource chalkCircleSrc = new SpriteSource(GbdSpriteSheet+"chalk_circle");
	public static SpriteSource chalkXsrc = new SpriteSource(GbdSpriteSheet+"chalk_x");
	public static SpriteSource switchOffSrc = new SpriteSource(GbdSpriteSheet+"switch_off");
	public static SpriteSource switchOnSrc = new SpriteSource(GbdSpriteSheet+"switch_on");
	public static SpriteSource goatsheadSrc = new SpriteSource(GbdSpriteSheet+"goatshead");
	
	/**
	 * Unlike the other plain sprites, the straw pile is a standalone PNG file rather than a
	 * sprite-sheet region.
	 */
	public static SpriteSource strawPileSrc = new SpriteSource(GainSharedResources.getCoreImageDir(true)+File.separator+"straw_pile.png");
	
}
