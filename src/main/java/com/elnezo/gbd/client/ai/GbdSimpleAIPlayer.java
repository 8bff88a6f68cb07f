/*
 * Drives a simple random AI player. On turn 1 it deploys piecebox goblins to random cells of its
 * deployment zone and equips each deployed goblin with random items. On later turns it tries to
 * move its on-board goblins to random neighbouring cells. Every attempt goes through the
 * controller, and only a MoveResponseLegal answer counts, so failed random picks are logged and
 * skipped.
 */
package com.elnezo.gbd.client.ai;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.client.GbdController;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.hexgain.client.ai.AIPlayerBase;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseIllegal;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;
import com.elnezo.hexgain.shared.space.CellSpace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class GbdSimpleAIPlayer extends AIPlayerBase {

	private static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(
			GbdSimpleAIPlayer.class.toString());
	private final Random rand = new Random();
	/**
	 * The count is checked with > after it is incremented, so the loop stops at the fifth
	 * successful deployment.
	 */
	private final int MAX_TO_DEPLOY = 4;
	/**
	 * Same check as deployment: moving stops after the third legal move.
	 */
	private final int MAX_TO_MOVE = 2;

	@Override
	protected boolean move() {
		// The turn number alone picks the phase: turn 1 deploys, and every other turn moves.
		int turnNumber = ViewVar.getTurnNumber(model.getCurrentView().getVariableViewEntity());
		if (turnNumber==1) {
			Set<Integer> dz = model.getMyCurrentDeploymentZone();
			if (dz==null) throw new RuntimeException("no deployment zone for ai player:"+this);
			// Copied to a list so tryRandomDeploy can pick a cell by random index.
			List<Integer> dzAsList = new ArrayList<Integer>(dz);
			deploySome(turnNumber, dzAsList);
		} else {
			moveSomeGoblins(turnNumber);
		}
		return true;
	}

	private void moveSomeGoblins(int turnNumber) {
		if (turnNumber<=1) logger.error("move should not be available before turn 2 (GBD logic)");
		int numMoved = 0;
		for (Entity e : model.getMineOnBoardPieces()) {
			if (!PieceGbdShared.isGoblin(e)) continue;
			int id = EntityShared.getId(e);
			// The cast relies on getMineOnBoardPieces returning pieces whose location is a
			// LocationOnBoard.
			LocationOnBoard lob = (LocationOnBoard) PiecePhysical.getLocation(e);
			CellSpace cs = model.getCurrentView().getCellSpace();
			int[] n = cs.getNeighbours(lob.getCell());
			// If a cell had no neighbours, nextInt(0) would throw IllegalArgumentException.
			int nIndex = rand.nextInt(n.length);
			int cell = n[nIndex];
			IMoveResponse move = controller.move(id, cell);
			logger.info("attempted move of "+id+" to "+cell+" res:"+move);
			if (move instanceof MoveResponseLegal) {
				numMoved++;
				if (numMoved>MAX_TO_MOVE) return;
			}
		}
	}

	private void deploySome(int turnNumber, List<Integer> dz) {
		if (turnNumber!=1) logger.error("deploy should only be available in turn 1 (GBD logic)");
		int numDeployed = 0;
		List<Entity> goblinsInPiecebox = model.getCurrentView().getEntities(GbdEntityFilters.goblinsInPiecebox);
		Set<Integer> alreadyEquipped = new HashSet<>();
		// Per-type remaining equip counts shared by all goblins deployed this turn; types absent
		// from the map have no limit.
		Map<PieceGbdShared.GbdEntityType, Integer> remainingLimitForType = new HashMap<>();
		remainingLimitForType.put(PieceGbdShared.GbdEntityType.LANTERN,1);
		for(Entity e:goblinsInPiecebox) {
			IMoveResponse deploy = tryRandomDeploy(dz, e);
			if (!(deploy instanceof MoveResponseLegal))
				continue;
			int goblinId = EntityShared.getId(e);
			// Equipping is tried only after a legal deploy, so goblins left in the piecebox get no
			// items.
			int successEquip = tryRandomEquipMultipleTimes(goblinId, alreadyEquipped,remainingLimitForType);
			numDeployed++;
			logger.info("deployed : " + goblinId+" equip#"+successEquip);
			if (numDeployed > MAX_TO_DEPLOY)
				break;
		}
	}

	private void deployChest(List<Integer> dz) {
		List<Entity> chests = model.getCurrentView().getEntities(GbdEntityFilters.getFriendlyTreasureFilter(model.getMyPlayerName()));
		if (!chests.isEmpty()) {
			int r;
			// Up to five random cells are tried for the first chest only; r equals 5 after the
			// loop only if every try was illegal.
			for (r = 0; r < 5; r++) {
				IMoveResponse deploy = tryRandomDeploy(dz, chests.get(0));
				if (deploy instanceof MoveResponseLegal)
					break;
			}
			if (r==5) logger.error("failed to deploy AI chest");
		} else {
			logger.error("no chests for AI");
		}
	}

	/**
	 * Makes three independent random equip attempts and returns how many were legal, from 0 to 3.
	 */
	private int tryRandomEquipMultipleTimes(int goblinId, Set<Integer> alreadyEquipped, Map<PieceGbdShared.GbdEntityType, Integer> remainingLimitForType) {
		int maxEquipAttempts = 3;
		int successEquip = 0;
		for (int i=0; i<maxEquipAttempts;i++) {
			IMoveResponse equipResponse = tryRandomEquip(goblinId, alreadyEquipped,remainingLimitForType);
			if (equipResponse instanceof MoveResponseLegal)
				successEquip++;
			else
				logger.info("failed equip :"+equipResponse);
		}
		logger.info("equipped "+successEquip+" items to "+goblinId);
		return successEquip;
	}

	private IMoveResponse tryRandomEquip(int goblinId, Set<Integer> alreadyEquipped, Map<PieceGbdShared.GbdEntityType, Integer> remainingLimitForType) {
		List<Entity> items = model.getCurrentView().getEntities(
				GbdEntityFilters.getMineEquippableItems(model.getMyPlayerName(), alreadyEquipped));
		// An empty item list returns an illegal response instead of throwing, so the caller just
		// counts a failure.
		if (items.isEmpty()) {
			return new MoveResponseIllegal("AI internal error : no items to equip");
		}
		int randomItemIndex = rand.nextInt(items.size());
		Entity item = items.get(randomItemIndex);
		int randomItemId = EntityShared.getId(item);
		PieceGbdShared.GbdEntityType type = PieceGbdShared.getGbdEntityType(item);
		// check the per-type limit before equipping, so a limited item is never equipped past it
		Integer curCount = remainingLimitForType.get(type);
		// A null count means unlimited; a zero count refuses without calling the controller.
		if (curCount!=null && curCount==0) {
			return new MoveResponseIllegal("AI internal error : limit per type reached:"+type);
		}
		IMoveResponse ret = getGbdController().equip(randomItemId, goblinId,false);
		// The count drops only on a legal equip. With LANTERN at 1, the first legal lantern equip
		// sets it to 0, and later lantern picks are refused.
		if (ret instanceof MoveResponseLegal && curCount!=null) {
			remainingLimitForType.put(type, curCount-1);
		}
		return ret;
	}

	private GbdController getGbdController() {
		return (GbdController) controller;
	}

	private IMoveResponse tryRandomDeploy(List<Integer> dz, Entity e) {
		int id = EntityShared.getId(e);
		// An empty zone would make nextInt(0) throw.
		int cellIndexInDZ = rand.nextInt(dz.size());
		int cell = dz.get(cellIndexInDZ);
		IMoveResponse deploy = controller.move(id, cell);
		logger.info("attempted deploy of "+id+" to "+cell+" res:"+deploy);
		return deploy;
	}
}
