/*
 * Picks sprite sources for item entities by their game entity type. getSource builds a
 * sprite-sheet reference into the core pack that the server flag selects, and addVisualPieceInfo
 * uses it to set an entity's visual source. Crossbows and mortars are also reset to not ready and
 * given their unloaded sprite.
 */
package com.elnezo.gbd.shared;

import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//mostly due to item source definitions 
public class GbdSharedVisualDefs 
{
	public static final String GBD_NAMED_ATTACHMENT_OVERHEAD = "overhead";

	private static Logger logger = LoggerFactory.getLogger(GbdSharedVisualDefs.class.getSimpleName());	

	/**
	 * Sprite names within the core pack; getSource prefixes each with the sheet reference.
	 */
	public static String	crossbowLoadedSrc="crossbow_loaded";
	public static String	crossbowUnloadedSrc="crossbow_unloaded";
	public static String	lanternSrc="lantern";
	public static String	helmetSrc="helmet";
	public static String	clubSrc="club";
	public static String	shieldSrc="shield";
	public static String	mortarUnloadedSrc="mortar_unloaded";
	public static String	mortarLoadedSrc="mortar_loaded";


	
	/**
	 * The result has the form "SpriteSheet:<pack>:<name>", with the pack file taken from
	 * GainSharedResources for the given flag; for "lantern" that is "SpriteSheet:" plus the pack
	 * plus ":lantern".
	 */
	public static SpriteSource getSource(String	name,boolean	server)
	{
		String sprtieSheet="SpriteSheet:" + GainSharedResources.getStandardCorePackFile(server) + ":"; 
		return new SpriteSource(sprtieSheet + name);
	}
	
	public static void	addVisualPieceInfo(Entity e, boolean	server)
	{
		PieceGbdShared.GbdEntityType	type=PieceGbdShared.getGbdEntityType(e);
		// Entities with no game entity type keep their visual untouched.
		if (type==null)
			return;
		switch(type)
		{
		case LANTERN:
			EntityVisual.setSource(e,getSource(lanternSrc,server));
			break;
		case CROSSBOW:
			// The ready flag is cleared so it agrees with the unloaded sprite set below; when
			// setReady returns true, an error is logged.
			if (PieceGbdShared.setReady(e, false))
				logger.error("crossbow was loaded in storage :"+e);
			EntityVisual.setSource(e,getSource(crossbowUnloadedSrc,server));
			break;
		case HELMET:
			EntityVisual.setSource(e, getSource(helmetSrc,server));
			break;
		case CLUB:
			EntityVisual.setSource(e, getSource(clubSrc,server));
			break;
		case SHIELD:
			EntityVisual.setSource(e, getSource(shieldSrc,server));
			break;
		case MORTAR:
			if (PieceGbdShared.setReady(e, false))
				logger.error("mortar was loaded in storage :"+e);
			EntityVisual.setSource(e,getSource(mortarUnloadedSrc,server));
			break;
		// Other types get no source here.
		default:
			break;
		}
	}
	
	

}
