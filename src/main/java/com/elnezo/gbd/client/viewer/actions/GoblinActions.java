/*
 * Builds the goblin's action buttons once and keeps a side menu in step with the selected piece.
 * Each button's click handler reads the selected piece id and sends the matching controller order
 * with a final true argument, usually playing a confirm sound for a MoveResponseLegal reply and a
 * reject sound otherwise. syncToModel empties the menu and re-adds only the buttons the controller
 * allows, probing orders with a final false argument and tinting red those whose step is already
 * planned. The aim buttons only toggle an armed flag, which callers read through the isXxxOn
 * queries.
 */
package com.elnezo.gbd.client.viewer.actions;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gbd.client.GbdController;
import com.elnezo.gbd.client.common.SideMenu;
import com.elnezo.gbd.client.viewer.GbdClientVisualDefs;
import com.elnezo.gbd.client.viewer.GbdViewer;
import com.elnezo.gbd.shared.GbdTweaks;
import com.elnezo.gbd.shared.logic.MoveResponseFeign;
import com.elnezo.gbd.shared.logic.MoveResponseNimSuppress;
import com.elnezo.gbd.shared.steps.StepBurn;
import com.elnezo.gbd.shared.steps.StepHide;
import com.elnezo.gbd.shared.steps.StepLoadCrossbow;
import com.elnezo.gbd.shared.steps.StepLoadMortar;
import com.elnezo.gbd.shared.steps.StepSetSwitch;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;
import com.elnezo.hexgain.shared.steps.StepEquip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoblinActions {

	private static Logger logger = LoggerFactory.getLogger(GoblinActions.class.getSimpleName());

	private final Image disableNim, feign, hide, burn, loadMortar, aimMortar;
	private final Image aimGoatsHead, goatsHeadCursor, takeGoatHead, crossbowCursor, aimCrossbow;
	private final Image loadCrossbow, switchOn, switchOff, clearPlan;
	/**
	 * Hold the armed state of the three aim buttons; those images get no other click handler.
	 */
	private final AimClickListener aimCrossbowClickListener, aimGoatsHeadClickListener, aimMortarClickListener;
	private final GbdViewer viewer;
	private final GbdController gbdController;
	private final SideMenu goblinMenu;

	/**
	 * Every setup step reads viewer, so it is assigned first, and each aim image must exist before
	 * its AimClickListener, which registers itself on that image. The two cursor images are put on
	 * the first control layer here, hidden; the other buttons are only placed through the menu in
	 * syncToModel.
	 */
	public GoblinActions(GbdViewer viewer, SideMenu goblinMenu) {
		super();
		this.viewer = viewer;
		this.gbdController = viewer.getGbdController();
		this.goblinMenu = goblinMenu;
		this.clearPlan = setupClearPlan();
		this.loadCrossbow = setupLoadCrossbow();
		this.crossbowCursor = setupCrossbowCursor();
		this.aimCrossbow = setupAimCrossbow();
		this.aimCrossbowClickListener = new AimClickListener(aimCrossbow);
		this.loadMortar = setupLoadMortar();
		this.aimMortar = setupAimMortar();
		this.aimMortarClickListener = new AimClickListener(aimMortar);
		this.switchOn = setupSwitchAction(GbdClientVisualDefs.switchOnStr, true);
		this.switchOff = setupSwitchAction(GbdClientVisualDefs.switchOffStr, false);
		this.takeGoatHead = setupTakeGoatHead();
		this.goatsHeadCursor = setupAimGoatsHeadCursor();
		this.aimGoatsHead = setupAimGoatsHead();
		this.aimGoatsHeadClickListener = new AimClickListener(aimGoatsHead);
		this.disableNim = setupDisablenNim();
		this.feign = setupFeign();
		this.hide = setupHide();
		this.burn = setupBurn();
	}

	/**
	 * Rebuilds the menu from scratch on each call, and the order of the update calls below is the
	 * order the buttons appear in. With no selection the menu is left empty; with one, clearPlan
	 * is always added.
	 */
	public void syncToModel() {
		this.goblinMenu.clearSeq();
		if (!viewer.getPieceSelection().hasSelectedPiece()) {
			return;
		}
		int pid = viewer.getPieceSelection().getSelectedPieceId();
		updateTakeHead(pid);
		updateThrowHead(pid);
		updateDisableNim(pid);
		updateFeign(pid);
		updateHideAction(pid);
		updateBurnAction(pid);
		this.goblinMenu.addActorSeq(this.clearPlan);
		updateSwitchActions(pid);
		updateCrossbowActions(pid);
		updateMortarActions(pid);
	}

	private Image setupAimGoatsHeadCursor() {
		GainDimension2D cellSize = viewer.getCellSize();
		Image goatsHeadCursorLocal = new Image(
				GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.goatsHeadCursorStr));
		goatsHeadCursorLocal.setName("goatsHeadCursor");
		goatsHeadCursorLocal.setVisible(false);

		// Half a cell high with the texture's aspect ratio kept; e.g. a 64-unit cell gives a
		// 32-unit cursor.
		GdxUtils.setSizeByHeightKeepRatio(goatsHeadCursorLocal, (float) cellSize.getHeight() / 2f);
		viewer.getContext().getLayer(viewer.getFirstControlLayer()).addActor(goatsHeadCursorLocal);
		return goatsHeadCursorLocal;
	}

	private Image setupCrossbowCursor() {
		GainDimension2D cellSize = viewer.getCellSize();
		Image crossbowCursorLocal = new Image(
				GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.crossbowCursorStr));
		crossbowCursorLocal.setName("crossbowCursor");
		crossbowCursorLocal.setVisible(false);
		// Same sizing and layer as the goats head cursor.
		GdxUtils.setSizeByHeightKeepRatio(crossbowCursorLocal, (float) cellSize.getHeight() / 2f);
		viewer.getContext().getLayer(viewer.getFirstControlLayer()).addActor(crossbowCursorLocal);
		return crossbowCursorLocal;
	}

	/**
	 * No click handler is added here; the AimClickListener built in the constructor does the
	 * toggling and tinting.
	 */
	private Image setupAimCrossbow() {
		Image aimCrossbowLocal = new Image(
				GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.aimCrossbowStr));
		aimCrossbowLocal.setName("aimCrossbow");
		return aimCrossbowLocal;
	}

	private Image setupAimGoatsHead() {
		Image aimGoatHeadLocal = new Image(
				GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.aimGoatsHeadStr));
		aimGoatHeadLocal.setName("aimGoatHead");
		return aimGoatHeadLocal;
	}

	/**
	 * One factory serves both switch buttons; action is the switch value sent to setSwitch and
	 * also picks the name suffix.
	 */
	private Image setupSwitchAction(String src, boolean action) {
		Image switchActionLocal = new Image(GdxUtils.instance.loadSingleTextureRegion(src));
		switchActionLocal.setName("switch_" + (action ? "on" : "off"));
		switchActionLocal.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!viewer.getPieceSelection().hasSelectedPiece()) {
					logger.error("no selected piece - switch action should not appear!");
					return;
				}
				int pid = viewer.getPieceSelection().getSelectedPieceId();
				// Any planned switch step, on or off, makes either button act as cancel, clearing
				// the piece's whole plan rather than just that step.
				if (gbdController.hasStepOfType(pid, StepSetSwitch.class)) {
					clearPlanAction(pid);
					logger.info("clear plan (from switch cancel)");
				} else {
					IMoveResponse moveResponse = gbdController.setSwitch(pid, action, true);
					if (moveResponse instanceof MoveResponseLegal) {
						viewer.playConfirmSound();
					} else {
						viewer.playRejectSound();
					}
					logger.info("switch_" + (action ? "on" : "off") + ":" + moveResponse);
				}
			}
		});
		return switchActionLocal;
	}

	private Image setupLoadCrossbow() {
		Image loadCrossbowLocal = new Image(
				GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.loadCrossbowStr));
		loadCrossbowLocal.setName("loadCrossbow");
		loadCrossbowLocal.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!viewer.getPieceSelection().hasSelectedPiece()) {
					logger.error("no selected piece - load crossbow should not appear!");
					return;
				}
				int pid = viewer.getPieceSelection().getSelectedPieceId();
				// A click while a crossbow load is planned cancels by clearing the plan.
				if (gbdController.hasStepOfType(pid, StepLoadCrossbow.class)) {
					clearPlanAction(pid);
					logger.info("clear plan (from crossbow load cancel)");
				} else {
					IMoveResponse moveResponse = gbdController.loadCrossbow(pid, true);
					if (moveResponse instanceof MoveResponseLegal) {
						viewer.playConfirmSound();
					} else {
						viewer.playRejectSound();
					}
					logger.info("load crossbow : " + moveResponse);
				}
			}
		});
		return loadCrossbowLocal;
	}

	private Image setupTakeGoatHead() {
		Image takeGoatHead = new Image(
				GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.takeGoatsHeadStr));
		takeGoatHead.setName("takeGoatHead");
		takeGoatHead.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!viewer.getPieceSelection().hasSelectedPiece()) {
					logger.error("no selected piece - take head should not appear!");
					return;
				}
				int pid = viewer.getPieceSelection().getSelectedPieceId();
				// No cancel branch here: each click issues takeHead again, unlike the load,
				// switch, hide and burn buttons.
				IMoveResponse moveResponse = gbdController.takeHead(pid, true);
				if (moveResponse instanceof MoveResponseLegal) {
					viewer.playConfirmSound();
				} else {
					viewer.playRejectSound();
				}
				logger.info("take head : " + moveResponse);
			}
		});
		return takeGoatHead;
	}

	/**
	 * Chooses how to drop a piece's plan by GbdTweaks.getClearPlansOnTurnEnd(): when on, plan
	 * changes are reverted and the piece entity's own plan is emptied and announced; otherwise the
	 * plans store's clearPlan does the work.
	 */
	private void clearPlanAction(int pid) {
		logger.info("clearing new plan for : " + pid);
		if (GbdTweaks.getClearPlansOnTurnEnd()) {
			viewer.getModel().getPlans().revertChangesInPlan(pid);
			Entity e = viewer.getModel().getCurrentPieceById(pid);
			// The entity may be missing or have no plan; then only the revert happens and no
			// change notification is sent.
			if (e != null && PieceShared.hasPlan(e)) {
				PieceShared.getPlan(e).clear();
				viewer.getModel().getPlans().notifyPlanChanged(pid);
			}
		} else {
			this.viewer.getModel().getPlans().clearPlan(pid);
		}
	}

	private Image setupFeign() {
		Image feign = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.feignStr));
		feign.setName("feign");
		feign.setTouchable(Touchable.enabled);
		feign.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!viewer.getPieceSelection().hasSelectedPiece()) {
					logger.error("no selected piece - feign should not appear!");
					return;
				}
				int pid = viewer.getPieceSelection().getSelectedPieceId();
				// No confirm or reject sound for feign; the response is only logged.
				MoveResponseFeign feignMr = gbdController.feign(pid, true);
				logger.info("feign on goblin: " + pid + " response:" + feignMr);
			}
		});
		return feign;
	}

	private Image setupDisablenNim() {
		Image disableNim = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.disableNimStr));
		disableNim.setName("disableNim");
		disableNim.setTouchable(Touchable.enabled);
		disableNim.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!viewer.getPieceSelection().hasSelectedPiece()) {
					logger.error("no selected piece - disable Nim should not appear!");
					return;
				}
				int pid = viewer.getPieceSelection().getSelectedPieceId();
				// As with feign, the reply is only logged, with no sound.
				MoveResponseNimSuppress disabledNim = gbdController.disableNim(pid, true);
				logger.info("disabledNim on goblin: " + pid + " response:" + disabledNim);
			}
		});
		return disableNim;
	}

	/**
	 * syncToModel adds this button whenever a piece is selected, so it is the general way to drop
	 * every planned step at once.
	 */
	private Image setupClearPlan() {
		Image clearPlan = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.clearPlanStr));
		clearPlan.setName("clearPlan");
		clearPlan.setTouchable(Touchable.enabled);
		clearPlan.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!viewer.getPieceSelection().hasSelectedPiece()) {
					logger.error("no selected piece - cancel should not appear!");
					return;
				}
				int pid = viewer.getPieceSelection().getSelectedPieceId();
				viewer.getModel().getCurrentView().getPiece(pid);
				clearPlanAction(pid);
			}
		});
		return clearPlan;
	}

	/**
	 * Aim shows when the controller says the crossbow can shoot, load when a probe order is legal.
	 * Both holding at once is treated as a broken rule: the exception leaves syncToModel partway
	 * through, with the mortar buttons not yet added.
	 */
	private void updateCrossbowActions(int pid) {
		boolean canAimCrossbow = gbdController.canShootCrossbow(pid);
		if (canAimCrossbow) {
			this.goblinMenu.addActorSeq(this.aimCrossbow);
		}
		boolean canLoadCrossbow = gbdController.loadCrossbow(pid, false) instanceof MoveResponseLegal;
		if (canLoadCrossbow) {
			if (canAimCrossbow) {
				throw new RuntimeException("should not be able to load and shoot at same time");
			}
			this.goblinMenu.addActorSeq(this.loadCrossbow);
		}
		// Red marks a planned load; the tint is updated whether or not the button was added.
		if (gbdController.hasStepOfType(pid, StepLoadCrossbow.class)) {
			loadCrossbow.setColor(Color.RED);
		} else {
			loadCrossbow.setColor(Color.WHITE);
		}
	}

	/**
	 * Mirrors updateCrossbowActions for the mortar, including the exception when aim and load are
	 * both possible.
	 */
	private void updateMortarActions(int pid) {
		boolean canAimMortar = gbdController.canShootMortar(pid);
		if (canAimMortar) {
			this.goblinMenu.addActorSeq(this.aimMortar);
		}
		boolean canLoadMortar = gbdController.loadMortar(pid, false) instanceof MoveResponseLegal;
		if (canLoadMortar) {
			if (canAimMortar) {
				throw new RuntimeException("load and aim should not be allowed together");
			}
			this.goblinMenu.addActorSeq(this.loadMortar);
		}
		if (gbdController.hasStepOfType(pid, StepLoadMortar.class)) {
			loadMortar.setColor(Color.RED);
		} else {
			loadMortar.setColor(Color.WHITE);
		}
	}

	/**
	 * On and off are probed separately, so both buttons may show at once.
	 */
	private void updateSwitchActions(int pid) {
		boolean canSetSwitchOn = gbdController.setSwitch(pid, true, false) instanceof MoveResponseLegal;
		if (canSetSwitchOn) {
			this.goblinMenu.addActorSeq(this.switchOn);
		}
		boolean canSetSwitchOff = gbdController.setSwitch(pid, false, false) instanceof MoveResponseLegal;
		if (canSetSwitchOff) {
			this.goblinMenu.addActorSeq(this.switchOff);
		}
		// A planned switch step tints both buttons red, whichever value it sets, since a click on
		// either one will then cancel it.
		if (gbdController.hasStepOfType(pid, StepSetSwitch.class)) {
			switchOff.setColor(Color.RED);
			switchOn.setColor(Color.RED);
		} else {
			switchOff.setColor(Color.WHITE);
			switchOn.setColor(Color.WHITE);
		}
	}

	private Image setupHide() {
		Image hideActionLocal = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.hideStr));
		hideActionLocal.setName("hide");
		hideActionLocal.setTouchable(Touchable.enabled);
		hideActionLocal.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!viewer.getPieceSelection().hasSelectedPiece()) {
					logger.error("no selected piece - hide action should not appear!");
					return;
				}
				int pid = viewer.getPieceSelection().getSelectedPieceId();
				if (gbdController.hasStepOfType(pid, StepHide.class)) {
					clearPlanAction(pid);
					logger.info("clear plan (from hide cancel)");
				} else {
					IMoveResponse moveResponse = gbdController.hide(pid, true);
					if (moveResponse instanceof MoveResponseLegal) {
						viewer.playConfirmSound();
					} else {
						viewer.playRejectSound();
					}
					logger.info("hide:" + moveResponse);
				}
			}
		});
		return hideActionLocal;
	}

	/**
	 * A planned hide keeps the button visible even if a fresh hide would not be legal, so it can
	 * still be clicked to cancel; e.g. hasHideOrder true short-circuits the probe and shows the
	 * button in red.
	 */
	private void updateHideAction(int pid) {
		boolean hasHideOrder = gbdController.hasStepOfType(pid, StepHide.class);
		boolean canHide = hasHideOrder || gbdController.hide(pid, false) instanceof MoveResponseLegal;
		if (canHide) {
			this.goblinMenu.addActorSeq(this.hide);
			hide.setColor(hasHideOrder ? Color.RED : Color.WHITE);
		}
	}

	private Image setupBurn() {
		Image burnActionLocal = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.burnStr));
		burnActionLocal.setName("burn");
		burnActionLocal.setTouchable(Touchable.enabled);
		burnActionLocal.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!viewer.getPieceSelection().hasSelectedPiece()) {
					logger.error("no selected piece - burn action should not appear!");
					return;
				}
				int pid = viewer.getPieceSelection().getSelectedPieceId();
				if (gbdController.hasStepOfType(pid, StepBurn.class)) {
					clearPlanAction(pid);
					logger.info("clear plan (from burn cancel)");
				} else {
					IMoveResponse moveResponse = gbdController.burn(pid, true);
					if (moveResponse instanceof MoveResponseLegal) {
						viewer.playConfirmSound();
					} else {
						viewer.playRejectSound();
					}
					logger.info("burn:" + moveResponse);
				}
			}
		});
		return burnActionLocal;
	}

	/**
	 * Same rule as updateHideAction: a planned burn skips the probe and shows a red button for
	 * cancelling.
	 */
	private void updateBurnAction(int pid) {
		boolean hasBurnOrder = gbdController.hasStepOfType(pid, StepBurn.class);
		boolean canBurn = hasBurnOrder || gbdController.burn(pid, false) instanceof MoveResponseLegal;
		if (canBurn) {
			this.goblinMenu.addActorSeq(this.burn);
			burn.setColor(hasBurnOrder ? Color.RED : Color.WHITE);
		}
	}

	/**
	 * Visibility depends only on hasHead; no probe or tint is applied here, since the aim button's
	 * colour belongs to its AimClickListener.
	 */
	private void updateThrowHead(int pid) {
		boolean canThrowHead = gbdController.hasHead(pid);
		if (canThrowHead) {
			goblinMenu.addActorSeq(aimGoatsHead);
		}
	}

	/**
	 * A null response adds no button. Otherwise the tint encodes two facts: e.g. getDisabled() 2
	 * with canDisable() true gives orange, getDisabled() 2 with canDisable() false gives red, and
	 * getDisabled() 0 with canDisable() true gives white, while 0 with false adds nothing.
	 */
	private void updateDisableNim(int pid) {
		MoveResponseNimSuppress nmr = gbdController.disableNim(pid, false);
		if (nmr == null) {
			return;
		}
		// already disabling
		if (nmr.getDisabled() > 0) {
			goblinMenu.addActorSeq(disableNim);
			if (nmr.canDisable()) {
				this.disableNim.setColor(Color.ORANGE);
			} else {
				this.disableNim.setColor(Color.RED);
			}
		}
		// not currently disabling.... add only if can be ordered.
		else {
			if (nmr.canDisable()) {
				goblinMenu.addActorSeq(disableNim);
				this.disableNim.setColor(Color.WHITE);
			}
		}
	}

	/**
	 * Null or canFeign() false adds nothing; otherwise red marks a feign already in effect per
	 * isFeign().
	 */
	private void updateFeign(int pid) {
		MoveResponseFeign mrf = gbdController.feign(pid, false);
		if (mrf == null) {
			return;
		}
		if (mrf.canFeign()) {
			goblinMenu.addActorSeq(feign);
			if (mrf.isFeign()) {
				this.feign.setColor(Color.RED);
			} else {
				this.feign.setColor(Color.WHITE);
			}
		}
	}

	private void updateTakeHead(int pid) {
		IMoveResponse canTakeHeadMr = gbdController.takeHead(pid, false);
		boolean canTakeHead = canTakeHeadMr instanceof MoveResponseLegal;
		if (canTakeHead) {
			goblinMenu.addActorSeq(this.takeGoatHead);
		}
		// Red marks any planned StepEquip step, whether or not the button is shown.
		if (gbdController.hasStepOfType(pid, StepEquip.class)) {
			this.takeGoatHead.setColor(Color.RED);
		} else {
			this.takeGoatHead.setColor(Color.WHITE);
		}
	}

	/**
	 * All three conditions must hold, so a listener left armed after its button drops out of the
	 * rebuilt menu reads as off, e.g. after selecting a piece with no head.
	 */
	public boolean isGoatsHeadAimOn() {
		return viewer.getPieceSelection().hasSelectedPiece() && goblinMenu.hasActor(aimGoatsHead)
				&& aimGoatsHeadClickListener.isSet();
	}

	/**
	 * Same three-part check for the crossbow aim.
	 */
	public boolean isCrossbowAimOn() {
		return viewer.getPieceSelection().hasSelectedPiece() && goblinMenu.hasActor(aimCrossbow)
				&& aimCrossbowClickListener.isSet();
	}

	public boolean isAimMortarOn() {
		return viewer.getPieceSelection().hasSelectedPiece() && goblinMenu.hasActor(aimMortar)
				&& aimMortarClickListener.isSet();
	}

	/**
	 * Resets the flag and white tint on all three aim buttons, whether or not they are in the
	 * menu.
	 */
	public void disarmAims() {
		aimCrossbowClickListener.disarm();
		aimGoatsHeadClickListener.disarm();
		aimMortarClickListener.disarm();
	}

	/**
	 * Like load crossbow, a click while StepLoadMortar is planned clears the plan instead of
	 * ordering again.
	 */
	private Image setupLoadMortar() {
		Image loadMortarLocal = new Image(
				GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.loadMortarStr));
		loadMortarLocal.setName("loadMortar");
		loadMortarLocal.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!viewer.getPieceSelection().hasSelectedPiece()) {
					logger.error("no selected piece - load mortar should not appear!");
					return;
				}
				int pid = viewer.getPieceSelection().getSelectedPieceId();
				if (gbdController.hasStepOfType(pid, StepLoadMortar.class)) {
					clearPlanAction(pid);
					logger.info("clear plan (from mortar load cancel)");
				} else {
					IMoveResponse moveResponse = gbdController.loadMortar(pid, true);
					if (moveResponse instanceof MoveResponseLegal) {
						viewer.playConfirmSound();
					} else {
						viewer.playRejectSound();
					}
					logger.info("load mortar : " + moveResponse);
				}
			}
		});
		return loadMortarLocal;
	}

	/**
	 * Toggled only by its AimClickListener, as with the other aim buttons.
	 */
	private Image setupAimMortar() {
		Image aimMortarLocal = new Image(
				GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.aimMortarStr));
		aimMortarLocal.setName("aimMortar");
		return aimMortarLocal;
	}
}
