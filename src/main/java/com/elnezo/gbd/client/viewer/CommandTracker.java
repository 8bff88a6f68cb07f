/*
 * shows the player's command trackers as a row of images, green when free and yellow when spent by
 * the new plans, and works out whether the go gate opens. syncToModel does all of it: it computes
 * the free count and hands the viewer the gate plus whether a manual release is allowed, which
 * holds on any turn but deployment. It then rebuilds the row when the total changes, recolors
 * every image, and pulses those whose state flipped since the count kept in lastAvailable.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.steps.Step;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandTracker {
    private static Logger logger = LoggerFactory.getLogger(CommandTracker.class.getSimpleName());

    private static final String ctYellow = GbdViewer.corePack + "button_yellow";
    private static final String ctGreen = GbdViewer.corePack + "button_green";
    private static final String ctOff = GbdViewer.corePack + "button_off";

    private final Group root;
    private final GbdViewer viewer;

    private Integer lastAvailable = null; // remember last amount to animate only newly changing trackers

    public CommandTracker(GbdViewer viewer) {
        this.viewer = viewer;
        this.root = new Group();
        viewer.getContext().setActorLayer(root, viewer.getFirstControlLayer());
        root.setPosition(viewer.getControlGeometry().commandTrackerX, viewer.getControlGeometry().commandTrackerY);
    }

    /**
     * updates the go gate and the tracker images from the trackers left after the cost of the new plans.
     */
    public void syncToModel() {
        int numTrackers = viewer.getCurrentLogic().getTotalCommandTrackers(viewer.getModel().getMyPlayerName());
        // trackers used by the pieces that have new plans
        Set<Integer> movedPieces = viewer.getModel().getPlans().getNewPlans().keySet();
        int usedTrackers = viewer.getCurrentLogic().getTotalMoveCost(movedPieces);
        // goes below zero when the plans cost more than the total; then every image turns yellow
        // and, in deployment, the gate opens.
        int numAvailableTrackers = numTrackers - usedTrackers;

        viewer.setGoGate(isGateOpen(numAvailableTrackers), !viewer.getCurrentLogic().isDeploymentTurn());

        int x = 0;
        // rebuild if count changed
        if (root.getChildren().size != numTrackers) {
            root.clearChildren();
            float ctSize = viewer.getControlGeometry().commandTrackerSize;
            // each image takes 0.9 of a slot; a size of 40 puts 36 px images at x 0, 40, 80.
            for (int i = 0; i < numTrackers; i++) {
                Image tracker = new Image(GdxUtils.instance.loadSingleTextureRegion(ctOff));
                tracker.setName("ct_" + i);
                root.addActor(tracker);
                tracker.setPosition(x, 0);
                tracker.setSize(ctSize * 0.9f, ctSize * 0.9f);
                x += ctSize;
            }
            logger.info("reset command trackers : " + numTrackers);
        }
        // update colors
        int tIndex = 0;
        for (Actor a : root.getChildren()) {
            if (!(a instanceof Image)) {
                logger.error("unexpected actor:" + a);
                continue;
            }
            // with 5 trackers and 3 free, images 0 to 2 are green and 3 and 4 are yellow. If the
            // last call had 4 free, image 3 flips and grows to double size and back over 1 s. The
            // first call has no lastAvailable and animates nothing.
            boolean trackerFree = tIndex < numAvailableTrackers;
            boolean changed = lastAvailable != null && (tIndex < lastAvailable) != trackerFree;
            String textureName = trackerFree ? ctGreen : ctYellow;
            Drawable d = new SpriteDrawable(new Sprite(GdxUtils.instance.loadSingleTextureRegion(textureName)));
            Image t = (Image) a;
            t.setDrawable(d);
            if (changed) {
                t.addAction(Actions.sequence(Actions.scaleTo(2f, 2f, 0.5f), Actions.scaleTo(1f, 1f, 0.5f)));
            }
            tIndex++;
        }
        lastAvailable = numAvailableTrackers;
        logger.info("updated command trackers : " + numAvailableTrackers + " / " + numTrackers);
    }

    private boolean isGateOpen(int numAvailableTrackers) {
        ImmutableMap<Integer, ImmutableList<Step>> newPlans = viewer.getModel().getPlans().getNewPlans();
        // outside deployment the free count plays no part, and with no plans, or only empty ones,
        // the gate stays closed.
        if (!viewer.getCurrentLogic().isDeploymentTurn()) {
            // outside deployment : open while any plan has steps
            for (ImmutableList<Step> plan : newPlans.values()) {
                if (!plan.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
        // in deployment, no trackers left opens the gate. Otherwise each of this player's goblins
        // still off the board needs a non empty plan; with none off the board, the gate is open.
        if (numAvailableTrackers <= 0) {
            return true;
        }
        String me = viewer.getModel().getMyPlayerName();
        for (Entity g : viewer.getModel().getCurrentView().getEntities().values()) {
            if (!PieceGbdShared.isGoblin(g) || !me.equals(PieceShared.getPlayerName(g))) {
                continue;
            }
            if (PiecePhysical.getLocation(g) instanceof LocationOnBoard) {
                continue;
            }
            // off the board goblin : is there an order to place it ?
            ImmutableList<Step> plan = newPlans.get(EntityShared.getId(g));
            if (plan == null || plan.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void setVisible(boolean b) {
        root.setVisible(b);
    }

}
