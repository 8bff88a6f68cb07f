/*
 * Drives one cycle of piece actions. Each execution picks one piece with a plan, schedules its
 * next action and re-attaches itself to that action's finish, repeating until no piece qualifies
 * and the turn is ended. Before picking, it defers to the game's last in-cycle event time and
 * yields while releaseCycleBoundaryEvents reports a release. Treasures with a plan come before
 * goblins; goblins are ranked by nimbleness minus a penalty from the moveCount map, which this
 * same instance keeps across all its re-executions.
 */
package com.elnezo.gbd.server.events;

import com.google.common.collect.ImmutableList;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.server.EventsGenerator;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.shared.GbdTweaks;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.steps.StepDisableNim;
import com.elnezo.hexgain.server.entities.aspects.PieceServer;
import com.elnezo.hexgain.server.events.Event;
import com.elnezo.hexgain.server.events.EventEndTurn;
import com.elnezo.hexgain.server.events.EventMove;
import com.elnezo.hexgain.server.events.EventMoveFadeOut;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.shared.entities.EntityFilter;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationOffBoard;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepMove;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GbdCycleEvent extends GbdEventBase {

	private static final long serialVersionUID = 1L;
	/**
	 * Passes an entity when its in-action collection from PieceServer is non-empty.
	 */
	static class InAction implements EntityFilter{
		@Override
		public boolean pass(Entity entity) {
			return !PieceServer.getInAction(entity).isEmpty();
		}
	}
	static final transient InAction inAction = new InAction();
	/**
	 * Counts the move or delay actions scheduled for each piece id during this cycle; it is
	 * compared against goblin speed and adds to the ranking penalty.
	 */
	private final Map<Integer,Integer> moveCount = new HashMap<Integer,Integer>();
	/**
	 * Kept so onCycleEnd can tell whether the cycle ended on the event's very first run.
	 */
	private final int firstExecutionTime;
	
	public GbdCycleEvent(int _time, GbdGame gbdGame) {
		super(_time,-100,gbdGame);
		this.firstExecutionTime = _time;
	}

	@Override
	public ChangeSet execute() throws GainServerException {
		ChangeSet nullRet = null;
		int lastInCycleEventTime = gbdGame.getLastInCycleEventTime();
		// When in-cycle events are scheduled later than now, the event jumps to that time and
		// re-queues, so no piece is picked until they are past.
		if(lastInCycleEventTime > getTime()){
			gbdGame.glog("GbdCycleEvent:"+hashCode()+" rescheduling to:"+lastInCycleEventTime);
			setTime(lastInCycleEventTime);
			gbdGame.getEventQueue().add(this);
			return nullRet;
		}
		// A true result means boundary events were released; the event re-queues itself and picks
		// only on a later run.
		if(gbdGame.releaseCycleBoundaryEvents(false)){
			gbdGame.getEventQueue().add(this);
			return nullRet;
		}
		
		List<Entity> piecesInAction = gbdGame.getTheState().getEntities(inAction);
		if(!piecesInAction.isEmpty()){
			// Only goblins still in action are reported as errors; other in-action pieces are
			// ignored.
			for(Entity pia : piecesInAction){
				if(PieceGbdShared.isGoblin(pia)){
					gbdGame.gerr("goblin in-action on cycle start: "+pia);
				}
			}
		}
		Integer p =getArbitraryUndeployedTreasure();
		if(p==null)p = findNextGoblinWithPlan();
		if(p==null){
			// With nothing left to pick, one final release is tried with true; the cycle ends only
			// when that releases nothing.
			if(gbdGame.releaseCycleBoundaryEvents(true)){
				gbdGame.getEventQueue().add(this);
				return nullRet;
			}
			onCycleEnd();
			return nullRet;
		}
		EventPieceAction epa = new GbdPieceAiUtils(gbdGame).scheduleNext(p);
		// A null result means the plan could not be scheduled. The event is then re-queued
		// directly, and no move is counted.
		if(epa == null)
		{
				gbdGame.glog("GbdCycleEvent : rescheduling immediately, failed to execute plan for goblin/treasure "+p);
				gbdGame.getEventQueue().add(this);
		}else{
			// Only moves and delays count toward the speed limit and the penalty; other actions
			// are free.
			if((epa instanceof EventMove) || (epa instanceof EventDelay))increaseMoveCount(p);
			gbdGame.glog("GbdCycleEvent : rescheduling after action finish "+epa);
			// Chaining to the action's finish makes the next pick wait until that action
			// completes.
			epa.appendNewFinishChainEvent(this);
		}
		return null;
	}
	private void onCycleEnd() {
		// Example: if the cycle ends on the first run at time 100, the end turn goes at 110; on
		// any later run it starts at the current time. Later fade-outs can push it further.
		int endTurnTime = (firstExecutionTime==getTime()) ? getTime()+10 :getTime();
		if(GbdTweaks.getClearPlansOnTurnEnd()){
			gbdGame.glog("clearing surplus plans");
			for(Entity e:gbdGame.getTheState().getEntities(EntityFilter.withPlan)){
				gbdGame.glog("clearing surplus plan for:"+e);
				PieceShared.getPlan(e).clear();
			}
			for(Entity e:gbdGame.getTheState().getEntities(GbdEntityFilters.GoblinOnly)){
				if(PieceGbdShared.getGoblinState(e).isStunned()){
					e.elog(GainGame.timeStr(gbdGame.getCurrentTime()), "un-stunned");
					PieceGbdShared.getGoblinState(e).setStunned(false);
				}
				if(PieceGbdShared.getGoblinState(e).isFeignMode()){
					e.eerr(GainGame.timeStr(gbdGame.getCurrentTime()), "should have unset feign mode on move end");
				}
			}
			
			for(Entity e : gbdGame.getTheState().getEntities(GbdEntityFilters.StunEffects)){
				EventMoveFadeOut fadeOut=new EventMoveFadeOut(getTime(), gbdGame, null, EntityShared.getId(e), LocationOffBoard.theSingleLocationOffBoard, 5);
				gbdGame.getEventQueue().add(fadeOut);
				// The end of the turn is pushed past every stun-effect fade-out, so those
				// fade-outs finish first.
				if(fadeOut.getEndTime() > endTurnTime)endTurnTime = fadeOut.getEndTime();
			}
		}
		for(Entity straw : gbdGame.getTheState().getEntities(GbdEntityFilters.StrawOnly)){
			// Only straw on a big fire that is on the board can kill goblins standing on it.
			if(!PieceGbdShared.isBigFire(straw))continue;
			ILocation strawLoc = PieceShared.getLocation(straw);
			if (!(strawLoc instanceof LocationOnBoard)) continue;
			for(int gobId : new ArrayList<>(gbdGame.getGbdGameLogic().getGoblinsAt(strawLoc))){
				gbdGame.glog("killing goblin "+gobId+" lingering in raging fire at "+strawLoc);
				List<Event> killEvents = EventsGenerator.removeLoserEvents(gbdGame, gobId, getTime(), EventsGenerator.KillCause.FIRE);
				gbdGame.getEventQueue().addAll(killEvents);
				for(Event ke : killEvents){
					if(! (ke instanceof EventMoveFadeOut))continue;
					EventMoveFadeOut fadeOut = (EventMoveFadeOut)ke;
					// Only fade-out events among the kill events move the end-turn time.
					if(fadeOut.getEndTime() > endTurnTime)endTurnTime = fadeOut.getEndTime();
				}
			}
		}
		gbdGame.glog("GbdCycleEvent : no more goblins/treasure with plan. scheduling end turn event at "+endTurnTime);
		gbdGame.getEventQueue().add(new EventEndTurn(endTurnTime,gbdGame));
	}

	private void increaseMoveCount(int g) {
		Integer mc = getMoveCountSafe(g);
		mc++;
		moveCount.put(g, mc);
		gbdGame.glog("GbdCycleEvent : goblin "+g+" move count : "+mc);
	}

	private Integer getArbitraryUndeployedTreasure() { 
		List<Entity> deployingTreasures = gbdGame.getTheState().getEntities(GbdEntityFilters.treasuresWithPlan);
		// Takes the first match in state order, with no ranking among treasures.
		return deployingTreasures.isEmpty() ? null : EntityShared.getId(deployingTreasures.get(0));
	}

	/**
	 * Ids with no entry count as zero moves.
	 */
	private int getMoveCountSafe(int pid) {
		Integer mc = moveCount.get(pid);
		if(mc==null)mc=0;
		return mc;
	}

	private Integer findNextGoblinWithPlan() throws GainServerException {
		Integer ret = null;
		int highestNimWithPlan = Integer.MIN_VALUE;
		for(Entity eg : gbdGame.getTheState().getEntities(GbdEntityFilters.goblinsWithPlan)){
			int g=EntityShared.getId(eg);
			ImmutableList<Step> plan = PieceShared.getPlanReadonly(eg);
			if(plan.isEmpty()){
				gbdGame.gerr("internal error : should not get goblin w/o plan here");
				continue;
			}
			GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(eg);
			int spd = gup.getSpeed();
			int mc = getMoveCountSafe(g);
			// A goblin that has used up its speed is skipped only when its next step is a move or
			// StepDisableNim; other steps remain eligible.
			if(mc >= spd && (plan.get(0) instanceof StepMove || plan.get(0) instanceof StepDisableNim))continue;
			Integer currentPenalty = mc * 10;
			if(currentPenalty==null)currentPenalty=0;
			// Example: nimbleness 3 gives 3*10+4-3 = 31; after two counted moves the penalty is
			// 20, leaving 11. A tie keeps the earlier goblin, because only a strictly greater
			// score replaces it.
			int nim = gup.getNimbleness() * 10 + 4 - gup.getNimbleness() ;
			nim -= currentPenalty.intValue();
			if(nim>highestNimWithPlan){
				highestNimWithPlan = nim;
				ret = g;
			}
		}		
		return ret;
	}


	@Override
	protected String myToString() {
		return "[GbdCycleEvent]";
	}

}
