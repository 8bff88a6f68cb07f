/*
 * Builds and updates scene actors for a game viewer: composite goblin actors assembled from their
 * part entities, look-alike goblin copies under another id, and expanding, fading sound markers
 * placed on the topmost map layer. resyncEquipment places carried items. It first scans a goblin's
 * inventory for a club and a shield to reserve hands. It then maps each item type to an
 * attachment-point suffix and looks up the template slot by the lowercased type name plus that
 * suffix. It pushes the result to the item's existing sprite as a delta entity, with slot sizes
 * rescaled through the viewer so items keep their board height.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gain.client.gdx.GainActorBase;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.GainRuntimeException;
import com.elnezo.gain.infra.GainSoundDescriptor;
import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.gbd.client.common.GbdActorFactoryBase;
import com.elnezo.gbd.client.common.GbdTemplates;
import com.elnezo.gbd.shared.entities.aspects.GbdPlayerInfo;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.client.viewer.HTGActor;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GbdActorFactory extends GbdActorFactoryBase {

    private static Logger logger = LoggerFactory.getLogger(GbdActorFactory.class.getSimpleName());
    /**
     * Name of the local player, read once at construction; isMine checks against it decide which
     * goblins become touchable.
     */
    private final String myPlayerName;
    private final GbdViewer viewer;

    /**
     * Suffixes appended to a lowercased item type name to form the template key of its slot, e.g.
     * CLUB gives "club_r" and MORTAR gives "mortar_f".
     */
    private static final String attachmentPtSvgKeyLeftHandSuffix  = "_l";
    private static final String attachmentPtSvgKeyRightHandSuffix = "_r";
    private static final String attachmentPtSvgKeyBothHandsSuffix = "_2h";
    private static final String attachmentPtSvgKeyHeadSuffix = "_h";
    private static final String attachmentPtSvgKeyFloorSuffix = "_f";

    /**
     * Held items are centred on their slot, while floor items use the bottom-centre origin so they
     * stand on the slot's zero y.
     */
    private static final GainPoint alignCentre = new GainPoint(0.5,0.5);
    private static final GainPoint alignBottomCentre = new GainPoint(0.5,0);

    /**
     * The viewer's context and model are read here, so both must be ready before the factory is
     * built.
     */
    public GbdActorFactory(GbdViewer viewer) {
        super(viewer.getContext());
        this.viewer = viewer;
        myPlayerName = viewer.getModel().getMyPlayerName();
    }

    /**
     * Builds the goblin's composite actor from its part entities, keyed by the entity id; the
     * actor is not returned to the caller.
     */
    public void createGoblinHTGActor(Entity e, GbdPlayerInfo playerInfo) {
        List<Entity> parts = getGoblinParts(e, playerInfo);

        int rootId = EntityShared.getId(e);
        HTGActor root = createHTGActor(parts, rootId, e);

        // make sure a goblin never carries an explicit size
        EntityVisual.unsetSize(e);

        // goblins are drawn somewhat taller than a cell
        GbdViewer.resizeToDimByHeight(root, Viewer.cellDimName, 1.30f);
        String debugLabel = String.valueOf(EntityShared.getId(e));
        // Only goblins owned by the local player are made touchable here; others keep the actor's
        // initial touchable state.
        if (PieceShared.isMine(e, myPlayerName)) {
            debugLabel += "(" + EntityShared.getName(e) + ")";
            root.setTouchable(Touchable.enabled);
        }

        logger.debug("added goblin:" + e);
    }

    // builds a look-alike of a goblin under a different id
    public GainActor createGoblinCopy(Entity goblin, GbdPlayerInfo playerInfo, int copyId) {
        // The fresh entity carries just the copy id and the original's visible properties, so the
        // copy looks the same without taking the original's id.
        Entity look = new Entity();
        EntityShared.setId(look, copyId);
        PieceGbdShared.setGoblinVisibleProperties(look, PieceGbdShared.getGoblinVis(goblin));

        GainActor root = createGoblinBaseActor(look, playerInfo);
        // Same 1.30 cell-height scaling as a real goblin, so copy and original match in size.
        GbdViewer.resizeToDimByHeight(root, Viewer.cellDimName, 1.30f);

        return root;
    }

    /**
     * Creates the root actor, applies the root entity's state, then fills in the parts under the
     * name prefix "e_" plus the root id, e.g. "e_17".
     */
    public HTGActor createHTGActor(List<Entity> parts, int rootId, Entity rootEntity) {
        HTGActor root = new HTGActor(rootId, viewer.getContext());
        root.update(rootEntity);
        fillActorParts(parts, root, "e_" + rootId);
        return root;
    }

    public GbdTemplates getTemplates() {
        return templates;
    }

    private String itemToVisualAttachmentPt(PieceGbdShared.GbdEntityType type,
            boolean leftHandReserved, boolean rightHandReserved) {
        // Chooses the slot suffix for an item type; any type outside the listed cases throws.
        return switch (type) {
            case CLUB -> attachmentPtSvgKeyRightHandSuffix;
            case SHIELD -> attachmentPtSvgKeyLeftHandSuffix;

                // lantern and goat head take whichever hand is free
            case LANTERN, GOATHEAD -> leftHandReserved  ? attachmentPtSvgKeyRightHandSuffix :
                                      // Checked in order: with a shield the left hand is reserved,
                                      // so the item goes right; with only a club it goes left;
                                      // with neither it defaults to right.
                                      rightHandReserved ? attachmentPtSvgKeyLeftHandSuffix :
                                                          attachmentPtSvgKeyRightHandSuffix;

            case CROSSBOW -> attachmentPtSvgKeyBothHandsSuffix;
            case HELMET -> attachmentPtSvgKeyHeadSuffix;
            case MORTAR -> attachmentPtSvgKeyFloorSuffix;
            default -> throw new GainRuntimeException("unexpected item type:" + type);
        };
    }

    /**
     * Recomputes where each carried item is drawn on the goblin and updates its sprite; each item
     * id must already have a sprite in the viewer context.
     */
    public void resyncEquipment(int goblinId,
            Map<Integer, PieceGbdShared.GbdEntityType> inventory) {
        logger.trace("resync:" + goblinId + " inv:" + inventory.size());

        // First pass: a club pins the right hand and a shield the left, whatever their order in
        // the map, so a lantern or goat head is steered to the other hand.
        boolean leftHandReserved = false, rightHandReserved = false;
        for (Map.Entry<Integer, PieceGbdShared.GbdEntityType> item : inventory.entrySet()) {
            PieceGbdShared.GbdEntityType type = item.getValue();
            if (type == PieceGbdShared.GbdEntityType.CLUB) {
                rightHandReserved = true;
            }
            if (type == PieceGbdShared.GbdEntityType.SHIELD) {
                leftHandReserved = true;
            }
        }

        // Second pass counts items landing on each hand; a second item on one hand is logged as an
        // error but still placed.
        int countL = 0;
        int countR = 0;

        for (Map.Entry<Integer, PieceGbdShared.GbdEntityType> item : inventory.entrySet()) {
            PieceGbdShared.GbdEntityType type = item.getValue();
            int itemId = item.getKey();

            // An item with no type is logged and skipped, and its sprite is not updated.
            if (type == null) {
                logger.error("unknown type for item#:" + itemId);
                continue;
            }

            Entity delta = new Entity();

            String visualSlotSuffix = itemToVisualAttachmentPt(type,leftHandReserved,rightHandReserved);
            countL += visualSlotSuffix.equals(attachmentPtSvgKeyLeftHandSuffix) ? 1 : 0;
            countR += visualSlotSuffix.equals(attachmentPtSvgKeyRightHandSuffix) ? 1 : 0;
            if (countL > 1 || countR > 1) {
                logger.error("too many items map to same hand :" + countL + " / " +
                        countR + " inventory:" + inventory);
            }
            // After an item takes a hand, that hand counts as reserved for later items. E.g. a
            // lantern then a goat head with no club or shield: the lantern goes right (countR 1),
            // so the goat head goes left.
            leftHandReserved  = (countL == 1);
            rightHandReserved = (countR == 1);

            String keyName = type.toString().toLowerCase();

            LocationAttached attachmentPt =
                    getTemplates().getAttachmentPoint(keyName + visualSlotSuffix);
            // Rebinds the template slot to this goblin's id.
            attachmentPt = attachmentPt.replaceRoot(goblinId);
            boolean restsOnFloor = visualSlotSuffix.equals(attachmentPtSvgKeyFloorSuffix);
            // Floor items keep the slot's x but have their y set to zero, matching the
            // bottom-centre origin set below.
            if (restsOnFloor) {
                attachmentPt = new LocationAttached(goblinId,
                        new GainPoint(attachmentPt.getRelativeAttachment().getX(), 0),
                        attachmentPt.getRelativeSize());
            }

            attachmentPt = keepBoardSize(itemId, goblinId, attachmentPt);

            EntityVisual.setLocationAttached(delta, attachmentPt);
            EntityVisual.setOrigin(delta, restsOnFloor ? alignBottomCentre : alignCentre);

            logger.trace("updating attachment " + goblinId + " item:" + itemId + " attachment:" +
                    attachmentPt);

            // Only the attachment and origin are placed in the delta applied to the item's sprite.
            viewer.getContext().getSpriteById(itemId).update(delta);
        }
    }

    // attached items are sized relative to the goblin; rescale the slot so an item with a
    // board height keeps that height in cells, whatever the goblin's height
    private LocationAttached keepBoardSize(int itemId, int goblinId, LocationAttached slot) {
        // Falls back to the unscaled slot when the item has no board height, the goblin actor is
        // absent or has no positive height, or the slot has no relative size. The height check
        // also keeps the division below from dividing by zero.
        Float boardHeightInCells = viewer.getBoardHeightInCells(itemId);
        GainActor goblin = viewer.getGoblinActor(goblinId);
        if (boardHeightInCells == null || goblin == null || goblin.getHeight() <= 0 ||
                slot.getRelativeSize() == null) {
            return slot;
        }
        double boardHeight = GainActorBase.getNamedDimension(Viewer.cellDimName).getHeight() *
                boardHeightInCells;
        // factor that turns the slot's relative height into the board height
        double scale = boardHeight / goblin.getHeight() / slot.getRelativeSize().getHeight();
        return new LocationAttached(
                goblinId,
                slot.getRelativeAttachment(),
                new GainDimension2D(slot.getRelativeSize().getWidth() * scale,
                        slot.getRelativeSize().getHeight() * scale));
    }

    /**
     * Adds a one-cell marker at the board location on the topmost map layer; its scale grows from
     * 1 to maxScale and its alpha falls from 1 to 0 between startTime and endTime, and it ignores
     * touch.
     */
    public GainActorBase createSound(GainSoundDescriptor soundDesc, LocationOnBoard soundLoc,
            float maxScale, int startTime, int endTime) {
        // expanding, fading sound marker
        GainActorBase ret = new GainActorBase(context);

        Entity desc = new Entity();
        EntityVisual.setOrigin(desc, new GainPoint(0.5, 0.5));
        EntityVisual.setSource(desc, new SpriteSource(GbdClientVisualDefs.soundStr));

        GainDimension2D origSize = GainActorBase.getNamedDimension(Viewer.cellDimName);
        ret.setSize((float) origSize.getWidth(), (float) origSize.getHeight());

        EntityVisual.setScale(desc,
                new Span<>(1f, maxScale, startTime, endTime, false));
        EntityVisual.setAlpha(desc,
                new Span<>(1f, 0f, startTime, endTime, false));

        LocationExplicit explicitLoc = viewer.abstractToExplicitVisualLocation(soundLoc);
        viewer.getContext().getLayer(viewer.getTopmostMapLayer()).addActor(ret);
        ret.setPosition((float) explicitLoc.getPoint().getX(),
                (float) explicitLoc.getPoint().getY());
        ret.updateFromEntity(desc);
        ret.setTouchable(Touchable.disabled);

        // Keeps the text after the last File.separator; with no separator lastIndexOf gives -1, so
        // the whole name is used.
        String name = soundDesc.getSoundName()
                .substring(soundDesc.getSoundName().lastIndexOf(File.separator) + 1);
        ret.setName("sound:" + name + "@"
                + soundLoc.getCell() + "_" + startTime + "_" + endTime);
        return ret;
    }
}
