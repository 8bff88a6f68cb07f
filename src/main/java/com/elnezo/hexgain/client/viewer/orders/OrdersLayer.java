/*
 * Draws each piece's planned orders as scene2d images: arrows for moves, and sprites for waits,
 * attacks and gate-ins. updatePieceOrders removes a piece's previous images, then draws the move
 * already under way, then each step of its read-only plan. A PieceOrderStatus carries the current
 * location forward, so each arrow starts where the previous one ended. Each image is put on a
 * container layer and positioned, and the list is kept per piece id so the next update or clearAll
 * can take it off the stage. Subclasses choose the sprite, tint and size for each kind of order.
 */
package com.elnezo.hexgain.client.viewer.orders;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.google.common.collect.ImmutableList;
import com.elnezo.gain.client.gdx.GainContextLayered;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainColor;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.client.viewer.Viewer.LocationToPointModifier;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.BasicLogic;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepAttack;
import com.elnezo.hexgain.shared.steps.StepEquip;
import com.elnezo.hexgain.shared.steps.StepGateIn;
import com.elnezo.hexgain.shared.steps.StepMove;
import com.elnezo.hexgain.shared.steps.StepWait;
import com.elnezo.hexgain.shared.steps.TargetDesc;
import com.elnezo.hexgain.shared.steps.TargetDescCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OrdersLayer implements IOrdersLayer {
    static Logger logger = LoggerFactory.getLogger(OrdersLayer.class.getSimpleName());

    /**
     * Images currently on the stage, keyed by piece id. clearOrders empties these lists in place,
     * so an entry can remain as an empty list.
     */
    private final Map<Integer, List<Actor>> orderShapes;
    /**
     * Supplies the model (entities and plans) and converts abstract locations to screen points
     * with a layer.
     */
    protected Viewer viewer;
    /**
     * Layered container that each new image is assigned to before it is positioned.
     */
    private final GainContextLayered container;

    public OrdersLayer(GainContextLayered container, Viewer viewer) {
        this.viewer = viewer;
        this.orderShapes = new HashMap<>();
        this.container = container;
    }

    @Override
    public void clearAll() {
        // Each list is emptied in place; the map keys stay, holding empty lists.
        for (List<Actor> usl : orderShapes.values()) {
            clearOrders(usl);
        }
    }

    @Override
    public void updatePieceOrders(int uid, boolean isSelected) {
        // if an old plan was the build, clean up old shapes - before creating
        // new shapes.
        List<Actor> currentPlan = getOrders(uid);
        // Old images are removed before the existence check, so a piece that has left the model
        // still loses its drawn orders.
        clearOrders(currentPlan);
        if (!viewer.getModel().entityExists(uid)) {
            logger.info("skipping order rebuild, piece no longer in view:" + uid);
            return;
        }
        // === create a shape and do some auxiliary calculations
        ImmutableList<Step> dord = viewer.getModel().getPlans().getPlanReadonly(uid);
        // The plan's last move decides which arrow gets the head sprite; with no plan there is no
        // last move.
        StepMove lastMove = dord == null ? null : BasicLogic.lastMove(dord);
        Map<Actor, LocationExplicit> newPlan = new HashMap<>();

        // interpolate the list of orders to draw a list of sh_position
        List<Actor> newPlanActors = new LinkedList<>();
        // stat starts at the piece's present location and is advanced by every arrow drawn, so
        // later steps are placed where earlier moves end.
        PieceOrderStatus stat = new PieceOrderStatus(viewer.getModel().getCurrentPieceById(uid), isSelected);
        // TODO: centralize this "should I draw" code to a "BasicLogic::"
        // draw piece move ahead (if destination exists)
        boolean moveToSameLoc = stat.getInMoveTo().is(stat.getCurLoc());
        boolean moveToNowhere = stat.getInMoveTo().noDestination();
        // Example: a piece on A moving to B, whose plan has one move to C, gets a mid arrow from A
        // to B and then a head arrow from B to C.
        if (!moveToNowhere && !moveToSameLoc) {
            addArrow(stat, lastMove == null, newPlan, stat.getInMoveTo().getDestination(), stat.getCurLoc(), lastMove);
        }
        // newPlan holds at most one arrow; it is layered and positioned the same way as the plan's
        // sprites below.
        for (Map.Entry<Actor, LocationExplicit> planSprite : newPlan.entrySet()) {
            LocationExplicit loc = planSprite.getValue();
            Actor planActor = planSprite.getKey();
            newPlanActors.add(planActor);
            container.setActorLayer(planActor, loc.getLayer(), true);
            planActor.setPosition((float) (loc.getPoint().getX()), (float) (loc.getPoint().getY()));
        }
        // Index of the plan's first move, passed as isFirstMove; it stays -1 if the plan has no
        // move.
        int firstMove = -1;
        for (int i = 0; (dord != null && i < dord.size()); i++) {
            Step s = dord.get(i);
            if (s instanceof StepMove && firstMove == -1) {
                firstMove = i;
            }
            // Steps are visited in plan order, which matters because each move advances stat's
            // location for the next step.
            Map<Actor, LocationExplicit> orderSprites = step2sprite(s, stat, s == lastMove, i == firstMove);
            for (Map.Entry<Actor, LocationExplicit> orderSprite : orderSprites.entrySet()) {
                LocationExplicit loc = orderSprite.getValue();
                Actor ordActor = orderSprite.getKey();
                newPlanActors.add(ordActor);
                container.setActorLayer(ordActor, loc.getLayer(), true);
                ordActor.setPosition((float) (loc.getPoint().getX()), (float) (loc.getPoint().getY()));
            }
        }
        // Replaces any previous list for this id.
        orderShapes.put(stat.getId(), newPlanActors);
    }

    /**
     * Returns a fresh empty list, not stored in the map, when the piece has no drawn orders yet.
     */
    private List<Actor> getOrders(int uid) {
        List<Actor> usl = orderShapes.get(uid);
        if (usl == null) {
            usl = new ArrayList<Actor>();
        }
        return usl;
    }

    /**
     * Takes actors out of the list one by one and removes each from its parent. Actor.remove
     * returns false when the actor has no parent, which is logged. The list ends empty.
     */
    private void clearOrders(List<Actor> usl) {
        while (!usl.isEmpty()) {
            Actor r = usl.remove(0);
            if (!r.remove()) {
                logger.error("failed to remove order:" + r);
            }
        }
    }

    /**
     * Turns one plan step into zero or one image with its placement. Moves become arrows from the
     * current location and advance it. Waits are drawn at the bottom-left of the current location,
     * and attacks go to addAttack. Gate-ins are drawn at the gate-in location without changing the
     * current location. Equip and unknown steps, and wait or gate-in steps whose descriptor is
     * null, yield an empty map.
     */
    protected Map<Actor, LocationExplicit> step2sprite(Step s, PieceOrderStatus stat, boolean isLastMove,
            boolean isFirstMove) {
        Map<Actor, LocationExplicit> ret = new HashMap<>();
        if (s instanceof StepMove) {
            ILocation dest = ((StepMove) s).getDestination();
            addArrow(stat, isLastMove, ret, dest, stat.getCurLoc(), (StepMove) s);
        } else if (s instanceof StepWait) {
            String signal = ((StepWait) s).getSignal();
            String ordername = "piece_" + stat.getId() + "_wait_to_signal_" + signal;
            OrderSpriteDesc orderSpriteDesc = getWaitSpriteName();
            if (orderSpriteDesc != null) {
                LocationExplicit curCorner = viewer.abstractLocationToPoint(stat.getCurLoc(),
                        LocationToPointModifier.bottomLeft);
                // Wait sprites are not rotated.
                float signed_angle = 0f;
                ret.put(makeOrderSprite(stat.isSelected(), signed_angle, ordername, orderSpriteDesc), curCorner);
            }
        } else if (s instanceof StepAttack) {
            addAttack(stat, ret, (StepAttack) s, stat.getCurLoc());
        } else if (s instanceof StepEquip) {
            // equip steps have no order sprite
        } else if (s instanceof StepGateIn) {
            ILocation dest = ((StepGateIn) s).getGateInLocation();
            String ordername = "piece_" + stat.getId() + "_gatein_" + dest;
            OrderSpriteDesc orderSpriteDesc = getGateInSpriteName();
            if (orderSpriteDesc != null) {
                LocationExplicit maploc = viewer.abstractLocationToPoint(dest,
                        LocationToPointModifier.bottomLeft);
                ret.put(makeOrderSprite(stat.isSelected(), 0f, ordername, orderSpriteDesc), maploc);
            }
        } else {
            logger.warn("unknown step:" + s);
        }
        return ret;
    }

    /**
     * Adds one attack image, centered on the hit location.
     */
    private void addAttack(PieceOrderStatus stat, Map<Actor, LocationExplicit> ret, StepAttack attack,
            ILocation lastAttackerLoc) {
        TargetDesc target = attack.getTarget();
        ILocation hitLoc;
        // TODO: support attacks on pieces/gates/portals/anything with a
        // destination - return multiple attacks :: cell(multiple graphics at
        // once).
        if (target != null) {
            // Only cell targets can be placed; any other kind of target adds nothing.
            if (!(target instanceof TargetDescCell)) {
                logger.error("only cell targets are supported");
                return;
            }
            TargetDescCell tdc = (TargetDescCell) target;
            hitLoc = new LocationOnBoard(tdc.getCellId());
        } else {
            // if attack has no target - it's an "at piece" attack.
            hitLoc = lastAttackerLoc;
        }
        LocationExplicit mapLoc = viewer.abstractLocationToPoint(hitLoc,
                LocationToPointModifier.center);

        OrderSpriteDesc attackSpriteDesc = getAttackSpriteName(attack);
        // String concatenation turns a null target into the text "null" for an at-piece attack.
        String ordername = "piece_" + stat.getId() + "_attack_" + target;
        Actor atkActor = makeOrderSprite(stat.isSelected(), 0f, ordername,
                attackSpriteDesc);
        ret.put(atkActor, mapLoc);
    }

    /**
     * Both ends are converted with the arrowBase modifier, and the sprite is placed between them,
     * rotated toward dest. If either conversion gives null, nothing is added and the current
     * location stays unchanged. Otherwise stat's location becomes dest, so the next arrow starts
     * there.
     */
    protected void addArrow(PieceOrderStatus stat, boolean isLastMove, Map<Actor, LocationExplicit> ret,
            ILocation dest, ILocation from,
            StepMove step) {
        LocationExplicit curCorner = viewer.abstractLocationToPoint(from,
                LocationToPointModifier.arrowBase);
        LocationExplicit nextCorner = viewer.abstractLocationToPoint(dest,
                LocationToPointModifier.arrowBase);

        if (curCorner != null && nextCorner != null) {
            // Angle in radians from the source point to the destination point; makeOrderSprite
            // converts it to degrees.
            float signed_angle = curCorner.getPoint().angleTo(nextCorner.getPoint());
            String ordername = "piece_" + stat.getId() + "_moveto_" + dest + " Corner [ F:" + curCorner + " > "
                    + nextCorner + "]";
            OrderSpriteDesc spriteDesc = (isLastMove ? getArrowHeadSpriteName(step) : getArrowMidSpriteName(step));
            // The arrow goes on the higher of the two ends' layers: ends on layers 2 and 3 place
            // it on layer 3.
            int highestLayer = Math.max(curCorner.getLayer(), nextCorner.getLayer());
            // The position is the point interpolated at 0.5 between the two ends, so ends at (0,0)
            // and (10,4) give (5,2).
            LocationExplicit maploc = new LocationExplicit(highestLayer,
                    nextCorner.getPoint().getInerpolatedPointWith(curCorner.getPoint(), 0.5f));
            stat.setCurLoc(dest);
            ret.put(makeOrderSprite(stat.isSelected(), signed_angle, ordername, spriteDesc), maploc);
        } else {
            logger.error("failed to calculate src/target position for arrow");
        }
    }

    /**
     * Builds an Image from the descriptor's texture region. Without a size it keeps the region's
     * own size, and without a color it keeps its default tint. The rotation turns the image about
     * its center.
     */
    protected Actor makeOrderSprite(boolean isSelected, float signed_angle, String ordername,
            OrderSpriteDesc orderSprite) {
        Image moveShape;
        moveShape = new Image(GdxUtils.instance.loadSingleTextureRegion(orderSprite.getSpriteDesc()));
        if (orderSprite.getOrderSize() != null) {
            moveShape.setSize((float) orderSprite.getOrderSize().getWidth(),
                    (float) orderSprite.getOrderSize().getHeight());
        }
        moveShape.setName(ordername);

        // move origin to point on arrow's center
        moveShape.setOrigin(0.5f * moveShape.getWidth(),
                0.5f * moveShape.getHeight());
        // rotate arrow around center
        moveShape.setRotation(MathUtils.radiansToDegrees * signed_angle);
        if (orderSprite.getColor() != null) {
            // Orders of unselected pieces are drawn at 40% opacity and those of selected pieces
            // fully opaque; only the alpha of the descriptor color is replaced.
            float alpha = isSelected ? 1f : 0.4f;
            GainColor basicColor = orderSprite.getColor();
            GainColor color = basicColor.withAlpha(alpha);
            moveShape.setColor(GdxUtils.gainColorToGDXColor(color));
        }
        return moveShape;
    }

    /**
     * Receives the plan's last move, or null when the move under way is drawn and the plan has no
     * move.
     */
    protected abstract OrderSpriteDesc getArrowHeadSpriteName(StepMove step);

    /**
     * For the move under way, this receives the plan's last move rather than a step of its own.
     */
    protected abstract OrderSpriteDesc getArrowMidSpriteName(StepMove step);

    /**
     * Returning null skips drawing gate-in steps; the same holds for getWaitSpriteName and wait
     * steps.
     */
    protected abstract OrderSpriteDesc getGateInSpriteName();

    protected abstract OrderSpriteDesc getWaitSpriteName();

    protected abstract OrderSpriteDesc getAttackSpriteName(StepAttack attack);

}
