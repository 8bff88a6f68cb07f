/*
 * Server helpers for players and goblins: loading a user's profile, the goblin cap from handicap,
 * coins left after buying an item, and random spending of a goblin's unassigned bonus points.
 */
package com.elnezo.gbd.server;

import com.elnezo.gain.server.assets.GainUserAssets;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gbd.shared.entities.GoblinBuilder;
import com.elnezo.gbd.shared.entities.aspects.GbdUserInfo;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.logic.GbdGameLogic;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class GbdPieceUtils {
	
	/**
	 * Throws when the stored user assets have no profile instead of returning null.
	 */
	public static Entity getProfile(String user) throws GainServerException {
		GainUserAssets uassets = GainUserAssets.read(user);
		Entity profile = uassets.getProfile();
		if(profile == null){//never sent InitProfile
			throw new GainServerException("user "+user+" has no GBD profile (InitProfile was never sent)");
		}
		return profile;
	}
	
	public static int getMaxGoblins(Entity profile){
		int handicap	= GbdUserInfo.getHandicap(profile);
		// Negative handicaps count as 0, so the cap is 6 at handicap 0 or below and 18 at handicap
		// 2.
		return 6*(1 + Math.max(0, handicap));
	}
	
	/**
	 * Items without a price in itemPrices are rejected. The result is not clamped, so it goes
	 * negative when the price is more than the coins.
	 */
	public static int moneyAfterItemPurchase(Entity profile, PieceGbdShared.GbdEntityType type) throws GainServerException{
		Integer price = GbdGameLogic.itemPrices.get(type);
		if(price==null){
			throw new GainServerException("not a valid item to buy:"+type);
		}
		return GbdUserInfo.getCoins(profile) - price.intValue();
	}
	
	/**
	 * Each round picks at random among the affordable bonuses and drops any that addBonus rejects.
	 * Rounds repeat until none can be added, and only then are the points written back to the
	 * goblin.
	 */
	public static void autoAssignGoblinPoints(Entity goblin){
		Random rand = new Random();
		GoblinBuilder editor = new GoblinBuilder(goblin, null);
		while(true){
			List<GoblinBuilder.BonusProperty> possibleBonuses = new LinkedList<>();
			for(GoblinBuilder.BonusProperty prop : GoblinBuilder.BonusProperty.values()){
				if(editor.getUgprops().getUnassignedPoints() >= editor.getBonusCost(prop)){
					possibleBonuses.add(prop);
				}
			}
			boolean added = false;
			while(possibleBonuses.size() >0 && !added){
				GoblinBuilder.BonusProperty selectedProp = possibleBonuses.get(rand.nextInt(possibleBonuses.size()));
				added = editor.addBonus(selectedProp);
				//bonus could not be added
				if(!added){
					possibleBonuses.remove(selectedProp);
				}
			}
			// An empty list means every affordable bonus was rejected, or none was affordable, so
			// no more points can be spent.
			if(possibleBonuses.size() == 0){
				break;
			}
		}
		editor.updateGoblinProperties(goblin);
	}
	


}
