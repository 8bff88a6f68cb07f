/*
 * Customises the generic orders layer with this game's markers: plain arrows, target icons, a dot
 * for head throws, and no marker for several action steps. Over move steps that have a feign or
 * expected-melee modifier, addArrow adds a feign marker or a result hint chosen from the
 * attacker's melee delta. Tapping a hint toggles a GbdMeleeModifiersList popup, whose data is
 * rebuilt by re-running game logic on the plan steps before that step. At most one popup is open
 * at a time, tracked by modifiersPopup and modifiersPopupOwner. clearAll and updatePieceOrders
 * close the popup and reset the elevated list; after super has finished rebuilding, every marker
 * collected during the refresh is brought to the front.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.google.common.collect.ImmutableList;
import com.elnezo.gain.client.gdx.GainContextLayered;
import com.elnezo.gain.infra.GainColor;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.logic.ConflictResultMelee;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.gbd.shared.logic.MoveResponseConflictExpected;
import com.elnezo.gbd.shared.steps.GbdMoveMod;
import com.elnezo.gbd.shared.steps.StepBurn;
import com.elnezo.gbd.shared.steps.StepDisableNim;
import com.elnezo.gbd.shared.steps.StepHide;
import com.elnezo.gbd.shared.steps.StepLoadCrossbow;
import com.elnezo.gbd.shared.steps.StepSetSwitch;
import com.elnezo.gbd.shared.steps.StepThrowHead;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.client.viewer.orders.OrderSpriteDesc;
import com.elnezo.hexgain.client.viewer.orders.OrdersLayer;
import com.elnezo.hexgain.client.viewer.orders.PieceOrderStatus;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepAttack;
import com.elnezo.hexgain.shared.steps.StepMove;
import com.elnezo.hexgain.shared.steps.TargetDesc;
import com.elnezo.hexgain.shared.steps.TargetDescCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GbdOrdersLayer extends OrdersLayer {
	/** Actors raised above everything on every refresh */
	private final List<Actor> elevatedOrderActors = new ArrayList<>() ;
	/**
	 * The one open popup, or null; it is always reset together with modifiersPopupOwner in
	 * closeModifiers.
	 */
	private Actor modifiersPopup ;
	/** The expected-melee hint actor whose modifier list is currently shown */
	private Actor modifiersPopupOwner ;

	public GbdOrdersLayer(GainContextLayered context, Viewer viewer) {
		super(context, viewer);
	}

	static Logger logger = LoggerFactory.getLogger(GbdOrdersLayer.class.getSimpleName());


	private GainDimension2D getArrowSize() {
		GainDimension2D cs = viewer.getCellSize() ;
		// Half the cell size; null while the viewer has no cell size.
		return cs != null ? cs.scale(0.5f) : null ;
	}
	@Override
	public void clearAll() {
		// Resets the popup and owner fields before the layer is cleared, so no reference to an old
		// hint actor survives.
		closeModifiers() ;
		super.clearAll();
		elevatedOrderActors.clear() ;
	}

	@Override
	public void updatePieceOrders(int uid, boolean isSelected) {
		closeModifiers() ;
		// Cleared before super runs so the list holds only the actors this refresh creates through
		// addArrow.
		elevatedOrderActors.clear() ;
		super.updatePieceOrders(uid, isSelected);
		//raise the feign marker and the expected-melee hint above the arrows
		for (Actor a : elevatedOrderActors) {
			// Actors that ended up without a parent are skipped.
			if (a.getParent() != null) {
				a.toFront() ;
			}
		}
	}

	@Override
	protected OrderSpriteDesc getArrowHeadSpriteName(StepMove step) {
		// The head uses the same sprite as the middle, so arrows have no distinct tip.
		return getArrowMidSpriteName(step) ;
	}

	@Override
	protected void addArrow(PieceOrderStatus stat, boolean isLastMove,
			Map<Actor, LocationExplicit> ret, ILocation dest, ILocation from,
			StepMove step) {
		super.addArrow(stat, isLastMove, ret, dest, from, step);
		if (step != null && step.getMoveMod() != null) {
			// Any move modifier on a step reaching here is assumed to be a GbdMoveMod; another
			// type would throw ClassCastException.
			GbdMoveMod gmm = (GbdMoveMod)step.getMoveMod() ;
			if (gmm.isFeign()) {
				LocationExplicit goblinLoc = viewer.abstractLocationToPoint(dest, Viewer.LocationToPointModifier.center) ;
				if (goblinLoc != null && goblinLoc.getPoint() != null) {
					OrderSpriteDesc fightOsd = new OrderSpriteDesc(GbdClientVisualDefs.cmdFeign,new GainColor(255,255,255,255),null) ;
					Actor fightActor = makeOrderSprite(true, 0, stat.getId()+"_melee_marker",fightOsd) ;
					// The feign marker sits 0.45 cell heights above the destination's centre, on
					// the destination point's layer.
					ret.put(fightActor, centredAbove(goblinLoc, fightActor, 0.45f)) ;
					elevatedOrderActors.add(fightActor) ;
				}
			}
			if (gmm.isExpectedMelee()) {
				LocationExplicit goblinLoc = viewer.abstractLocationToPoint(dest, Viewer.LocationToPointModifier.center) ;
				if (goblinLoc != null && goblinLoc.getPoint() != null) {
					String hint ;
					int delta = gmm.getAttackerMeleeDelta() ;
					// ≥3 and ≤−3 each share one sprite, and every delta from 2 down to −2 has its
					// own; e.g. delta 5 gives the Plus hint and −4 gives the Minus hint.
					if (delta >= 3) {
						hint = GbdClientVisualDefs.cmdMeleeResultHintPlus ;
					} else if (delta == 2) {
						hint = GbdClientVisualDefs.cmdMeleeResultHintPlus2 ;
					} else if (delta == 1) {
						hint = GbdClientVisualDefs.cmdMeleeResultHintPlus1 ;
					} else if (delta == 0) {
						hint = GbdClientVisualDefs.cmdMeleeResultHintDraw ;
					} else if (delta == -1) {
						hint = GbdClientVisualDefs.cmdMeleeResultHintMinus1 ;
					} else if (delta == -2) {
						hint = GbdClientVisualDefs.cmdMeleeResultHintMinus2 ;
					} else {
						//-3 or worse
						hint = GbdClientVisualDefs.cmdMeleeResultHintMinus ;
					}
					OrderSpriteDesc hintOsd = new OrderSpriteDesc(hint,new GainColor(255,255,255,255),null) ;
					Actor hintActor = makeOrderSprite(true, 0f, stat.getId()+"_melee_hint",hintOsd) ;
					// Enlarged by 1.5×, with the origin moved to the new centre so any scaling or
					// rotation pivots there.
					hintActor.setSize(hintActor.getWidth()*1.5f, hintActor.getHeight()*1.5f) ;
					hintActor.setOrigin(hintActor.getWidth()/2, hintActor.getHeight()/2) ;
					final int pieceId = stat.getId() ;
					final StepMove meleeStep = step ;
					hintActor.addListener(new InputListener() {
						@Override
						public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
							// Stopping the event keeps the tap from also reaching actors and
							// listeners further along its path.
							event.stop() ;
							toggleModifiers(hintActor, pieceId, meleeStep) ;
							return true ;
						}
					});
					// Placed on the topmost map layer, 1.2 cell heights up, so it clears the feign
					// marker at 0.45.
					ret.put(hintActor, centredAbove(new LocationExplicit(viewer.getTopmostMapLayer(), goblinLoc.getPoint()), hintActor, 1.2f)) ;
					elevatedOrderActors.add(hintActor) ;
				}
			}
		}
	}

	/** Shows/hides the modifier list popup of the melee step of the given piece */
	private void toggleModifiers(Actor hintActor, int pieceId, StepMove step) {
		// Must be read before closeModifiers clears the owner; a second tap on the same hint only
		// closes the popup.
		boolean wasShownForThis = modifiersPopupOwner == hintActor ;
		closeModifiers() ;
		if (wasShownForThis) {
			return ;
		}
		ConflictResultMelee crm = getMeleeConflict(pieceId, step) ;
		// A melee with no modifiers opens nothing.
		if (crm == null || crm.getModifiers().isEmpty()) {
			return ;
		}
		// Icons and amount text are 0.45 cell heights tall.
		float iconSize = (float)(viewer.getCellSize().getHeight()*0.45f) ;
		GbdMeleeModifiersList popup = new GbdMeleeModifiersList(crm.getModifiers(), viewer.getSkin(), iconSize) ;
		popup.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				event.stop() ;
				// Any tap on the popup closes it.
				closeModifiers() ;
				return true ;
			}
		});
		// Centred horizontally over the hint with its bottom at the hint's top; this uses the
		// hint's coordinates, so the popup goes into the same parent.
		popup.setPosition(hintActor.getX() + (hintActor.getWidth() - popup.getWidth())/2, hintActor.getY() + hintActor.getHeight()) ;
		hintActor.getParent().addActor(popup) ;
		modifiersPopup = popup ;
		modifiersPopupOwner = hintActor ;
	}

	private void closeModifiers() {
		if (modifiersPopup != null) {
			modifiersPopup.remove() ;
		}
		modifiersPopup = null ;
		modifiersPopupOwner = null ;
	}

	/** Re-derives the melee conflict result of a planned step */
	private ConflictResultMelee getMeleeConflict(int pieceId, StepMove step) {
		// The step is matched by identity (==), so it must be the very object held in the current
		// plan; an equal copy does not match and leads to the exception below.
		ImmutableList<Step> plan = viewer.getModel().getPlans().getPlanReadonly(pieceId) ;
		int index = -1 ;
		for (int i = 0 ; plan != null && i < plan.size() ; ++i) {
			if (plan.get(i) == step) {
				index = i ;
				break ;
			}
		}
		if (index < 0) {
			throw new RuntimeException("melee step not in the plan of piece " + pieceId + ":" + step) ;
		}
		GbdGameLogic logic = new GbdGameLogic(viewer.getModel().getCurrentView()) ;
		// Asks the logic for the response of moving to the step's destination after only the
		// earlier steps; e.g. a step at index 2 runs with plan steps 0 and 1.
		IMoveResponse response = logic.getMoveResponse(pieceId, plan.subList(0, index), false, step.getDestination()) ;
		if (response instanceof MoveResponseConflictExpected &&
				((MoveResponseConflictExpected)response).getConflictResult() instanceof ConflictResultMelee) {
			return (ConflictResultMelee)((MoveResponseConflictExpected)response).getConflictResult() ;
		}
		// Any response other than an expected conflict with a melee result throws here.
		throw new RuntimeException("no melee expected for the step of piece " + pieceId + ":" + response) ;
	}

	@Override
	protected OrderSpriteDesc getArrowMidSpriteName(StepMove step) {
		return new OrderSpriteDesc(GbdClientVisualDefs.cmdArrow,new GainColor(255,255,255,255),getArrowSize()) ;
	}

	@Override
	protected OrderSpriteDesc getGateInSpriteName() {
		return null ;
	}

	@Override
	protected OrderSpriteDesc getWaitSpriteName() {
		throw new RuntimeException("should not be called in gbd") ;
	}
	@Override
	protected OrderSpriteDesc getAttackSpriteName(StepAttack attack) {
		return new OrderSpriteDesc(GbdClientVisualDefs.cmdTarget,new GainColor(255,255,255,255),getArrowSize()) ;
	}

	/**
	 * Places the mark centred on the given point, raised by the given number
	 * of cell heights, on the point's layer
	 */
	private LocationExplicit centredAbove(LocationExplicit floor, Actor mark, float heightInCells) {
		// Worked example: cell height 60 and heightInCells 1.2 give rise 72; a 30×30 mark at point
		// (100,200) is placed at (85,257).
		double rise = viewer.getCellSize().getHeight() * heightInCells ;
		GainPoint p = floor.getPoint() ;
		return new LocationExplicit (floor.getLayer(),
				new GainPoint(p.getX() - mark.getWidth()/2, p.getY()+rise-mark.getHeight()/2)) ;
	}
	private Map<Actor, LocationExplicit> makeSpriteSimple(PieceOrderStatus stat, int cellId, String spriteName) {
		Map<Actor, LocationExplicit> ret = new HashMap<>();
		ILocation dest = new LocationOnBoard(cellId) ;
		LocationExplicit floor = viewer.abstractLocationToPoint(dest, Viewer.LocationToPointModifier.center) ;
		OrderSpriteDesc ssos = new OrderSpriteDesc(GbdViewer.corePack+spriteName,new GainColor(255,255,255,255),getArrowSize()) ;
		// spriteName alone is the actor name, while the sprite loaded is corePack + spriteName,
		// sized by getArrowSize.
		Actor setSwitchActor = makeOrderSprite(stat.isSelected(), 0, spriteName, ssos) ;
		ret.put(setSwitchActor, centredAbove(floor, setSwitchActor,0));
		return ret;
	}
	@Override
	protected Map<Actor, LocationExplicit> step2sprite(Step s, PieceOrderStatus stat, 
			boolean isLastMove, boolean isFirstMove) {
		// The marker is skipped only when the piece is found and lacks a goat head; if the piece
		// is not found, the marker is still drawn.
		if (s instanceof StepThrowHead) {
			Entity piece = viewer.getModel().getCurrentPieceById(stat.getId()) ;
			if (piece != null) {
				GbdGameLogic logic = new GbdGameLogic(viewer.getModel().getCurrentView()) ;
				if (!logic.hasItemOfType(stat.getId(), PieceGbdShared.GbdEntityType.GOATHEAD)) {
					logger.warn("Piece " + stat.getId() + " has StepThrowHead in plan but does not own goat head; skipping marker") ;
					return new HashMap<>() ;
				}
			}
			LocationOnBoard dest = ((StepThrowHead)s).getTargetCell() ;
			return makeSpriteSimple(stat,dest.getCell(),"cmd_dot") ;
		} else if (s instanceof StepAttack) {
			StepAttack attack = (StepAttack)s ;
			TargetDesc target = attack.getTarget() ;
			LocationOnBoard targetLoc ;
			// A cell target uses that cell; otherwise the piece's current board location is used,
			// and any other location type gives no marker.
			if (target instanceof TargetDescCell) {
				targetLoc = new LocationOnBoard(((TargetDescCell)target).getCellId()) ;
			} else if (stat.getCurLoc() instanceof LocationOnBoard) {
				targetLoc = (LocationOnBoard)stat.getCurLoc() ;
			} else {
				return new HashMap<>() ;
			}
			LocationExplicit mapLoc = viewer.abstractLocationToPoint(targetLoc, Viewer.LocationToPointModifier.center) ;
			OrderSpriteDesc osd = getAttackSpriteName(attack);
			// The name joins the piece id with the target's string form.
			String name = ""+stat.getId()+target ;
			Actor actor = makeOrderSprite(stat.isSelected(), 0, name, osd) ;
			Map<Actor, LocationExplicit> ret = new HashMap<>();
			ret.put(actor, centredAbove(mapLoc, actor, 0f));
			return ret ;
		}else if (s instanceof StepLoadCrossbow || s instanceof StepSetSwitch ||
				s instanceof StepDisableNim || s instanceof StepHide ||
				s instanceof StepBurn) {
			// These action steps show no marker.
			Map<Actor, LocationExplicit> ret = new HashMap<>();
			return ret ;
		} else {
			return super.step2sprite(s, stat, isLastMove, isFirstMove);
		}
	}
}
