/*
 * Builds game entities by setting aspect properties on a new Entity and returns the new id.
 * Scenario-time builders take ids from a GameIdProvider, set the location on the entity and add it
 * through addSharedEntity. Game-time builders get their entity from generateNewGameOnlyEntity and
 * register it with addGameEntity, which also takes the location. Most game-time entities go to the
 * single off-board location. The chalk builders take a provider id but register through the game.
 * Every entity gets player name "N" except the chalk circle, which takes the caller's player.
 */
package com.elnezo.gbd.server;

import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.GameIdProvider;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.gbd.shared.entities.aspects.GbdVisHint;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;
import com.elnezo.gbd.shared.logic.MeleeModifier;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationOffBoard;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

import java.util.List;

public class EntityGenerator {

	// used at scenario creation (before game start)
	public static int createSwitch(int switchId, GainHTGGameView theState, GameIdProvider scenarioIdProvider, LocationOnBoard lob) {
		int id = scenarioIdProvider.nextId();
		Entity e = new Entity();
		EntityShared.setId(e, id);
		PiecePhysical.setLocation(e, (lob));
		EntityShared.setName(e, "switch_" + switchId);
		EntityVisual.setSource(e, GbdServerVisualDefs.switchOffSrc);
		PieceGbdShared.setGbdEntityType(e, GbdEntityType.LIGHT_SWITCH);
		PieceShared.setPlayerName(e, "N");
		PieceGbdShared.setSwitchOwner(e, "N");
		theState.addSharedEntity(e);
		return id;
	}

	/**
	 * The id comes from the scenario provider, but the entity is placed at lob through the game.
	 * No entity type is set, unlike the circle.
	 */
	public static int createChalkX(GbdGame game, GameIdProvider scenarioIdProvider, LocationOnBoard lob) {
		int id = scenarioIdProvider.nextId();
		Entity x = new Entity();
		EntityShared.setId(x, id);
		EntityShared.setName(x, "x_at_" + lob.getCell());
		EntityVisual.setSource(x, GbdServerVisualDefs.chalkXsrc);
		PieceShared.setPlayerName(x, "N");
		PieceGbdShared.setVisHint(x, new GbdVisHint(true));
		game.addGameEntity(x, lob);
		return id;
	}

	/**
	 * The only builder that takes the owning player from the caller instead of using "N".
	 */
	public static int createChalkCircle(GbdGame game, String player, GameIdProvider scenarioIdProvider,
			LocationOnBoard lob) {
		int id = scenarioIdProvider.nextId();
		Entity x = new Entity();
		EntityShared.setId(x, id);
		EntityShared.setName(x, "circle_at_" + lob.getCell());
		PieceGbdShared.setGbdEntityType(x, GbdEntityType.CIRCLE);
		EntityVisual.setSource(x, GbdServerVisualDefs.chalkCircleSrc);
		PieceGbdShared.setVisHint(x, new GbdVisHint(true));
		PieceShared.setPlayerName(x, player);
		game.addGameEntity(x, lob);
		return id;
	}
	
	/**
	 * Gives an entity light level 1 and height 10.0; used by both mortar launch and mortar hit.
	 */
	private static void makeFlashLight(Entity e) {
		PiecePhysical.setLightSourceLevel(e, 1);
		PieceShared.setHeight(e, 10.0);
	}

	// used at game phase (after game start)
	public static int createMortarShot(GbdGame game) {
		// After game start the game supplies the entity and its id, so no provider is needed.
		Entity launch = game.generateNewGameOnlyEntity();
		EntityShared.setName(launch, "mortar_launch");
		PieceGbdShared.setGbdEntityType(launch, GbdEntityType.MORTAR_LAUNCH);
		EntityVisual.setSource(launch, GbdServerVisualDefs.mortarShotAnimationSrc);
		makeFlashLight(launch);
		PieceShared.setPlayerName(launch, "N");
		// Registered off board; nothing here gives the launch an on-board cell.
		game.addGameEntity(launch, LocationOffBoard.theSingleLocationOffBoard);
		return EntityShared.getId(launch);
	}

	public static int createMortarHit(GbdGame game) {
		Entity launch = game.generateNewGameOnlyEntity();
		EntityShared.setName(launch, "mortar_hit");
		EntityVisual.setSource(launch, GbdServerVisualDefs.mortarHitAnimationSrc);
		makeFlashLight(launch);
		PieceShared.setPlayerName(launch, "N");
		game.addGameEntity(launch, LocationOffBoard.theSingleLocationOffBoard);
		return EntityShared.getId(launch);
	}

	/**
	 * Stores the altitude span and the far cell on the entity; the caller chooses both.
	 */
	public static int createCannonball(GbdGame game,Span<Float> altitude,int farCell) {
		Entity cannonball = game.generateNewGameOnlyEntity();
		EntityShared.setName(cannonball, "cannonball");
		EntityVisual.setSource(cannonball, GbdServerVisualDefs.cannonballSrc);
		PieceGbdShared.setAltitude(cannonball, altitude);
		PieceGbdShared.setFarCell(cannonball, farCell);
		PieceShared.setPlayerName(cannonball, "N");
		game.addGameEntity(cannonball, LocationOffBoard.theSingleLocationOffBoard);
		return EntityShared.getId(cannonball);
	}

	public static int createConflict(GbdGame game, boolean isTreasureTaken) {
		Entity conflict = game.generateNewGameOnlyEntity();
		// Only the untaken-treasure case builds an entity; true throws.
		if (isTreasureTaken)
			throw new RuntimeException("treasures not supported");
		EntityShared.setName(conflict, "conflict");
		EntityVisual.setSource(conflict, GbdServerVisualDefs.conflictAnimationSrc);
		PieceShared.setPlayerName(conflict, "N");
		game.addGameEntity(conflict, LocationOffBoard.theSingleLocationOffBoard);
		return EntityShared.getId(conflict);
	}

	public static int  createMeleeModifiers(GbdGame game, List<MeleeModifier> modifiers) {
		Entity list = game.generateNewGameOnlyEntity();
		EntityShared.setName(list, "melee_modifiers");
		// Copies the list into an array; an empty list gives an empty array.
		PieceGbdShared.setMeleeModifiers(list, modifiers.toArray(new MeleeModifier[0]));
		PieceShared.setPlayerName(list, "N");
		game.addGameEntity(list, LocationOffBoard.theSingleLocationOffBoard);
		return EntityShared.getId(list);		
	}
	public static int createStun(GbdGame game) {
		Entity stun = game.generateNewGameOnlyEntity();
		EntityShared.setName(stun, "stun");
		EntityVisual.setSource(stun, GbdServerVisualDefs.stunnedSrc);
		PieceShared.setPlayerName(stun, "N");
		PieceGbdShared.setGbdEntityType(stun, GbdEntityType.STUN_EFFECT);
		game.addGameEntity(stun, LocationOffBoard.theSingleLocationOffBoard);
		return EntityShared.getId(stun);
	}

	public static int createBolt(GbdGame game,float dirDeg) {
		Entity bolt = game.generateNewGameOnlyEntity();
		EntityShared.setName(bolt, "bolt");
		EntityVisual.setSource(bolt, GbdServerVisualDefs.boltSrc);
		// The single dirDeg value is wrapped in a Span for the rotation.
		EntityVisual.setRotationDegrees(bolt, new Span<Float>(dirDeg));
		PieceShared.setPlayerName(bolt, "N");
		game.addGameEntity(bolt, LocationOffBoard.theSingleLocationOffBoard);
		return EntityShared.getId(bolt);
	}

	/**
	 * Fills an entity that already exists and sets no id or location, so the caller supplies both.
	 * createSmellTrace is one such caller.
	 */
	public static void fillSmellTraceProperties(Entity smellTrace, String name, int smellIntensity, boolean hasHead,
			float dirDeg) {
		PiecePhysical.setSmellIntensity(smellTrace, smellIntensity);
		PieceGbdShared.setGbdEntityType(smellTrace, GbdEntityType.SMELL_TRACE);
		PieceGbdShared.setOnFloor(smellTrace);
		// hasHead picks one of two right-facing sprites, and the rotation then turns the sprite
		// toward dirDeg.
		SpriteSource source = hasHead ? GbdServerVisualDefs.smellTraceRightWithHead : GbdServerVisualDefs.smellTraceRight;
		EntityVisual.setRotationDegrees(smellTrace, new Span<Float>(dirDeg));
		EntityShared.setName(smellTrace, name);
		EntityVisual.setSource(smellTrace,source);
		PieceShared.setPlayerName(smellTrace, "N");
	}
	
	public static int createSmellTrace(GbdGame game,String name,int smell,boolean hasHead, float dirDeg) {
		Entity smellTrace = game.generateNewGameOnlyEntity();
		fillSmellTraceProperties(smellTrace,name,smell,hasHead,dirDeg);
		game.addGameEntity(smellTrace,LocationOffBoard.theSingleLocationOffBoard);
		return EntityShared.getId(smellTrace);
	}
	
	/**
	 * Unlike most game-time builders, the goat's head is placed at the caller's location instead
	 * of off board.
	 */
	public static int createGoatsHead(GbdGame game,ILocation where) {
		Entity goatshead = game.generateNewGameOnlyEntity();
		EntityShared.setName(goatshead, "goatshead");
		PieceGbdShared.setGbdEntityType(goatshead, GbdEntityType.GOATHEAD);
		PieceGbdShared.setOnFloor(goatshead);
		EntityVisual.setSource(goatshead,GbdServerVisualDefs.goatsheadSrc);
		PieceShared.setPlayerName(goatshead, "N");
		game.addGameEntity(goatshead, where);
		return EntityShared.getId(goatshead);
	}

	
	/**
	 * The caller supplies the sprite and the smell intensity; the entity is placed off board.
	 */
	public static int createStaticSmell(GbdGame game,String name,SpriteSource source,int smell) {
		Entity staticSmell = game.generateNewGameOnlyEntity();
		EntityShared.setName(staticSmell, name);
		PieceGbdShared.setGbdEntityType(staticSmell, GbdEntityType.STATIC_SMELL);
		EntityVisual.setSource(staticSmell,source);
		PiecePhysical.setSmellIntensity(staticSmell, smell);
		PieceShared.setPlayerName(staticSmell, "N");
		game.addGameEntity(staticSmell,LocationOffBoard.theSingleLocationOffBoard);
		return EntityShared.getId(staticSmell);
	}
	
	/**
	 * Game-time straw is placed directly at lob and gets the same 10.0 height as the scenario-time
	 * version.
	 */
	public static int createStraw(GbdGame game, LocationOnBoard lob) {
		Entity straw = game.generateNewGameOnlyEntity();
		EntityShared.setName(straw, "straw_at_" + lob.getCell());
		PieceGbdShared.setGbdEntityType(straw, GbdEntityType.STRAW);
		PieceShared.setHeight(straw,10.0);
		EntityVisual.setSource(straw, GbdServerVisualDefs.strawPileSrc);
		PieceShared.setPlayerName(straw, "N");
		game.addGameEntity(straw, lob);
		return EntityShared.getId(straw);
	}

	//Used at scenario creation (before game start)
	public static int createStraw(GainHTGGameView theState, GameIdProvider scenarioIdProvider, LocationOnBoard lob) {
		int id = scenarioIdProvider.nextId();
		Entity e = new Entity();
		EntityShared.setId(e, id);
		PiecePhysical.setLocation(e, (lob));
		EntityShared.setName(e, "straw_at_" + lob.getCell());
		PieceGbdShared.setGbdEntityType(e, GbdEntityType.STRAW);
		PieceShared.setHeight(e,10.0);
		EntityVisual.setSource(e, GbdServerVisualDefs.strawPileSrc);
		PieceShared.setPlayerName(e, "N");
		theState.addSharedEntity(e);
		return id;
	}

}
