/*
 * Tracks client-side edits to each piece's plan of steps, keyed by piece id. Each mutating method
 * first checks the model's order lock. It then records a snapshot of the untouched plan on the
 * first edit, changes the piece's live plan list in place, and tells every model listener. The
 * snapshots decide which plans count as new: getNewPlans gathers their current contents,
 * revertChangesInPlan restores one, and clearNewPlans drops them all.
 */
package com.elnezo.hexgain.client.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepEquip;
import com.elnezo.hexgain.shared.steps.StepGateIn;
import com.elnezo.hexgain.shared.steps.StepMove;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Plans {

	/**
	 * Maps a piece id to its plan as it was before the first edit since the last clear; a key
	 * being present is what makes the plan new.
	 */
	private final Map<Integer, ImmutableList<Step>> changedPlansOriginalCopies = new HashMap();

	private final Model model;

	public Plans(Model model) { this.model = model;	}

	/**
	 * Only move steps are sequential. removeOrder refuses them, so they leave a plan through
	 * trimLastOrder, clearPlan, a revert or a replace-all add.
	 */
	private boolean isStepSequential(Step step) {
		if (step instanceof StepMove) return true;
		return false;
	}

	/**
	 * Keeps only the first snapshot, so a revert after several edits goes back past all of them;
	 * it must run before the list is changed.
	 */
	private void markPlanAsChanged(int id) {
		if (changedPlansOriginalCopies.containsKey(id)) return;
		changedPlansOriginalCopies.put(id, getPlanReadonly(id));
	}

	// returns the piece's plan list, which is modified in place
	private List<Step> getPlanForMod(int id) {
		Entity e = model.getCurrentPieceById(id);
		return PieceShared.getPlan(e);
	}

	public void clearPlan(int id) {
		if (model.isOrdersLocked()) {
			model.getLogger().warn("cannot clear plan while orders are locked ("+model.getSubmitState()+")");
			return;
		}
		markPlanAsChanged(id);
		getPlanForMod(id).clear();
		notifyPlanChanged(id);
	}

	public void notifyPlanChanged(int id) {
		for (ModelListener listenr : model.modelListeners) {
			listenr.planChanged(id);
		}
	}

	/**
	 * Returns false when orders are locked or no snapshot exists; otherwise it copies the snapshot
	 * back and drops it, so hasNewPlan turns false.
	 */
	public boolean revertChangesInPlan(int id) {
		if (model.isOrdersLocked()) {
			model.getLogger().warn("cannot revert plan while orders are locked ("+model.getSubmitState()+")");
			return false;
		}
		if (!changedPlansOriginalCopies.containsKey(id)) return false;
		getPlanForMod(id).clear();
		getPlanForMod(id).addAll(changedPlansOriginalCopies.get(id));
		changedPlansOriginalCopies.remove(id);
		notifyPlanChanged(id);
		return true;
	}

	public void removeOrder(int id, Step step) {
		if (model.isOrdersLocked()) {
			model.getLogger().warn("cannot remove order while orders are locked ("+model.getSubmitState()+")");
			return;
		}
		if (isStepSequential(step)) {
			model.getLogger().error("can not remove sequential steps");
		} else {
			// Membership is checked before marking, so asking to remove a foreign step leaves the
			// plan unmarked.
			if (getPlanReadonly(id).contains(step)) {
				markPlanAsChanged(id);
				if (getPlanForMod(id).remove(step)) 
					notifyPlanChanged(id);
				else model.getLogger().error("step does not belong to this piece plan!");
			} else {
				model.getLogger().error("step does not belong to this piece plan!");
			}
		}
	}

	public static final int PLAN_APPEND = -1;
	public static final int PLAN_REPLACE_ALL = -2;

	/**
	 * PLAN_APPEND adds at the end, PLAN_REPLACE_ALL leaves the step alone in the plan, and any
	 * other index inserts: [A, B] with index 1 becomes [A, step, B], while an index below -2 or
	 * past the size makes List.add throw.
	 */
	public void addOrder(int id, Step step, int index) {
		if (model.isOrdersLocked()) {
			model.getLogger().warn("cannot add order while orders are locked ("+model.getSubmitState()+")");
			return;
		}
		markPlanAsChanged(id);
		if (index == PLAN_APPEND) // append
			getPlanForMod(id).add(step);
		else if (index == PLAN_REPLACE_ALL) { // replace
			getPlanForMod(id).clear();
			getPlanForMod(id).add(step);
		} else
			getPlanForMod(id).add(index,step);
		notifyPlanChanged(id);
	}

	// removes the last step of the plan if it is sequential
	public void trimLastOrder(int id) {
		if (model.isOrdersLocked()) {
			model.getLogger().warn("cannot trim order while orders are locked ("+model.getSubmitState()+")");
			return;
		}
		List<Step> plan = getPlanForMod(id);
		if (plan.size() > 0) {
			markPlanAsChanged(id);
			Step lastStep = plan.get(plan.size()-1);
			if (!isStepSequential(lastStep)) {
				model.getLogger().warn("don't trim non-sequential steps :" + lastStep);
			} else {
				plan.remove(lastStep);
				notifyPlanChanged(id);
			}
		} else {
			model.getLogger().warn("no plan to trim for piece : " + id);
		}
	}

	/**
	 * A plan edited and then reverted is left out, but one edited back to its old contents still
	 * counts.
	 */
	public ImmutableMap<Integer, ImmutableList<Step>> getNewPlans() {
		Map<Integer, ImmutableList<Step>> ret = new HashMap();
		for (int id : changedPlansOriginalCopies.keySet()) {
			ret.put(id, getPlanReadonly(id));
		}
		return ImmutableMap.copyOf(ret);
	}


	public ImmutableSet<Integer> getAllEquipPlanForGoblin(int id) {
		Set<Integer> equipped = new HashSet();
		Iterator iterator = getPlanReadonly(id).iterator();
		while (iterator.hasNext()) {
			Step s = (Step) iterator.next();
			if (s instanceof StepEquip) equipped.add(((StepEquip)s).getItemId());
		}
		return ImmutableSet.copyOf(equipped);
	}

	public ImmutableList<Step> getPlanReadonly(int id) {
		Entity e = model.getCurrentPieceById(id);
		return PieceShared.getPlanReadonly(e);
	}

	/**
	 * Untouched plans report false even when they start with a gate-in step.
	 */
	public final boolean isGatedIn(int uid) {
		if (!hasNewPlan(uid)) return false;
		ImmutableList<Step> plan = getPlanReadonly(uid);
		return (!plan.isEmpty() && (plan.get(0) instanceof StepGateIn));
	}

	/**
	 * Returns null unless isGatedIn holds, which also makes the cast of the first step succeed.
	 */
	public final ILocation getGateInTarget(int uid) {
		if (!isGatedIn(uid)) return null;
		ImmutableList<Step> plan = getPlanReadonly(uid);
		return ((StepGateIn)plan.get(0)).getGateInLocation();
	}

	public boolean hasNewPlan(int id) {
		return changedPlansOriginalCopies.containsKey(id);
	}

	/**
	 * Leaves the live plans as they are, so they become the new baseline and nothing can be
	 * reverted.
	 */
	public void clearNewPlans() {
		changedPlansOriginalCopies.clear();
	}

	public int getNumNewPlans() {
		return changedPlansOriginalCopies.size();
	}
}
