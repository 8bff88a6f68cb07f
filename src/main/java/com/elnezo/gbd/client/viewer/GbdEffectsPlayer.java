/*
 * Turns viewer events (ticks, key frames, sounds, piece additions and piece updates) into cosmetic
 * effects, all run by one EffectsDirector. tick lazily starts two long-lived effects, floor
 * shadows and switch glows, which call back into collectShadows and collectSwitchGlows each frame
 * to read positions from the viewer's actors. Piece updates start flight or roll animations for
 * floor pieces, star bursts for stuns, and a rising ghost for a goblin that starts fading out. A
 * crossbow-hit sound and a goblin death at the same game time also add a blood burst, from
 * whichever of the two arrives second.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gain.client.gdx.GainActorBase;
import com.elnezo.gain.client.gdx.GainLayer;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;
import com.elnezo.gbd.client.common.GbdViewerUtils;
import com.elnezo.gbd.client.viewer.effects.CosmeticEffect;
import com.elnezo.gbd.client.viewer.effects.EffectsDirector;
import com.elnezo.gbd.client.viewer.effects.FlightArcEffect;
import com.elnezo.gbd.client.viewer.effects.FloorShadowsEffect;
import com.elnezo.gbd.client.viewer.effects.GhostCopy;
import com.elnezo.gbd.client.viewer.effects.GhostRiseEffect;
import com.elnezo.gbd.client.viewer.effects.ParticleBurstEffect;
import com.elnezo.gbd.client.viewer.effects.RollEffect;
import com.elnezo.gbd.client.viewer.effects.SwitchGlowsEffect;
import com.elnezo.gbd.shared.entities.aspects.GbdPlayerInfo;
import com.elnezo.gbd.shared.entities.aspects.GbdVisHint;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.shared.changes.SoundChange;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GbdEffectsPlayer {
	private static final Logger logger = LoggerFactory.getLogger(GbdEffectsPlayer.class.getSimpleName());
	private final GbdViewer viewer;
	/**
	 * The one director shared by every effect started here; getDirector exposes it to the viewer.
	 */
	private final EffectsDirector director = new EffectsDirector(40);

	// a crossbow-hit sound arrived at this game time
	private Integer crossbowHitTime;
	// a goblin death was seen: fade start time + where the blood bursts + the ghost
	private Integer deathTime;
	private GainPoint deathPoint;
	/**
	 * Set together with deathTime in onGoblinDeath, so it is non-null whenever onSound finds a
	 * matching deathTime.
	 */
	private GhostRiseEffect deathGhost;
	private Group deathLayer;

	// ids of pieces that cast a shadow
	private final Set<Integer> shadowCasters = new HashSet<>();
	/**
	 * Effect entities only, a subset of shadowCasters; their shadow alpha uses 0.15 instead of
	 * 0.45.
	 */
	private final Set<Integer> faintCasters = new HashSet<>();
	private FloorShadowsEffect shadows;
	private SwitchGlowsEffect switchGlows;
	/**
	 * Scratch vectors shared by both collectors; a value is valid only until the next
	 * localToParentCoordinates call on it.
	 */
	private final Vector2 lens = new Vector2();
	private final Vector2 foot = new Vector2();
	// id -> the currently running move on the floor
	private final Map<Integer, FloorMove> floorMoves = new HashMap<>();
	/**
	 * Game time at the latest tick, null before the first one; onKeyFrame compares key frames
	 * against it.
	 */
	private Integer lastGameTime;
	
	/**
	 * Records the start time of the location span being animated, so a later span with a different
	 * start replaces the effect.
	 */
	private static final class FloorMove {
		final CosmeticEffect effect;
		final int startTime;

		FloorMove(CosmeticEffect effect, int startTime) {
			this.effect = effect;
			this.startTime = startTime;
		}
	}

	GbdEffectsPlayer(GbdViewer viewer) {
		this.viewer = viewer;
	}
	
	EffectsDirector getDirector() {
		return director;
	}
	
	/**
	 * If director.play refuses an effect, the field stays null and the next tick tries again;
	 * afterwards the director advances by real seconds and by game time.
	 */
	void tick(float realDeltaSec) {
		lastGameTime = viewer.getContext().getTime();
		if (shadows == null) {
			FloorShadowsEffect effect = new FloorShadowsEffect(this::collectShadows, GbdClientEffectDefs.shadowLook);
			if (director.play(effect)) shadows = effect;
		}
		if (switchGlows == null) {
			SwitchGlowsEffect effect = new SwitchGlowsEffect(this::collectSwitchGlows,
					GbdClientEffectDefs.switchGlowLook, GbdClientEffectDefs.switchLitGlowLook,
					Integer.MAX_VALUE - 8, Integer.MAX_VALUE - 4);
			if (director.play(effect)) switchGlows = effect;
		}
		director.tick(realDeltaSec, lastGameTime);
	}
	
	/**
	 * A key frame earlier than the last ticked time means playback jumped back, so running
	 * effects, floor moves and remembered detection times that refer to later moments are dropped;
	 * an equal or later key frame changes nothing.
	 */
	void onKeyFrame(int keyFrameTime) {
		if (lastGameTime != null && keyFrameTime < lastGameTime) {
			director.onTimeJump();
			floorMoves.clear();
			// detection state that points into the discarded future
			crossbowHitTime = null;
			deathTime = null;
		}
	}
	
	/**
	 * Nulling the two long-lived effects makes the next tick create them again; detection times
	 * are kept.
	 */
	void cancelAll() {
		director.cancelAll();
		shadows = null;
		switchGlows = null;
		floorMoves.clear();
	}
	
	/**
	 * Only sounds that have a location and ask for visual suppression are handled. For example, a
	 * death whose fade started at 500, followed by a crossbow-hit sound at 500, gets the blood
	 * burst here; if the sound comes first, onGoblinDeath adds it instead.
	 */
	void onSound(SoundChange change) {
		if (change.getLocation() == null || !change.isSuppressVisualization()) return;

		String soundName = change.getSound().getSoundName();
		LocationExplicit where = viewer.abstractToExplicitVisualLocation(change.getLocation());
		Group layer = viewer.getContext().getLayer(where.getLayer());
		GainPoint point = where.getPoint();

		String particle = GbdClientEffectDefs.particleForSound(soundName);
		if (particle != null) burst(particle, layer, point);

		if (GbdClientEffectDefs.isCrossbowHit(soundName)) {
			crossbowHitTime = change.getTime();
			if (deathTime != null && deathTime == change.getTime()) {
				burst(GbdClientEffectDefs.bloodParticle, deathLayer, deathPoint);
				deathGhost.holdDuring(1.5f, 0.2f);
			}
		}
	}
	
	void onPieceAdd(Entity e) {
		PieceGbdShared.GbdEntityType type = PieceGbdShared.getGbdEntityType(e);
		// effect entities: a mortar launch, or an untagged entity with no vis hint
		boolean isEffect = type == PieceGbdShared.GbdEntityType.MORTAR_LAUNCH
				|| (type == null && PieceGbdShared.getVisHint(e) == null);
		if (isEffect) {
			// make this transient effect float above the terrain and pieces
			EntityVisual.setZindex(e, Integer.MAX_VALUE);
		}
		GbdVisHint vh = PieceGbdShared.getVisHint(e);
		// Pieces lying flat, and pieces with melee modifiers, cast no shadow.
		if (GbdClientVisualDefs.isLyingFlat(type, vh)) return;
		if (PieceGbdShared.getMeleeModifiers(e) != null) return;
		int id = EntityShared.getId(e);
		shadowCasters.add(id);
		if (isEffect) faintCasters.add(id);
	}
	
	/**
	 * Ids whose actor has vanished are pruned lazily here, so the caster sets shrink only while
	 * shadows are collected.
	 */
	private void collectShadows(FloorShadowsEffect.Sink sink) {
		for (Iterator<Integer> it = shadowCasters.iterator(); it.hasNext();) {
			int id = it.next();
			GainActor actor = viewer.getPieceActor(id);
			if (actor == null) {
				// removed from the model
				it.remove();
				faintCasters.remove(id);
				continue;
			}
			// skip hidden, detached or zero-width actors
			float width = actor.getWidth() * actor.getScaleX();
			if (!actor.isVisible() || !(actor.getParent() instanceof GainLayer) || width <= 0) continue;

			// The shadow spans three quarters of the actor's scaled width.
			width *= 0.75f;
			Float altitude = viewer.getAltitudeNow(id);
			if (altitude != null) {
				// Shadow size and strength fall with altitude: at altitude 0.5, near is 0.7, so
				// width is 0.7 times as large and alpha is 0.315 times the actor's alpha.
				float near = 1 - 0.6f * altitude;
				// flying: a shadow on the floor it's over, shrinking as it climbs
				LocationExplicit floor = viewer.getFloorUnderAirborne(id, altitude);
				sink.put(id, viewer.getContext().getLayer(floor.getLayer()),
						(float) floor.getPoint().getX(), (float) floor.getPoint().getY(),
						width * near, actor.getColor().a * 0.45f * near);
			} else {
				FloorMove floorMove = floorMoves.get(id);
				CosmeticEffect move = floorMove == null ? null : floorMove.effect;
				// Finished moves are removed here rather than when they end.
				if (move != null && move.isDone()) {
					floorMoves.remove(id);
				}
				FlightArcEffect flight = move instanceof FlightArcEffect && !move.isDone()
						? (FlightArcEffect) move : null;
				// A flight's lift shrinks and fades the shadow with the same 1 - 0.6 factor that
				// altitude uses.
				if (flight != null) width *= 1 - 0.6f * flight.getLift();
				float alpha = (flight == null ? 1
						: 1 - 0.6f * flight.getLift())
						* actor.getColor().a
						* (faintCasters.contains(id) ? 0.15f
						: 0.45f);
				// foot becomes the actor's bottom centre in its parent's coordinates.
				actor.localToParentCoordinates(
						foot.set(actor.getWidth() / 2, 0));
				sink.put(id, actor.getParent(), foot.x, foot.y, width, alpha);
			}
		}
	}
	
	/**
	 * The owners map is keyed by piece id; the owner's color3 and color1 tint the glow, and the
	 * lens point sits at 66% of the width and 55% of the height inside the actor box.
	 */
	private void collectSwitchGlows(SwitchGlowsEffect.Sink sink) {
		float cellWidth = (float) GainActorBase.getNamedDimension(Viewer.cellDimName).getWidth();
		for (Map.Entry<Integer, String> e : viewer.getSwitchOwners().entrySet()) {
			// "N": the switch has no owner
			if ("N".equals(e.getValue())) continue;
			GainActor actor = viewer.getPieceActor(e.getKey());
			if (actor == null || !actor.isVisible() || !(actor.getParent() instanceof GainLayer)) continue;
			
			GbdPlayerInfo owner = viewer.getPlayerInfo(e.getValue());
			actor.localToParentCoordinates(foot.set(actor.getWidth() / 2, 0));
			actor.localToParentCoordinates(lens.set(
					actor.getWidth() * 0.66f,
					actor.getHeight() * 0.55f));
			
			sink.put(e.getKey(), viewer.isLitSwitch(e.getKey()), actor.getParent(), foot.x, foot.y, lens.x, lens.y,
					cellWidth, GbdViewerUtils.gbdColorToGdxColor(owner.color3),
					GbdViewerUtils.gbdColorToGdxColor(owner.color1));
		}
	}
	
	/**
	 * Floor-move detection runs before the stun and goblin checks, so a floor piece is handled
	 * even when a later branch returns. A goblin counts as dying when its alpha span is animated,
	 * ends at 0, started no later than now, and started at most one second of game time ago; with
	 * 1000 per second and a start of 4000, now 4800 makes a ghost and now 5200 does not.
	 */
	void onPieceUpdate(int pieceID, Entity delta) {
		if (viewer.isFloorPiece(pieceID)) onFloorPieceMove(pieceID, delta);
		
		if (viewer.getItemType(pieceID) == PieceGbdShared.GbdEntityType.STUN_EFFECT) {
			onStunUpdate(delta);
			return;
		}
		if (!viewer.isGoblin(pieceID)) return;
		
		Span<Float> alpha = EntityVisual.getAlpha(delta);
		Integer now = viewer.getContext().getTime();
		if (alpha == null || alpha.isFixed() || alpha.getEnd() != 0f || now == null
				|| alpha.getStartTime() > now || now - alpha.getStartTime() > viewer.gameTimePerSecond()) {
			// not a goblin that has just started fading out
			return;
		}
		
		// the actor still portrays the dying goblin until its fade completes
		GainActor dying = viewer.getGoblinActor(pieceID);
		// The ghost is built from the goblin entity in the full view that getPrevFullViewTime(now)
		// returns, and its client-side id is registered with the model so removeCopy can find the
		// sprite later.
		Integer keyFrame = viewer.getModel().getPrevFullViewTime(now);
		Entity goblin = keyFrame == null ? null
				: viewer.getModel().getFullView(keyFrame).getPiece(pieceID);
		if (dying != null && goblin != null) {
			int copyId = viewer.getModel().issueAndRegisterClientSideEntityId();
			GainActor ghost = viewer.getActorFactory().createGoblinCopy(goblin,
					viewer.getPlayerInfo(PieceShared.getPlayerName(goblin)), copyId);
			onGoblinDeath(alpha.getStartTime(), ghost, copyId, dying.getParent(),
					new GainPoint(dying.getX() + dying.getWidth() / 2, dying.getY() + dying.getHeight() / 2));
		} else {
			logger.warn("goblin " + pieceID + " fades out, but no ghost: actor="
					+ dying + " entity=" + goblin);
		}
	}
	
	/**
	 * Only an explicit-location span that is in progress (start at or before now, now before end)
	 * and moves between distinct points starts an animation. A new effect replaces the recorded
	 * one when none exists, the recorded one is done, or it began at another start time. The spin
	 * sign opposes the direction of travel: a flight with dx of 3 spins -720 degrees and a roll
	 * spins -360. The move is recorded only if the director accepts the effect.
	 */
	private void onFloorPieceMove(int pieceID, Entity delta) {
		Span<? extends ILocation> loc = EntityVisual.getVisualLocation(delta);
		Integer now = viewer.getContext().getTime();
		if (loc == null || loc.isFixed() || !EntityVisual.isLocationOfType(delta, LocationExplicit.class)
				|| now == null || now < loc.getStartTime() || now >= loc.getEndTime()
				|| ((LocationExplicit) loc.getStart()).getPoint().equals(
						((LocationExplicit) loc.getEnd()).getPoint())) {
			return;
		}
		FloorMove running = floorMoves.get(pieceID);
		GainActor piece = viewer.getPieceActor(pieceID);
		if ((running == null || running.effect.isDone() || running.startTime != loc.getStartTime())
				&& piece != null) {
			
			CosmeticEffect effect;
			PieceGbdShared.GbdMotion motion = PieceGbdShared.getMotion(delta);
			if (motion == PieceGbdShared.GbdMotion.FLY) {
				float apex = 1.0f
						* (float) GainActorBase.getNamedDimension(GbdViewer.cellDimName).getHeight();
				double dx = ((LocationExplicit) loc.getEnd()).getPoint().getX()
						- ((LocationExplicit) loc.getStart()).getPoint().getX();
				effect = new FlightArcEffect(piece, loc.getStartTime(), loc.getEndTime(), apex,
						(dx > 0 ? -1 : 1) * 720f);
			} else if (motion == PieceGbdShared.GbdMotion.ROLL) {
				double dx = ((LocationExplicit) loc.getEnd()).getPoint().getX()
						- ((LocationExplicit) loc.getStart()).getPoint().getX();
				effect = new RollEffect(piece, loc.getStartTime(), loc.getEndTime(),
						(dx > 0 ? -1 : 1) * 360f);
			} else {
				logger.error("a floor piece moves with no motion fact: " + pieceID + " " + loc);
				return;
			}
			if (director.play(effect)) {
				logger.info("effect start: " + effect);
				floorMoves.put(pieceID, new FloorMove(effect, loc.getStartTime()));
			}
		}
	}
	
	/**
	 * Stars burst at the top centre of the goblin the stun effect is attached to, if that goblin's
	 * actor exists.
	 */
	private void onStunUpdate(Entity delta) {
		// the stun effect has just started fading in, attached to a goblin
		if (!isRecentFadeIn(EntityVisual.getAlpha(delta))
				|| !EntityVisual.isLocationOfType(delta, LocationAttached.class)) return;
		
		int goblinId = ((LocationAttached) EntityVisual.getVisualLocation(delta).getStart()).getParentEntityId();
		GainActor goblin = viewer.getGoblinActor(goblinId);
		if (goblin == null) return;
		
		burst(GbdClientEffectDefs.stunStarsParticle, goblin.getParent(),
				new GainPoint(goblin.getX() + goblin.getWidth() / 2, goblin.getY() + goblin.getHeight()));
	}
	
	/**
	 * Mirrors the fade-out test in onPieceUpdate, but for spans ending at alpha 1.
	 */
	private boolean isRecentFadeIn(Span<Float> alpha) {
		Integer now = viewer.getContext().getTime();
		return alpha != null && !alpha.isFixed() && alpha.getEnd() == 1f && now != null
				&& alpha.getStartTime() <= now && now - alpha.getStartTime() <= viewer.gameTimePerSecond();
	}
	
	/**
	 * Runs as the ghost's completion callback and does nothing if the copy's sprite is already
	 * gone.
	 */
	private void removeCopy(int copyId) {
		if (viewer.getContext().getSpriteById(copyId) != null) viewer.getContext().removeSprite(copyId);
	}
		
	/**
	 * Records the death for crossbow pairing in onSound; the ghost rises two cell heights, and it
	 * is played whether or not a blood burst was added.
	 */
	private void onGoblinDeath(int fadeStartTime, GainActor ghost, int copyId, Group layer, GainPoint point) {
		logger.info("effect start: goblin death ghost @ " + point);
		deathTime = fadeStartTime;
		deathPoint = point;
		deathLayer = layer;
		float rise = 2.0f
				* (float) GainActorBase.getNamedDimension(GbdViewer.cellDimName).getHeight();
		deathGhost = new GhostRiseEffect(layer, new GhostCopy(ghost), () -> removeCopy(copyId),
				(float) point.getX(), (float) point.getY(), rise, 2.0f,
				0.4f, 0.5f,
				0.2f);
		if (crossbowHitTime != null && crossbowHitTime == fadeStartTime) {
			burst(GbdClientEffectDefs.bloodParticle, layer, point);
			deathGhost.holdDuring(1.5f, 0.2f);
		}
		director.play(deathGhost);
	}
	
	private void burst(String particle, Group layer, GainPoint point) {
		logger.info("effect start: burst " + particle + " @ " + point);
		director.play(new ParticleBurstEffect(layer, particle, (float) point.getX(), (float) point.getY()));
	}
}
