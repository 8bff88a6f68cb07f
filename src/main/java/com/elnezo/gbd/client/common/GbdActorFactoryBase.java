/*
 * Builds scene2d actor trees for goblins, shields, player info, shops and goblin profiles from
 * entity lists that GbdTemplates instantiates. A GainActor is configured from a root entity, and
 * fillActorParts turns each later entity in the list into a child GainActorBase that wraps an
 * actor built from that entity's sprite source. For goblins, the template root is merged into the
 * game entity and, when player info is given, player-styled shield parts are appended. The shield
 * filter recolors and re-sources parts from the player's info and drops parts it does not
 * recognise.
 */
package com.elnezo.gbd.client.common;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.elnezo.gain.client.GainSpriteContext;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gain.client.gdx.GainActorBase;
import com.elnezo.gain.client.gdx.GainActorFactory;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.composites.CompositeTemplate;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.gbd.client.viewer.GbdViewer;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.entities.aspects.GbdPlayerInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GbdActorFactoryBase {
	private static Logger logger = LoggerFactory.getLogger(GbdActorFactoryBase.class
			.getSimpleName());

	protected final GbdTemplates templates;
	protected final GainSpriteContext context;

	public GbdActorFactoryBase(GainSpriteContext context) {
		super();
		this.context = context;
		templates = new GbdTemplates(GbdViewer.corePack);
	}

	/**
	 * Returns the template parts with the template root first. The merge is expected to report
	 * exactly one overridden key; any other count is only logged and the method carries on.
	 */
	protected List<Entity> getGoblinParts(Entity e, GbdPlayerInfo playerInfo) {
		List<Entity> parts = templates.instantiateGoblin(e);
		Entity rootEntity = parts.get(0);
		EntityShared.unsetName(rootEntity);
		Set<String> overridden = e.mergeFrom(rootEntity);

		if (EntityShared.getId(rootEntity) != EntityShared.getId(e))
			logger.error("ids should match for game entity and visual root");
		if (overridden.size() != 1)
			logger.error("should not override game entity values with visual root:"
					+ rootEntity + " conflicts:" + overridden);
		
		// Both the game entity and the template root get the same bottom-centre origin (x 0.5, y
		// just above 0), so either one anchors the same way.
		EntityVisual.setOrigin(e,new GainPoint(0.5, 0.0001f));
		EntityVisual.setOrigin(rootEntity,new GainPoint(0.5, 0.0001f));
		
		int rootId = EntityShared.getId(e);
		// Equipment parts are instantiated under the game entity's id. Without player info, none
		// of them are added.
		List<Entity> eParts = templates.instantiateEquipment(rootId);
		if (playerInfo != null) {
			List<Entity> shieldParts = getFilteredShieldParts(eParts, playerInfo);
			parts.addAll(shieldParts);
		}
		return parts;
	}

	/**
	 * Root-prefixed parts pass through unchanged. "cloth" and "sym_flag" take color3, "sym" and
	 * "a_sym_fg" take the sprite "sym_" plus the symbol, and "a_sym_bk" takes "sym_pat_" plus the
	 * pattern, tinted with color1. Unnamed parts are warned about and dropped, any other name is
	 * dropped at trace level, and the kept parts stay in input order.
	 */
	private List<Entity> getFilteredShieldParts(List<Entity> piParts,
			GbdPlayerInfo playerInfo) {
		List<Entity> filtered = new LinkedList<>();
		for (Entity e : piParts) {
			String name = EntityShared.getName(e);
			if (name == null)
				logger.warn("null name:" + e);
			else if (name.startsWith(CompositeTemplate.rootPrefix))
				filtered.add(e);
			else if (name.equals("cloth") || name.equals("sym_flag")) {
				EntityVisual.setColor(e, new Span<>(GbdViewerUtils
						.gbdColorToGainColor(playerInfo.color3)));
				filtered.add(e);
			} else if (name.equals("sym"))
			{
				EntityVisual.setSource(e, new SpriteSource(
						GbdViewer.corePack + "sym_" + playerInfo.symbol));
				filtered.add(e);
			}
			else if (name.equals("a_sym_bk"))
			{ 
				EntityVisual.setSource(e, new SpriteSource(
						GbdViewer.corePack + "sym_pat_" + playerInfo.pattern));
				EntityVisual.setColor(e, new Span<>(GbdViewerUtils
						.gbdColorToGainColor(playerInfo.color1)));
				filtered.add(e);
			}
			else if (name.equals("a_sym_fg"))
			{
				EntityVisual.setSource(e, new SpriteSource(
						GbdViewer.corePack + "sym_" + playerInfo.symbol));
				filtered.add(e);
			}
			else
				logger.trace("irrelevant symbol part:" + name);
		}
		return filtered;
	}

	/**
	 * Returns the first part whose name starts with the root prefix, or null if there is none.
	 */
	private Entity getRoot(List<Entity> parts) {
		for (Entity e : parts)
			if (EntityShared.getName(e).startsWith(CompositeTemplate.rootPrefix))
				return e;
		return null;
	}

	public GainActor createShield(int id, GbdPlayerInfo playerInfo) {
		List<Entity> piParts = templates.instantiateShield(id, playerInfo.pattern);
		List<Entity> filtered = getFilteredShieldParts(piParts, playerInfo);
		GainActor shield = new GainActor(id, context);
		Entity root = getRoot(filtered);
		shield.updateFromEntity(root);
		// fillActorParts treats index 0 of the filtered list as the root and skips it when adding
		// children.
		fillActorParts(filtered, shield, "shield_" + id);
		return shield;
	}

	public GainActor createPlayerInfo(int piId, LocationExplicit piLoc) {
		List<Entity> piParts = templates.instantiatePlayer(piId);

		Entity root = piParts.get(0);
		// The caller's location replaces the template root's visual location before any actor
		// reads the root.
		EntityVisual.setVisualLocation(root, new Span<>(piLoc));

		GainActor piActor = createGainActor(piParts, piId, root);
		piActor.update(root);
		return piActor;
	}

	private GainActor createGainActor(List<Entity> parts, int rootId, Entity rootEntity) {
		GainActor root = new GainActor(rootId, context);
		root.updateFromEntity(rootEntity);
		fillActorParts(parts, root, "e_" + rootId);
		return root;
	}

	/**
	 * Index 0 is taken as the root and skipped. Each other part becomes a non-touchable child,
	 * named by its entity name or by rootName_i (for example "e_7_3" for index 3 under root 7).
	 * Parts with no sprite source are logged and left out, so the root can end up with fewer
	 * children than parts.size() - 1.
	 */
	protected void fillActorParts(List<Entity> parts, GainActorBase root,
			String rootName) {

		root.setName(rootName);

		for (int i = 1; i < parts.size(); ++i) {
			Entity partE = parts.get(i);
			String name = EntityShared.getName(partE);
			if (name == null)
				name = rootName + "_" + i;

			GainActorBase part = new GainActorBase(context);
			part.setName(name);

			SpriteSource source = EntityVisual.getSource(parts.get(i));
			if(source==null)
				logger.error("cant find source:" + parts.get(i));
			else{
			
				Actor sa = GainActorFactory.createActor(source);
			
				part.addActor(sa);
				part.updateFromEntity(partE);
				part.setTouchable(Touchable.disabled);
				root.addActor(part);
			}
		}
	}

	public GainActorBase createGoblinProfileBaseActor(int goblinId,
			GoblinVisibleProperties gvp, int profileId) {
		List<Entity> parts = templates.instantiateGoblinProfile(goblinId, gvp,
				profileId);
		return createGainActor(parts, profileId, parts.get(0));
	}

	public GainActorBase createShop(int shopId) {
		List<Entity> parts = templates.instantiateShop(shopId);
		return createGainActor(parts, shopId, parts.get(0));
	}

	public GainActor createGoblinBaseActor(Entity e, GbdPlayerInfo playerInfo) {
		List<Entity> parts = getGoblinParts(e, playerInfo);
		int rootId = EntityShared.getId(e);
		// Unlike the other builders, the root actor here is configured from the game entity e,
		// which now holds the merged template values, not from parts.get(0).
		return createGainActor(parts, rootId, e);
	}

}
