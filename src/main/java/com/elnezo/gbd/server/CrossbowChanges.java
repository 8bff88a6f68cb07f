/*
 * Handles crossbow actions on the server: loading, firing and resolving where a bolt lands. attack
 * checks a shot against the shared crossbow logic. If the shot is legal, shoot unloads the weapon,
 * and attack then queues bolt-flight events followed by a hit event for the target cell. load
 * reverses what shoot does to the ready flag and the sprite. shoot and load add their effects to a
 * ChangeSet the caller passes in, while hit returns new events and changes no state itself. Each
 * visual change uses the next value of the game's event tick.
 */
package com.elnezo.gbd.server;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.EntityVisualViewChange;
import com.elnezo.gbd.server.EventsGenerator.KillCause;
import com.elnezo.gbd.server.events.EventGbdSound;
import com.elnezo.gbd.server.events.EventHit;
import com.elnezo.gbd.server.events.EventHit.HitType;
import com.elnezo.gbd.shared.GbdSharedVisualDefs;
import com.elnezo.gbd.shared.GbdSoundDefs;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.logic.CrossbowLogic;
import com.elnezo.gbd.shared.logic.MoveResponseCrossbowLegal;
import com.elnezo.hexgain.server.events.Event;
import com.elnezo.hexgain.shared.changes.PieceVisualChange;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;
import com.elnezo.hexgain.shared.steps.TargetDescCell;

import java.util.LinkedList;
import java.util.List;

public class CrossbowChanges {

	/**
	 * Unloads the crossbow for a shot and appends the sound and sprite change to ret. The sound is
	 * placed at the shooter's cell, not the target cell.
	 */
	private static void shoot(int shooter, GbdGame game, int cell, int crossbowId, ChangeSet ret) {
		Entity crossbow = game.getTheState().getPiece(crossbowId);
		if (crossbow == null) {
			game.gerr("cant find crossbow: " + crossbowId);
			return;
		}
		// setReady reports whether the flag actually changed. False means the crossbow was already
		// unloaded; this is only logged, and the shot still goes ahead.
		boolean stateChanged = PieceGbdShared.setReady(crossbow, false);
		if (!stateChanged)
			game.gerr("crossbow was not loaded ? " + crossbow);
		// apply a crossbow shot sound
		game.applyGbdSound(shooter, new LocationOnBoard(cell), GbdSoundDefs.crossbowShotSound, ret);

		// change visual
		EntityVisualViewChange evvc = new EntityVisualViewChange(crossbowId);
		EntityVisual.setSource(evvc.getDelta(),
				GbdSharedVisualDefs.getSource(GbdSharedVisualDefs.crossbowUnloadedSrc, true));
		// getAndIncrement gives each visual change its own tick value, so changes made at the same
		// game time keep a distinct order.
		PieceVisualChange pvc = new PieceVisualChange(game.getCurrentTime(), crossbowId,
				game.eventTick().getAndIncrement(), evvc);
		game.applyPieceVisualChange(pvc, ret);
	}

	public static void load(GbdGame game, int crossbowId, ChangeSet ret) {
		Entity crossbow = game.getTheState().getPiece(crossbowId);
		if (crossbow == null) {
			game.gerr("cant find crossbow: " + crossbowId);
			return;
		}
		// A crossbow that is already loaded only produces a log entry; the sound and sprite change
		// are still applied.
		boolean stateChanged = PieceGbdShared.setReady(crossbow, true);
		if (!stateChanged)
			game.gerr("crossbow already loaded ? " + crossbow);

		// apply a crossbow load sound
		LocationOnBoard shooterLoc = game.getLogic().getOnBoardLocationByInventoryItem(crossbowId);
		if (shooterLoc == null) {
			game.gerr("cant find on-board location of goblin carrying crossbow: " + crossbowId);
		}
		game.applyGbdSound(crossbowId, shooterLoc, GbdSoundDefs.crossbowLoadSound, ret);

		// change visual
		EntityVisualViewChange evvc = new EntityVisualViewChange(crossbowId);
		EntityVisual.setSource(evvc.getDelta(),
				GbdSharedVisualDefs.getSource(GbdSharedVisualDefs.crossbowLoadedSrc, true));
		PieceVisualChange pvc = new PieceVisualChange(game.getCurrentTime(), crossbowId,
				game.eventTick().getAndIncrement(), evvc);
		game.applyPieceVisualChange(pvc, ret);
	}
	
	/**
	 * Returns only the immediate changes. An illegal shot returns an empty ChangeSet and queues no
	 * events.
	 */
	public static ChangeSet attack(GbdGame game, TargetDescCell tdc, int weaponId, int attacker) {
		ChangeSet ret = new ChangeSet();
		IMoveResponse amr = CrossbowLogic.getCrossbowShootResponse(game.getGbdGameLogic(), attacker,
				tdc.getCellId(), true);
		game.glog(String.format("attack attacker:%d target cell:%d result:%s",attacker,tdc.getCellId(),amr));
		if (amr instanceof MoveResponseLegal) {
			// A legal response of any type other than the crossbow-specific one is treated as a
			// programming error and throws.
			if (!(amr instanceof MoveResponseCrossbowLegal))
				throw new RuntimeException("unsupported attack result:" + amr);
			MoveResponseCrossbowLegal mrcl = (MoveResponseCrossbowLegal) amr;
			int crossbowId = mrcl.getCrossbowId();
			// The crossbow picked by the logic must be the weapon the caller named. A mismatch
			// throws before any state is changed.
			if (crossbowId != weaponId)
				throw new RuntimeException("crossbow ID mismatch (client/calculated)");

			// shoot the crossbow
			CrossbowChanges.shoot(attacker, game, mrcl.getShooterCell(), crossbowId, ret);

			// create crossbow shoot events to server
			List<Event> shootEvents= new LinkedList<Event>();
			// Fills shootEvents with the flight events; the returned value becomes the time of the
			// hit event added next.
			int endBoltFlight = EventsGenerator.createCrossbowShootEvents(shootEvents,game,mrcl);
			// create crossbow shoot hit event 
			shootEvents.add(new EventHit(endBoltFlight, game, mrcl.getTargetCell(), mrcl.getOptionalTargetPiece(),
					HitType.CrossbowHit));
			// The flight and hit events reach the queue together, after shoot has already unloaded
			// the crossbow.
			game.getEventQueue().addAll(shootEvents);
			
			
		} else {
			game.gtrace("attack check failed");
		}

		return ret;
	}
	
	/**
	 * Decides the outcome at cellId for the given time. No target is a miss. A target that is no
	 * longer among the goblins in the cell is also a miss. A target still in the cell is hit
	 * unless it carries a shield.
	 */
	public static List<Event> hit(GbdGame gbdGame, int cellId, Integer optionalTarget, int time){
		List<Event> newEvents = new LinkedList<Event>();
		boolean isHit;
		// check if an unshielded target is still in target cell and if so - shoot it
		if (optionalTarget == null) {
			gbdGame.glog(String.format("shot on empty cell: %d",cellId));
			// nothing to hit
			isHit = false;
		} else if (!gbdGame.getGbdGameLogic().getLocationTracker().getEntitiesByLocation(new LocationOnBoard(cellId),
				GbdEntityFilters.GoblinOnly)
				.contains(optionalTarget)) {
			gbdGame.glog(String.format("shot missed: goblin %d left cell %d",optionalTarget,cellId));
			isHit=false;
			// the goblin might left the cell - notify him
			ILocation now = PieceShared.getLocation(gbdGame.getTheState().getPiece(optionalTarget));
			// The miss sound is sent only if the goblin is still on the board, and it plays at its
			// current location rather than the target cell.
			if (now instanceof LocationOnBoard)
				newEvents.add(new EventGbdSound(gbdGame, time, optionalTarget, (LocationOnBoard) now,GbdSoundDefs.goblinMissedMe));
		} else {
			boolean hasShield = gbdGame.getGbdGameLogic().hasItemOfType(optionalTarget, GbdEntityType.SHIELD);
			isHit = !hasShield;
			if (!isHit)
				newEvents.add(new EventGbdSound(gbdGame, time, optionalTarget, new LocationOnBoard(cellId),GbdSoundDefs.goblinMissedMe));
		}
		// hit wood sound at cell. this can happen whether we hit the goblin or not
		newEvents.add(new EventGbdSound(gbdGame, time, optionalTarget, new LocationOnBoard(cellId), GbdSoundDefs.crossbowHitWoodSound));
		if (isHit) {
			gbdGame.glog(String.format("goblin %d shot w/o shield and removed",optionalTarget));
			// Only an unshielded goblin still in the cell gets removal events, tagged with the
			// crossbow kill cause.
			newEvents.addAll(EventsGenerator.removeLoserEvents(gbdGame, optionalTarget, time, KillCause.CROSSBOW));
		}
		return newEvents;
	}
}
