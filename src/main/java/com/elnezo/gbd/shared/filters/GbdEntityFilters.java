/*
 * Builds EntityFilter instances that select entities by game type, owner, plan and piece-box
 * location by combining per-type filters with composite AND, OR and negating filters. The fields
 * hold one shared instance each, while the methods build new composites on every call. filterMany
 * applies any filter to a list.
 */
package com.elnezo.gbd.shared.filters;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.hexgain.shared.entities.EntityFilter;
import com.elnezo.hexgain.shared.entities.EntityFilter.CompositeAndFilter;
import com.elnezo.hexgain.shared.entities.EntityFilter.CompositeOrFilter;
import com.elnezo.hexgain.shared.entities.EntityFilter.EnemyPieces;
import com.elnezo.hexgain.shared.entities.EntityFilter.NegatingFilter;
import com.elnezo.hexgain.shared.entities.EntityFilter.PlayersPieces;
import com.elnezo.hexgain.shared.entities.EntityFilter.SpecificIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class GbdEntityFilters {
	public static final EntityFilter TreasureOnly = new GbdEntityTypeFilter(GbdEntityType.TREASURE);
	public static final EntityFilter CirclesOnly = new GbdEntityTypeFilter(GbdEntityType.CIRCLE);
	public static final EntityFilter LightSwitches = new GbdEntityTypeFilter(GbdEntityType.LIGHT_SWITCH);
	public static final EntityFilter StunEffects = new GbdEntityTypeFilter(GbdEntityType.STUN_EFFECT);
	public static final EntityFilter GoblinOnly = new GbdEntityTypeFilter(GbdEntityType.GOBLIN);
	/**
	 * Passes only entities that are goblins and also pass the generic withPlan filter.
	 */
	public static final EntityFilter goblinsWithPlan = new CompositeAndFilter(Arrays.asList(GoblinOnly, EntityFilter.withPlan));
	public static final EntityFilter treasuresWithPlan = new CompositeAndFilter(Arrays.asList(TreasureOnly, EntityFilter.withPlan));
	public static final EntityFilter goblinsInPiecebox = new CompositeAndFilter(Arrays.asList(GoblinOnly, EntityFilter.pieceBoxOnly));
	/**
	 * Wraps GoblinOnly in a negation, so an entity with no stored type is not a goblin and passes
	 * as an item if it is in the piece box.
	 */
	public static final EntityFilter itemsInPiecebox = new CompositeAndFilter(
			Arrays.asList(new NegatingFilter(GoblinOnly), EntityFilter.pieceBoxOnly));
	public static final EntityFilter goatheadOnly = new GbdEntityTypeFilter(GbdEntityType.GOATHEAD);
	public static final EntityFilter StrawOnly = new GbdEntityTypeFilter(GbdEntityType.STRAW);
	/**
	 * Returns a new list in input order and leaves the input list unchanged; an empty input gives
	 * an empty result.
	 */
	public static List<Entity> filterMany(EntityFilter filter,List<Entity> in){
		List<Entity> ret = new LinkedList<Entity>();
		for(Entity e:in) if (filter.pass(e))	ret.add(e);
		return ret;
	}

	/**
	 * Adds one type filter per key of GbdGameLogic.itemPrices, so which types count as equippable
	 * follows that map on every call.
	 */
	public static final EntityFilter getEquippableItems() {
		List<EntityFilter> itemFilters = new ArrayList<EntityFilter>();
		for (GbdEntityType type : GbdGameLogic.itemPrices.keySet()) {
			itemFilters.add(new GbdEntityTypeFilter(type));
		}
		return new CompositeOrFilter(itemFilters);
	}

	/**
	 * Keeps equippable items owned by owner whose ids are not in alreadyEquipped.
	 */
	public static final EntityFilter getMineEquippableItems(String owner, Set<Integer> alreadyEquipped) {
		return new CompositeAndFilter(Arrays.asList(getEquippableItems(), new PlayersPieces(owner),
				new NegatingFilter(new SpecificIds(alreadyEquipped))));
	}

	public static final EntityFilter getFriendlyTreasureFilter(String owner) {
		return new CompositeAndFilter(Arrays.asList(TreasureOnly, new PlayersPieces(owner)));
	}

	public static final EntityFilter getFriendlyChalkCircle(String owner) {
		return new CompositeAndFilter(Arrays.asList(CirclesOnly, new PlayersPieces(owner)));
	}

	public static final EntityFilter getEnemyGoblins(String owner) {
		return new CompositeAndFilter(Arrays.asList(GoblinOnly, new EnemyPieces(owner)));
	}

	/**
	 * Owner applies only to goblins. A treasure of any owner passes, while a goblin passes only if
	 * it is an enemy piece.
	 */
	public static final EntityFilter getEnemyGoblinsOrTreasure(String owner){
		return new CompositeOrFilter(Arrays.asList(getEnemyGoblins(owner), TreasureOnly));
	}

	public static final EntityFilter getFriendlyGoblinFilter(String owner){
		return new CompositeAndFilter(Arrays.asList(GoblinOnly, new PlayersPieces(owner)));		
	}

	public static final EntityFilter getFriendlyGoblinsWithPlan(String owner){
		return new CompositeAndFilter(Arrays.asList(GoblinOnly, EntityFilter.withPlan, new PlayersPieces(owner)));		
	}

	
}
