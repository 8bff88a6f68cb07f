/*
 * Turns player UI actions into planned steps for the player's pieces and validates each one before
 * it is stored. Most action methods share one pattern. With exec they refuse when the model cannot
 * play. They then check the command-point budget, ask a GbdGameLogic built for the current view
 * whether the action is legal, and, only when exec is set and the response is of the expected
 * legal subtype, append or insert a Step through model.getPlans().addOrder. Calling with exec
 * false is a dry run that returns the same response without touching the plan. The logic objects
 * come from a per-view cache, so their location tracker is rebuilt only when a view not yet cached
 * is seen.
 */
package com.elnezo.gbd.client;

import com.google.common.collect.ImmutableList;
import com.elnezo.gain.client.GameClientArgs;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.shared.GbdTweaks;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.logic.ConflictResultMelee;
import com.elnezo.gbd.shared.logic.CrossbowLogic;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.gbd.shared.logic.MortarLogic;
import com.elnezo.gbd.shared.logic.MoveResponseBurnLegal;
import com.elnezo.gbd.shared.logic.MoveResponseConflictExpected;
import com.elnezo.gbd.shared.logic.MoveResponseCrossbowLegal;
import com.elnezo.gbd.shared.logic.MoveResponseFeign;
import com.elnezo.gbd.shared.logic.MoveResponseHideLegal;
import com.elnezo.gbd.shared.logic.MoveResponseLoadLegal;
import com.elnezo.gbd.shared.logic.MoveResponseMortarLegal;
import com.elnezo.gbd.shared.logic.MoveResponseNimSuppress;
import com.elnezo.gbd.shared.logic.MoveResponseSwitchActionLegal;
import com.elnezo.gbd.shared.logic.MoveResponseThrowLegal;
import com.elnezo.gbd.shared.steps.GbdMoveMod;
import com.elnezo.gbd.shared.steps.StepBurn;
import com.elnezo.gbd.shared.steps.StepDisableNim;
import com.elnezo.gbd.shared.steps.StepHide;
import com.elnezo.gbd.shared.steps.StepLoadCrossbow;
import com.elnezo.gbd.shared.steps.StepLoadMortar;
import com.elnezo.gbd.shared.steps.StepSetSwitch;
import com.elnezo.gbd.shared.steps.StepThrowHead;
import com.elnezo.hexgain.client.controller.BasicController;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseIllegal;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepAttack;
import com.elnezo.hexgain.shared.steps.StepEquip;
import com.elnezo.hexgain.shared.steps.StepGateIn;
import com.elnezo.hexgain.shared.steps.StepMove;
import com.elnezo.hexgain.shared.steps.TargetDescCell;
import com.elnezo.hexgain.shared.steps.WeaponDesc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GbdController extends BasicController {
	public GbdController(GameClientArgs clientArgs, Model model) {
		super(clientArgs, model);
	}

	private static final Logger logger = LoggerFactory.getLogger(GbdController.class.getSimpleName());
	/**
	 * Charges command points only for a piece that does not yet have a new plan; later orders for
	 * an already planned piece pass without any cost check. Example: planned pieces cost 3, this
	 * piece costs 2, and the player has 4 trackers, so 3+2 > 4 and the result is false.
	 */
	private boolean verifyMoveCost(GbdGameLogic logic,Entity e){
		if (!model.getPlans().hasNewPlan(EntityShared.getId(e))){
			int currentCost = logic.getTotalMoveCost(model.getPlans().getNewPlans().keySet());
			int additionalUsage = logic.getCommandCost(e);
			int maxTrackerUsage = logic.getTotalCommandTrackers(model.getMyPlayerName());
			if (currentCost+additionalUsage > maxTrackerUsage){
				return false;
			}
		}
		return true;
	}
	/**
	 * Counts steps by their exact runtime class, so a subclass is counted under its own key and
	 * not under its parent. A null plan gives an empty map. The reverse loop does not affect the
	 * counts.
	 */
	private Map<Class<? extends Step>,Integer> stepTypeCount(ImmutableList<Step> plan){
		Map<Class<? extends Step>,Integer> ret = new HashMap<>();
		if (plan!=null) 
			for (int i=plan.size()-1;i>=0;i--) {
				Step s = plan.get(i);
				Integer cur = ret.get(s.getClass());
				if (cur==null) cur =0;
				cur++;
				ret.put(s.getClass(), cur);
			}
		return ret;
	}
	/**
	 * True when the plan holds any step kind other than equip, gate-in, move or nim-disable.
	 * Example: a plan of {StepMove, StepHide} leaves StepHide in the set and returns true.
	 */
	private boolean hasOnBoardNonMoveActions(Map<Class<? extends Step>,Integer> stepTypeCounts){
		Set<Class<? extends Step>> onBoard = new HashSet<>(stepTypeCounts.keySet());
		onBoard.remove(StepEquip.class);
		onBoard.remove(StepGateIn.class);
		onBoard.remove(StepMove.class);
		onBoard.remove(StepDisableNim.class);
		return onBoard.size() > 0 ;
	}
	/**
	 * Returns null when every check passes, because failedValidation is never reassigned; move
	 * relies on that null to go on to the game-logic check. The checks run in a fixed order and
	 * the first failure wins: turn state, ownership, command cost, other actions already planned,
	 * deployment, on-board equip, then speed.
	 */
	private MoveResponseIllegal clientSideMoveValidations(int piece){
		if (!model.canPlay()) return new MoveResponseIllegal("Cannot issue orders while waiting for turn resolution");
		MoveResponseIllegal failedValidation = null;
		GbdGameLogic logic = getLogic(model.getCurrentView());
		Entity e = model.getCurrentView().getPiece(piece);
		if (!model.getMyPlayerName().equals(PieceShared.getPlayerName(e))){
			return new MoveResponseIllegal("internal error:goblin not owned by player");
		}
		if (!verifyMoveCost(logic, e)){
			return new MoveResponseIllegal("not enough command points to move this goblin");
		}
		ImmutableList<Step> plan = model.getPlans().getPlanReadonly(piece);
		Map<Class<? extends Step>,Integer> stepTypeCounts = stepTypeCount(plan);
		// Read before the action check because the error log below uses it: such actions are
		// expected only for on-board pieces.
		boolean onBoard = PieceShared.isOnboard(e);
		if (hasOnBoardNonMoveActions(stepTypeCounts)){
			if (!onBoard) logger.error("should not even be possible to do this stuff off-board:"+e);
			return new MoveResponseIllegal(String.format("cant move when doing other stuff"));
		}
		// Any existing gate-in blocks a further move. An off-board piece can only deploy, and move
		// inserts its gate-in as the plan's first step.
		Integer numDeploy = stepTypeCounts.get(StepGateIn.class);
		if (numDeploy!=null) {
			if (onBoard) return new MoveResponseIllegal("internal error:cant deploy from board");
			return new MoveResponseIllegal("internal error:cant deploy more than once");
		}
		if (onBoard && stepTypeCounts.get(StepEquip.class)!=null){
			return new MoveResponseIllegal("cant move when equipping (grabbing) on board");
		}

		// The speed limit is enforced only under this tweak. Example: a goblin with speed 3 and 3
		// planned StepMove entries is refused; with 2 it may add a third.
		if (GbdTweaks.getClearPlansOnTurnEnd()){
			//otherwise the engine will drop plans as they update. in which case we dont bother honoring speed.
			Integer moveCount = stepTypeCounts.get(StepMove.class);
			if (moveCount==null) moveCount = 0;
			if (PieceGbdShared.isGoblin(e)){
				GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(e);
				if(moveCount>=gup.getSpeed()) return new MoveResponseIllegal(String.format("goblin with speed %d already has %d moves planned", gup.getSpeed(), moveCount));
			} else {
				// Only goblins are expected to hold moves, so a move count on any other piece is
				// treated as a broken invariant and thrown rather than returned as an illegal
				// response.
				if (moveCount>0) throw new RuntimeException("non goblin should not be able to update any plan.");
			}
		}
		return failedValidation;
	}
	@Override
	public IMoveResponse move(int piece,int cell) {
		//TODO render archer attacks.
		logger.trace("cell:"+cell);
		LocationOnBoard loc = new LocationOnBoard(cell);
		IMoveResponse moveResponse = clientSideMoveValidations(piece);
		GbdGameLogic logic = getLogic(model.getCurrentView());
		Entity e = model.getCurrentView().getPiece(piece);
		if (moveResponse==null) 
			moveResponse = logic.getMoveResponse(piece, model.getPlans().getPlanReadonly(piece),false,loc);		
		GbdMoveMod moveMod = null;
		if (moveResponse instanceof MoveResponseLegal)
		{
			int addAt=-1;
			//bingo - add step
			if (moveResponse instanceof MoveResponseConflictExpected mrce){
				if (mrce.getConflictResult() instanceof ConflictResultMelee){
					ConflictResultMelee crm = (ConflictResultMelee)mrce.getConflictResult();
					//by default not feigning. feigning is an extra interaction.
					moveMod = new GbdMoveMod(true, false, crm.getAttackerDelta());
				} 
			}
			Step newStep;
			if (PieceShared.isOnboard(e)){
				newStep = new StepMove(loc,moveMod);
			} else {
				// Position 0 puts the deployment at the front of the plan. On-board moves use -1.
				addAt=0;
				newStep = new StepGateIn(new LocationOnBoard(cell),false);
			}

			logger.info("move accepted:"+newStep + " e:"+e);
			//TODO use replace and a range here.
			model.getPlans().addOrder(piece,newStep,addAt);
		}
		return moveResponse;

	}

	//TODO think if can be done without getting bogged down in multiple calls. we can discard all state issues just by blowing away the cache when preparing stuff?
	Map<GainHTGGameView,GbdGameLogic> state2logicCache = new HashMap<>();
	//TODO do this only if something can MOVE to create the set, because can return false otherwise anyway need to somehow clear the set from this stuff on every turn change TODO make sure it keeps up with 'planStateHash'
	public GbdGameLogic getLogic(GainHTGGameView state){
		// Looks up by the given view but builds from and stores under model.getCurrentView().
		// Every caller here passes the current view, so both keys are the same.
		GbdGameLogic ret = state2logicCache.get(state);
		if (ret==null) {
			ret = new GbdGameLogic(model.getCurrentView());
			// The tracker is rebuilt before caching, so lookups such as getEntitiesByLocation see
			// the positions of this view.
			ret.getLocationTracker().rebuildFromState();
			state2logicCache.put(model.getCurrentView(), ret);
		}
		return ret;
	}

	/**
	 * Asks the logic whether the item can move into the goblin's inventory. The budget is checked
	 * against the goblin and not the item. replaceAll chooses insert position -2 instead of -1. A
	 * refusal is also shown to the player as a model message.
	 */
	public IMoveResponse equip(Integer itemId, Integer goblinId,boolean replaceAll) {
		GbdGameLogic logic = getLogic(model.getCurrentView());
		if (!verifyMoveCost(logic, model.getCurrentView().getPiece(goblinId))){
			return new MoveResponseIllegal("not enough command points to move this goblin");
		}
		IMoveResponse equipResponse = logic.getMoveResponse(itemId, model.getPlans().getPlanReadonly(goblinId),false,new LocationInInventory(goblinId));
		if (equipResponse instanceof MoveResponseLegal)
		{
			Step newStep = new StepEquip(itemId);
			model.getPlans().addOrder(goblinId,newStep,replaceAll ? -2 : -1);
		} else {
			//TODO use model.net.messages to do similar things to what updateYourView controller can do.
			model.addMessage("can't equip that:"+equipResponse);
		}
		return equipResponse;
	}
	/**
	 * Finds goat heads standing at the goblin's location. Returns null when there are none. When
	 * there are several it logs an error and returns whichever the set's iterator yields first.
	 */
	private Integer getHeadIdIfWithGoblin(Entity g){
		ILocation loc = PieceShared.getLocation(g);
		GbdGameLogic logic = getLogic(model.getCurrentView());
		Set<Integer> here = logic.getLocationTracker().getEntitiesByLocation(loc, GbdEntityFilters.goatheadOnly);
		if (here.isEmpty()) return null;
		if (here.size()!=1) logger.error("too many heads at:"+loc+ " heads:"+here);
		return here.iterator().next();
	}

	/**
	 * Matches exact step classes only, because stepTypeCount keys on getClass().
	 */
	public boolean hasStepOfType(int pieceId, Class<? extends Step> stepType) {
		ImmutableList<Step> plan = model.getPlans().getPlanReadonly(pieceId);
		Map<Class<? extends Step>, Integer> stepTypeCounts = stepTypeCount(plan);
		return stepTypeCounts.containsKey(stepType);
	}

	/**
	 * The turn-state check applies only to exec, so previews still work while waiting for
	 * resolution. The budget check runs in both modes. The load step takes the weapon id chosen by
	 * CrossbowLogic.
	 */
	public IMoveResponse loadCrossbow(int pieceId,boolean exec){
		if (exec && !model.canPlay()) return new MoveResponseIllegal("Cannot issue orders while waiting for turn resolution");		
		GbdGameLogic logic = getLogic(model.getCurrentView());
		if (!verifyMoveCost(logic, model.getCurrentView().getPiece(pieceId))){
			return new MoveResponseIllegal("not enough command points to move this goblin");
		}
		IMoveResponse loadResponse = CrossbowLogic.getLoadCrossbowResponse(logic, pieceId);
		if (exec && (loadResponse instanceof MoveResponseLoadLegal mrll)){
			Step newStep = new StepLoadCrossbow(mrll.getWeaponId());
			model.getPlans().addOrder(pieceId,newStep,-2);
		}
		return loadResponse;
	}
	/**
	 * Same flow as loadCrossbow, with MortarLogic choosing the weapon to load.
	 */
	public IMoveResponse loadMortar(int pieceId,boolean exec){
		if (exec && !model.canPlay()) return new MoveResponseIllegal("Cannot issue orders while waiting for turn resolution");		
		GbdGameLogic logic = getLogic(model.getCurrentView());
		if (!verifyMoveCost(logic, model.getCurrentView().getPiece(pieceId))){
			return new MoveResponseIllegal("not enough command points to move this goblin");
		}
		IMoveResponse loadResponse = MortarLogic.getLoadMortarResponse(logic, pieceId);
		if (exec && (loadResponse instanceof MoveResponseLoadLegal mrll)){
			Step newStep = new StepLoadMortar(mrll.getWeaponId());
			model.getPlans().addOrder(pieceId,newStep,-2);
		}
		return loadResponse;
	}
	/**
	 * action is passed to the logic, and the stored step uses the set flag and switch id returned
	 * in the legal response.
	 */
	public IMoveResponse setSwitch(int pieceId,boolean action, boolean exec){
		if (exec && !model.canPlay()) return new MoveResponseIllegal("Cannot issue orders while waiting for turn resolution");		
		GbdGameLogic logic = getLogic(model.getCurrentView());
		if (!verifyMoveCost(logic, model.getCurrentView().getPiece(pieceId))){
			return new MoveResponseIllegal("not enough command points to move this goblin");
		}
		//TODO validate - target is not a title node. is not shared with another player.
		IMoveResponse switchActionResponse = logic.getSwitchActionResponse(pieceId,action);
		if (exec && (switchActionResponse instanceof MoveResponseSwitchActionLegal mrsal)){
			Step newStep = new StepSetSwitch(mrsal.isSetAction(),mrsal.getSwitchId());
			model.getPlans().addOrder(pieceId,newStep,-2);
		}
		return switchActionResponse;
	}

	/**
	 * The hide step carries no parameters, so a legal response only needs its type checked.
	 */
	public IMoveResponse hide(int pieceId, boolean exec){
		if (exec && !model.canPlay()) return new MoveResponseIllegal("Cannot issue orders while waiting for turn resolution");		
		GbdGameLogic logic = getLogic(model.getCurrentView());
		if (!verifyMoveCost(logic, model.getCurrentView().getPiece(pieceId))){
			return new MoveResponseIllegal("not enough command points to move this goblin");
		}
		IMoveResponse hideResponse = logic.getHideResponse(pieceId);
		if (exec && (hideResponse instanceof MoveResponseHideLegal)){
			model.getPlans().addOrder(pieceId,new StepHide(),-2);
		}
		return hideResponse;
	}
	/**
	 * Same flow as hide, adding a parameterless burn step when legal.
	 */
	public IMoveResponse burn(int pieceId, boolean exec){
		if (exec && !model.canPlay()) return new MoveResponseIllegal("Cannot issue orders while waiting for turn resolution");		
		GbdGameLogic logic = getLogic(model.getCurrentView());
		if (!verifyMoveCost(logic, model.getCurrentView().getPiece(pieceId))){
			return new MoveResponseIllegal("not enough command points to move this goblin");
		}
		IMoveResponse burnResponse = logic.getBurnResponse(pieceId);
		if (exec && (burnResponse instanceof MoveResponseBurnLegal)){
			model.getPlans().addOrder(pieceId,new StepBurn(),-2);
		}
		return burnResponse;
	}

	/**
	 * The cost is not checked here directly. The exec path goes through equip, which checks it and
	 * uses replaceAll. The preview asks the logic about the head moving into the goblin's
	 * inventory with a null plan.
	 */
	public IMoveResponse takeHead(int pieceId,boolean exec){
		if (exec && !model.canPlay()) return new MoveResponseIllegal("Cannot issue orders while waiting for turn resolution");		
		Entity e = model.getCurrentPieceById(pieceId);
		if (!PieceGbdShared.isGoblin(e)) return new MoveResponseIllegal("internal error:non goblin cant take head");
		Integer headId = getHeadIdIfWithGoblin(e);
		if (headId!=null){
			if (exec) return equip(headId,pieceId,true);//the equip will take the head.
			return getLogic(model.getCurrentView()).getMoveResponse(headId, null, false, new LocationInInventory(pieceId));
		} else {
			return new MoveResponseIllegal("cant take head, it's not here."); 
		}
	}

	/**
	 * Throws the goblin's head at a board cell. The head id comes from the legal response, not
	 * from the caller.
	 */
	public IMoveResponse aimHead(int goblinId, int target,boolean exec){
		if (exec && !model.canPlay()) return new MoveResponseIllegal("Cannot issue orders while waiting for turn resolution");		
		GbdGameLogic logic = getLogic(model.getCurrentView());
		if (!verifyMoveCost(logic, model.getCurrentView().getPiece(goblinId))){
			return new MoveResponseIllegal("not enough command points to move this goblin");
		}
		IMoveResponse throwResponse = logic.getThrowHeadResponse(goblinId,new LocationOnBoard(target));
		if (exec && (throwResponse instanceof MoveResponseThrowLegal mrtr)){
			Step newStep = new StepThrowHead(mrtr.getHeadId(),new LocationOnBoard(target));
			model.getPlans().addOrder(goblinId,newStep,-2);
		}
		return throwResponse;
	}

	/**
	 * Returns null instead of an illegal response when the turn cannot be played or the budget
	 * fails, so callers must handle null. On exec one disable step is inserted at the front, and a
	 * new response adds one to the disabled count, because nmr was computed before the insert.
	 * Example: 0 of 2 becomes 1 of 2.
	 */
	public MoveResponseNimSuppress disableNim(int goblinId, boolean exec) {
		if (exec && !model.canPlay()) return null;		
		GbdGameLogic logic = getLogic(model.getCurrentView());
		if (!verifyMoveCost(logic, model.getCurrentView().getPiece(goblinId))){
			return null;
		}
		ImmutableList<Step> plan = model.getPlans().getPlanReadonly(goblinId);
		MoveResponseNimSuppress nmr = logic.canDisableNim(goblinId,plan);
		if (exec && nmr.canDisable()){
			Step newStep = new StepDisableNim(1);//suppress one feature for now
			model.getPlans().addOrder(goblinId,newStep,0);
			return new MoveResponseNimSuppress(nmr.getDisabled()+1,nmr.getTotal());
		}
		return nmr;
	}
	/**
	 * Returns null on the same failures as disableNim. Feigning edits the move modifier of an
	 * already planned attacking move in place instead of adding a step. The cast relies on move
	 * assigning a GbdMoveMod for melee moves.
	 */
	public MoveResponseFeign feign(int goblinId, boolean exec) {
		if (exec && !model.canPlay()) return null;		
		GbdGameLogic logic = getLogic(model.getCurrentView());
		if (!verifyMoveCost(logic, model.getCurrentView().getPiece(goblinId))){
			return null;
		}
		ImmutableList<Step> plan = model.getPlans().getPlanReadonly(goblinId);
		MoveResponseFeign mrf = logic.canFeign(plan);
		if (exec && mrf.canFeign()){
			((GbdMoveMod)mrf.getMoveToFeignAttack().getMoveMod()).setFeign();
			// The plan was changed by mutation rather than through addOrder, so the plan store has
			// to be told explicitly.
			model.getPlans().notifyPlanChanged(goblinId);
		}
		return mrf;
	}

	/**
	 * Asks the logic whether the piece already holds an item of the goat head type.
	 */
	public boolean hasHead(int selectedPieceId) {
		GbdGameLogic logic = getLogic(model.getCurrentView());
		return logic.hasItemOfType(selectedPieceId, PieceGbdShared.GbdEntityType.GOATHEAD);	
	}

	/**
	 * Checks only the shooting prerequisites for this piece; no target is involved.
	 */
	public boolean canShootCrossbow(int pieceId) {
		GbdGameLogic logic = getLogic(model.getCurrentView());
		IMoveResponse mr = CrossbowLogic.getCrossbowShootPrereqResponse(logic, pieceId);
		return (mr instanceof MoveResponseLegal);
	}
	/**
	 * Same prerequisite check as canShootCrossbow, done through MortarLogic.
	 */
	public boolean canShootMortar(int pieceId) {
		GbdGameLogic logic = getLogic(model.getCurrentView());
		IMoveResponse mr = MortarLogic.getMortarShootPrereqResponse(logic, pieceId);
		return (mr instanceof MoveResponseLegal);
	}
	/**
	 * The target piece is turned into its board cell, and the shot and the stored attack both aim
	 * at that cell rather than at the piece. Missing or off-board targets are refused.
	 */
	public IMoveResponse shootCrossbow(int shooterId, int targetPieceId,boolean exec) {
		if (exec && !model.canPlay()) return new MoveResponseIllegal("Cannot issue orders while waiting for turn resolution");		
		GbdGameLogic logic = getLogic(model.getCurrentView());
		Entity targetPiece = model.getCurrentPieceById(targetPieceId);
		if (targetPiece==null) {
			logger.error("cant find piece:"+targetPieceId);
			return new MoveResponseIllegal("internal error: cant shoot - target piece not on board");
		}
		ILocation targetLoc = PiecePhysical.getLocation(targetPiece);
		if (!(targetLoc instanceof LocationOnBoard)){
			logger.error("piece not on board:"+targetPiece);
			return new MoveResponseIllegal("internal error: cant shoot - target piece not on board");
		}
		int cellId = ((LocationOnBoard)targetLoc).getCell();
		// The shot response is computed before the budget check, but a budget failure still
		// replaces it with an illegal response.
		IMoveResponse mr=CrossbowLogic.getCrossbowShootResponse(logic, shooterId, cellId, false);
		if (!verifyMoveCost(logic, model.getCurrentView().getPiece(shooterId))){
			return new MoveResponseIllegal("not enough command points to move this goblin");
		}
		if (exec && mr instanceof MoveResponseCrossbowLegal mrcl){
			Step newStep = new StepAttack(new TargetDescCell(cellId),new WeaponDesc(mrcl.getCrossbowId()));
			model.getPlans().addOrder(shooterId,newStep,-2);						
		}
		return mr;
	}
	/**
	 * Unlike shootCrossbow, the mortar is aimed straight at a cell, so no target piece lookup is
	 * needed.
	 */
	public IMoveResponse shootMortar(int shooterId, int cellId,boolean exec) {
		if (exec && !model.canPlay()) return new MoveResponseIllegal("Cannot issue orders while waiting for turn resolution");		
		GbdGameLogic logic = getLogic(model.getCurrentView());
		IMoveResponse mr=MortarLogic.getMortarShootResponse(logic, shooterId, cellId, false);
		if (!verifyMoveCost(logic, model.getCurrentView().getPiece(shooterId))){
			return new MoveResponseIllegal("not enough command points to move this goblin");
		}
		if (exec && mr instanceof MoveResponseMortarLegal mrml){
			Step newStep = new StepAttack(new TargetDescCell(cellId),new WeaponDesc(mrml.getMortarId()));
			model.getPlans().addOrder(shooterId,newStep,-2);						
		}
		return mr;
	}
}
