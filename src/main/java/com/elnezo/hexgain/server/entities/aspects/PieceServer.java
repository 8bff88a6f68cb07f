package com.elnezo.hexgain.server.entities.aspects;

import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PieceServer {
	private static final Logger logger = LoggerFactory.getLogger(PieceServer.class.getSimpleName());

	// server only   - entity may not be serializable
	private static final EntityKey<List<EventPieceAction>> PROP_IN_ACTION = EntityKey.of("ACT",List.class);
	
	/**
	 * there may be more than 1 active actions for a piece,, e.g. move - multi-cell, or peripheral action during move
	 * return - a list of all events that currently take action with this piece
	 * In case this is called to finish a specific action -prevent supports dependent actions (e.g. move => peripheral => move(continuation of the first move))
	 */
	public static List<EventPieceAction> getInAction(Entity entity){
		// Creates and stores an empty list on first access, so callers never get null and their
		// changes go straight into the entity's list.
		List <EventPieceAction> ret = entity.get(PROP_IN_ACTION); 
		if (ret==null) {
			ret = new LinkedList<>();
			entity.put(PROP_IN_ACTION,  ret);
		}
		return ret;
	}
	
	/**
	 * Registers one more running action; the list accepts duplicates, and null is rejected because
	 * ending an action goes through finishAction.
	 */
	public static void addInAction(Entity entity,EventPieceAction inAction) {
		entity.etrace("<timeNA>", "setting action:"+inAction);
		if (inAction == null)
			throw new RuntimeException("use finishAction");
		getInAction(entity).add(inAction);
	}
	
	public static void clearInAction(Entity entity) {
		// Drops the whole list; the next getInAction starts a fresh empty one.
		entity.remove(PROP_IN_ACTION);
	}
	

	/**
	 * Event.game is transient, so actions restored from storage need their game set again. An
	 * entity with no list is left as is, with no empty list created.
	 */
	public static void rehydrateActions(Entity entity,GainGame game) {
		List <EventPieceAction> actions = entity.get(PROP_IN_ACTION);
		if (actions!=null) {
			for (EventPieceAction action:actions) {
				action.setGame(game);
			}
		}
	}
	
	/*
	 * we could get executions of an action that has was finished before the completing period.
	 * For example, if the move was stopped  before the cell crossing - we have a Move for the full range followed by the interruption at the intermediate position.
	 * In such scenarios we should ignore actions in process that are not this action
	 */
	public static void finishAction(Entity entity,EventPieceAction action) {
		entity.etrace("<timeNA>", "finished "+action);
		//unregister
		if (!getInAction(entity).remove(action)) {
			logger.error("finished action "+action+ "  does not match any registered actions :"+getInAction(entity));
		}
		PieceServer.clearActionPlan(entity, action);
	}
	
	
	/**
	 * Only planned actions touch the plan. An empty plan or a missing step is reported through
	 * eerr, not thrown.
	 */
	private static void clearActionPlan(Entity entity,EventPieceAction action) {
		if (action.isPlanned()) {
			if (PieceShared.getPlan(entity).isEmpty())
				entity.eerr("<timeNA>", "finished planned action "+action+"  does not match last step - plan empty ");
			else if (!PieceShared.getPlan(entity).remove(action.getStep())) {
				entity.eerr("<timeNA>", "finished planned action "+action+" step "+action.getStep()+"  not found  in plan: "+PieceShared.getPlan(entity));
			}
			else entity.etrace("<timeNA>", "cleared step "+action.getStep());
		}
	}
}
