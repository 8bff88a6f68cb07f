/*
 * Builds timed lists of server events for smells, melee conflicts, crossbow shots, piece removal
 * and smell traces, which callers schedule on the game. Each visual entity is made through
 * EntityGenerator, brought onto the board with a fade-in, and later faded out to the single
 * off-board location. Start times are taken from the game's current time or chained from an
 * earlier event's end time, so each method's numbers set the order in which things play out.
 * createConflictEvents relies on stunGoblin, createConflictEffect and removeLoserEvents. Both
 * public smell-trace methods work out an intensity and hand off to leaveSmellTraceInternal.
 * stunGoblin changes goblin state at once rather than through an event.
 */
package com.elnezo.gbd.server;

import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gbd.server.events.EventGbdSound;
import com.elnezo.gbd.server.events.EventSmellTraceFadeOut;
import com.elnezo.gbd.shared.GbdSoundDefs;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.logic.ConflictAttackerInfo;
import com.elnezo.gbd.shared.logic.ConflictOpponentInfo;
import com.elnezo.gbd.shared.logic.ConflictResultMelee;
import com.elnezo.gbd.shared.logic.ConflictResultTreasureGrab;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.gbd.shared.logic.IConflictResult;
import com.elnezo.gbd.shared.logic.MoveResponseCrossbowLegal;
import com.elnezo.hexgain.server.events.Event;
import com.elnezo.hexgain.server.events.EventInventoryDrop;
import com.elnezo.hexgain.server.events.EventMove;
import com.elnezo.hexgain.server.events.EventMoveFadeIn;
import com.elnezo.hexgain.server.events.EventMoveFadeOut;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationOffBoard;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

import java.util.LinkedList;
import java.util.List;

public class EventsGenerator {
	
	/**
	 * Only used as a label in the kill log line of removeLoserEvents; createConflictEvents always
	 * passes MELEE.
	 */
	public static enum KillCause{
		MELEE,CROSSBOW,MORTAR_DIRECT,MORTAR_NEARBY,FIRE
	}

	/**
	 * Returns an empty list if the smell is already at the target location; otherwise the fade-out
	 * and fade-in are both 7 long.
	 */
	public static List<Event> moveSmell(GbdGame game, int smellId, ILocation to) {

		List<Event> newEvents = new LinkedList<Event>();
		Entity smell = game.getTheState().getPiece(smellId);
		ILocation from = PieceShared.getLocation(smell);
		
		if(from!=null && from.equals(to)){
			return newEvents;
		}
		
		// Both fade steps are 7 long. At time 100 the old spot fades out from 100, and the new one
		// fades in at 107.
		int timeOfSmellAppear = game.getCurrentTime() +7;//smell appears after the old one faded out
		
		EventMoveFadeOut fadeOut = null;
		if(from instanceof LocationOnBoard){
			// Only a smell that is on the board needs a fade-out; an off-board or null origin
			// skips straight to the fade-in.
			fadeOut = new EventMoveFadeOut(game.getCurrentTime(), game, null, smellId, LocationOffBoard.theSingleLocationOffBoard, 7);
			newEvents.add(fadeOut);
			game.gdbg("smell fades out:"+smellId);
		}
		if(to instanceof LocationOnBoard){
			EventMoveFadeIn fadeIn = new EventMoveFadeIn(timeOfSmellAppear, game, null, smellId, to, 7);
			
			if(fadeOut!=null){
				// When there is a fade-out, the fade-in is chained to it rather than put in the
				// list, so it runs after the fade-out finishes.
				fadeOut.appendNewFinishChainEvent(fadeIn);
			}else{
				newEvents.add(fadeIn);
			}

			game.gdbg("smell fades in:"+smellId);
		}
		// The remove-on-end flag is cleared unless the destination is the off-board singleton. A
		// smell that fades out only to reappear therefore keeps that flag off.
		if(fadeOut!=null){
			if(to == LocationOffBoard.theSingleLocationOffBoard){
				game.gdbg("smell terminated:"+smellId);
			}else{
				fadeOut.unsetRemoveOnEnd();
			}
		}
		
		return newEvents;
	}

	/**
	 * Returns every event of one melee conflict at a cell. Timing is relative to the current time,
	 * and events for the loser or the turn-back start when the conflict sprite begins to fade out.
	 */
	public static List<Event> createConflictEvents(GbdGame game,
			LocationOnBoard cell, IConflictResult conflictResult) {
		List<Event> newEvents = new LinkedList<Event>();

		Integer toRemove = null;
		ConflictAttackerInfo toTurnBack = null;
		boolean isTreasureTaken = conflictResult instanceof ConflictResultTreasureGrab;
		int startConflict = game.getCurrentTime();
		Integer modifiersId = null;
		
		if(isTreasureTaken){
			ConflictResultTreasureGrab grabResult = (ConflictResultTreasureGrab) conflictResult;
			Entity winnerEnt = game.getTheState().getPiece(grabResult.getGrabber());
			String winnerPlayer = PieceShared.getPlayerName(winnerEnt);
			
			game.glog("treasure grab. piece "+grabResult.getGrabber()+" grabbed "+grabResult.getTreasure()+" for "+winnerPlayer);
			toRemove = grabResult.getTreasure();
			throw new RuntimeException("treasures disabled");
		}else if(conflictResult instanceof ConflictResultMelee){
			ConflictResultMelee meleeResult = (ConflictResultMelee) conflictResult;
			
			// A feint stuns every other involved piece but keeps their plans. The attacker is then
			// sent back to where it came from.
			if(meleeResult.getConflictAttackerInfo().isFeign()){
				//attacker turns back
				toTurnBack = meleeResult.getConflictAttackerInfo();
				//stun other pieces, don't clear their plan 
				int attackerId = meleeResult.getConflictAttackerInfo().getPieceId();
				for(int goblinId:meleeResult.getInvolvedPieces().keySet()){
					if(goblinId != attackerId){
						stunGoblin(game, newEvents, goblinId, startConflict, false);
					}
				}
				
			}else if(meleeResult.isStunClash()){
				//stun all clashing pieces and order attacker to turn back.
				for(int goblinId:meleeResult.getInvolvedPieces().keySet()){
					stunGoblin(game, newEvents, goblinId, startConflict, true);
				}
				toTurnBack = meleeResult.getConflictAttackerInfo();
				
			}else{
				// Only in a plain melee result is a loser removed.
				toRemove = meleeResult.getLoser();
			}
			
			//surprised pieces play the surprise sound
			for(ConflictOpponentInfo cio: meleeResult.getInvolvedPieces().values()){
				if(cio.isSurprised()){
					newEvents.add(new EventGbdSound(game, startConflict, cio.getPieceId(), cell, GbdSoundDefs.goblinSurprise));
				}
			}
			
			// When modifiers exist, the modifier list fades in at the conflict start. The conflict
			// sprite is then pushed 10 later, for example from 100 to 110, so the list shows
			// first.
			if(!meleeResult.getModifiers().isEmpty()){
				//generate modifiers list and have it fade out after conflict.
				modifiersId = EntityGenerator.createMeleeModifiers(game,meleeResult.getModifiers());
				EventMoveFadeIn listFadeIn = new EventMoveFadeIn(startConflict, game, null, modifiersId, cell, 5);
				newEvents.add(listFadeIn);
				startConflict+=10;
			}
		}else{
			throw new RuntimeException("unexpected result type:"+conflictResult);
		}
		
		int startFadeOut = createConflictEffect(game, cell, newEvents,
				isTreasureTaken, startConflict);
		
		if(modifiersId!=null){
			// The modifier list fades out over 10, starting 15 after the conflict sprite starts
			// fading out.
			newEvents.add(new EventMoveFadeOut(startFadeOut+5+10, game, null, modifiersId, LocationOffBoard.theSingleLocationOffBoard,10));
		}
		
		if(toRemove != null){
			newEvents.addAll(
					removeLoserEvents(game, toRemove, startFadeOut, KillCause.MELEE) );
		}
		
		if(toTurnBack!=null){
			// The turn-back move uses the goblin's own move time from the game logic and begins
			// when the conflict sprite fades out.
			newEvents.add(new EventMove(startFadeOut, game, null, toTurnBack.getPieceId(),toTurnBack.getSourceLoc(), 
					game.getGbdGameLogic().getGoblinMoveTime(toTurnBack.getPieceId())));
		}
		
		game.glog("conflict at "+cell+ " info "+conflictResult+" events:"+newEvents);
		return newEvents;
	}

	/**
	 * Marks the goblin stunned right away. Only the sound and the overhead stun marker are
	 * deferred to startConflict.
	 */
	public static void stunGoblin(GbdGame game,List<Event> newEvents, int goblinId, int startConflict, boolean clearPlan) {
		Entity goblin = game.getTheState().getPiece(goblinId);
		PieceGbdShared.getGoblinState(goblin).setStunned(true);
		if(clearPlan){
			goblin.elog(GainGame.timeStr(game.getCurrentTime()), "stunned: plan cleared");
			PieceShared.getPlan(goblin).clear();
		}else {
			goblin.elog(GainGame.timeStr(game.getCurrentTime()), "stunned: plan preserved");
		}
		
		ILocation where = PieceShared.getLocation(goblin);
		// The sound needs a board cell, so a goblin that is not on the board gets the stun marker
		// but no sound.
		if(where instanceof LocationOnBoard){
			newEvents.add(new EventGbdSound(game, startConflict, goblinId, (LocationOnBoard)where, GbdSoundDefs.goblinStunned));
		}
		int stunId = EntityGenerator.createStun(game);
		// The stun marker is attached to the goblin's "overhead" slot, not to a cell.
		EventMoveFadeIn fadeIn = new EventMoveFadeIn(startConflict, game, null, stunId, new LocationAttached(goblinId, "overhead"), 5);
		newEvents.add(fadeIn);
	}


	/**
	 * Shows the conflict sprite at the cell and returns when it starts fading out, which is 20
	 * after its 5-long fade-in ends.
	 */
	private static int createConflictEffect(GbdGame game, LocationOnBoard cell,
			List<Event> newEvents, boolean isTreasureTaken,
			int startConflict) {
		int conflictId = EntityGenerator.createConflict(game, isTreasureTaken);
		EventMoveFadeIn fadeIn = new EventMoveFadeIn(startConflict, game, null, conflictId, cell, 5);
		newEvents.add(fadeIn);
		
		int startFadeOut = fadeIn.getEndTime()+20;
		EventMoveFadeOut fadeOut = new EventMoveFadeOut(startFadeOut, game, null, conflictId, LocationOffBoard.theSingleLocationOffBoard, 5);
		newEvents.add(fadeOut);
		if(!isTreasureTaken){
			newEvents.add(new EventGbdSound(game, startConflict, null , cell, GbdSoundDefs.melee1Sound));
		}
		return startFadeOut;
	}

	/**
	 * Adds the bolt's appear, fly and vanish events to the given list and returns the fade-out
	 * start, which is when the bolt reaches the target.
	 */
	public static int createCrossbowShootEvents(List<Event> events,GbdGame game, MoveResponseCrossbowLegal mrcl) {
		// The bolt sprite is turned toward the target. The angle from shooter cell to target cell
		// is converted to degrees for EntityGenerator.createBolt.
		double dirRadians = game.getTheState().getCellSpace().getAngleToCellCenterRadians(mrcl.getShooterCell(), mrcl.getTargetCell());
		float dirDeg = (float) Math.toDegrees(dirRadians);
		int boltId = EntityGenerator.createBolt(game, dirDeg);
		// The 0-length fade-in places the bolt on the shooter cell at once, and its priority is
		// raised after the flight start has been taken from its end time.
		EventMoveFadeIn fadeIn = new EventMoveFadeIn(game.getCurrentTime(), game, null, boltId, new LocationOnBoard(mrcl.getShooterCell()), 0);
		events.add(fadeIn);
		
		int startFlightTime = fadeIn.getEndTime()+0;
		fadeIn.incrementPriority();
		// The flight lasts 10 and starts when the fade-in ends.
		EventMove flight = new EventMove(startFlightTime, game, null, boltId, new LocationOnBoard(mrcl.getTargetCell()), 10);
		events.add(flight);
		
		int startFadeOut = flight.getEndTime();
		EventMoveFadeOut fadeOut = new EventMoveFadeOut(startFadeOut, game, null, boltId, LocationOffBoard.theSingleLocationOffBoard, 7);
		events.add(fadeOut);
		
		return startFadeOut;
	}

	/**
	 * The loser fades out over 5 from startFadeOut. If it carries a goat head, the head is dropped
	 * at the current time and the fade-out is chained after that drop instead of being added
	 * directly.
	 */
	public static List<Event> removeLoserEvents(GbdGame game, int toRemove, int startFadeOut, KillCause cause) {
		List<Event> newEvents = new LinkedList<Event>();
		EventMoveFadeOut loserFadeout = new EventMoveFadeOut(startFadeOut, game, null, toRemove, LocationOffBoard.theSingleLocationOffBoard, 5);
		
		Integer headId = game.getGbdGameLogic().getFirstItemOfType(toRemove, PieceGbdShared.GbdEntityType.GOATHEAD);
		if(headId!=null){
			EventInventoryDrop drophead = new EventInventoryDrop(game.getCurrentTime(), game, toRemove, headId,null);
			newEvents.add(drophead);
			drophead.appendNewFinishChainEvent(loserFadeout);
		}else{
			newEvents.add(loserFadeout);
		}

		Entity loser = game.getTheState().getPiece(toRemove);
		ILocation loc = PieceGbdShared.getLocation(loser);
					
		// A loser that is not on a board cell still gets its fade-out, but the death is logged as
		// an error and no death sound is made.
		if(loc instanceof LocationOnBoard == false){
			game.gerr("removed pice "+loser+" not on board");

		}else{
			game.glog(String.format("goblin killed id:%d cell:%d cause:%s",toRemove,((LocationOnBoard) loc).getCell(), cause));
			newEvents.add(new EventGbdSound(game, startFadeOut, toRemove , (LocationOnBoard)loc ,GbdSoundDefs.goblinDies));
		}
		return newEvents;
	}
	
	/**
	 * @param movingPiece
	 * @param from
	 * @param to
	 * @param onDest - leaving trace at the destination or at the source?
	 * @return
	 */
	public static List<Event> leaveSmellTraceIfShould(GbdGame game, Entity movingPiece, ILocation from, ILocation to, boolean onDest) {
		// Returns an empty list for a null piece, for either end off the board, or for a move onto
		// the same cell.
		List<Event> newEvents = new LinkedList<Event>();
		if(movingPiece == null){
			return newEvents;
		}
		if(!(from instanceof LocationOnBoard) || !(to instanceof LocationOnBoard)){
			return newEvents;
		}
		if(from.equals(to)){
			return newEvents;
		}
		
		int pieceId = EntityShared.getId(movingPiece);
		int smellIntensity = 0; 
		boolean hasHead = false;
		// A goblin's smell comes from its unseen properties and is raised to at least
		// goatsHeadSmell for each goat head it carries. A goat head moving alone smells at
		// goatsHeadSmell, and any other piece has no smell.
		if(PieceGbdShared.isGoblin(movingPiece)){
			GoblinUnseenProperties goblinUnseen = PieceGbdShared.getGoblinUnseen(movingPiece);
			if(goblinUnseen!=null){
				smellIntensity = goblinUnseen.getSmell();
			}
			for(Entity carried:game.getTheState().getInventoryEntities(pieceId)){
				if(PieceGbdShared.getGbdEntityType(carried) == PieceGbdShared.GbdEntityType.GOATHEAD){
					hasHead=true;
					smellIntensity = Math.max(smellIntensity, GbdGameLogic.goatsHeadSmell);
				}
			}
			
		}else if(PieceGbdShared.getGbdEntityType(movingPiece) == PieceGbdShared.GbdEntityType.GOATHEAD){
			hasHead=true;
			smellIntensity = GbdGameLogic.goatsHeadSmell;
		}
		// A zero or negative intensity leaves no trace.
		if(smellIntensity <=0){
			return newEvents;
		}
		
		// The name gives separate incoming and outgoing traces per piece, for example
		// "smell_trace_incoming_12" for piece 12 with onDest set.
		String name = "smell_trace_" +(onDest?"incoming_":"outgoing_")+ pieceId;
		
		return leaveSmellTraceInternal(game, name, (LocationOnBoard)from, (LocationOnBoard)to, onDest, smellIntensity, hasHead);
	}
	/**
	 * @param game
	 * @param name - name of smell entity. if smell traces of one goblin can overlap (e.g. because fade out is longer)
	 * then need to create different names. otherwise, second name will remove first one if it is still there.
	 * @param goblinId
	 * @param from
	 * @param to
	 * @param onDest
	 * @param smellIntensity
	 * @return
	 */
	public static List<Event> leaveSmellTrace(GbdGame game, String name,
			int goblinId, ILocation from, ILocation to, boolean onDest, int smellIntensity) {
		if(from instanceof LocationOnBoard == false || to instanceof LocationOnBoard == false){
			return new LinkedList<>();
		}
		
		// Carrying a goat head replaces the given intensity with goatsHeadSmell outright, whether
		// it was higher or lower.
		boolean hasHead = game.getGbdGameLogic().hasItemOfType(goblinId, PieceGbdShared.GbdEntityType.GOATHEAD);
		if(hasHead){
			smellIntensity = GbdGameLogic.goatsHeadSmell;
		}
		
		return leaveSmellTraceInternal(game, name, (LocationOnBoard)from, (LocationOnBoard)to, onDest, smellIntensity, hasHead);
	}
	
	/**
	 * Creates one trace entity, fades it in over 7 at the current time, and fades it out over 7
	 * after a hold of calcSmellTraceTime(intensity).
	 */
	private static List<Event> leaveSmellTraceInternal(GbdGame game, String name,
			LocationOnBoard from,LocationOnBoard to,boolean onDest,
			int smellIntensity,boolean hasHead){
		List<Event> newEvents = new LinkedList<Event>();
		
		if(from.equals(to))return newEvents;
		
		double dirRad = game.getTheState().getCellSpace().getAngleToCellCenterRadians(from.getCell(), to.getCell());
		float dirDeg = (float) Math.toDegrees(dirRad);
		
		LocationOnBoard smellLoc;
		// A trace at the destination is turned 180 degrees, so a 90 degree move is drawn at -90
		// degrees and points back toward the source.
		if(onDest){
			dirDeg-=180f;//mirror
			smellLoc = to;
		}else{
			smellLoc = from;
		}
		
		
		int smellId = EntityGenerator.createSmellTrace(game, name, smellIntensity, hasHead, dirDeg);
		EventMoveFadeIn fadeIn = new EventMoveFadeIn(game.getCurrentTime(), game, null, smellId, smellLoc, 7);
		newEvents.add(fadeIn);
		int startFadeOut = fadeIn.getEndTime()+GbdGameLogic.calcSmellTraceTime(smellIntensity);
		EventSmellTraceFadeOut fadeOut = new EventSmellTraceFadeOut(startFadeOut, game, null, smellId, LocationOffBoard.theSingleLocationOffBoard, 7);
		newEvents.add(fadeOut);
		return newEvents;
	}

}
