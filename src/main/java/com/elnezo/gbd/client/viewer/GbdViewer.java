/*
 * Renders and drives the client view of the goblin board game on top of the generic hex viewer,
 * overriding actor add, update and remove to size, anchor, tint and layer pieces by their entity
 * type. Per-piece side maps (types, airborne arcs, floor pieces, switch owners, board sizes and
 * origins) are filled on add and update and read back by later updates. initWithGameInfo builds
 * the HUD (settings, cave frame, rooster and inventory side menus with pieceboxes, goblin menu and
 * stats, cursor) under the guiInitDone lock, and most HUD methods expect it to have run. Input
 * listeners feed selection, move and aim requests through the controller, answered by confirm or
 * reject voices. Render hooks tick effects before drawing and update the replay button and
 * cave-frame offset after.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Timer;
import com.google.common.collect.ImmutableList;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gain.client.gdx.GainActorBase;
import com.elnezo.gain.client.gdx.GainLayer;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.client.gdx.ParticleActor;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.GainRuntimeException;
import com.elnezo.gain.infra.GainSoundDescriptor;
import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;
import com.elnezo.gain.shared.entities.visual.SizeHintByRegisteredDimension;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.gain.shared.entities.visual.SpriteSourceParticle;
import com.elnezo.gain.shared.responses.GainInfoMessage;
import com.elnezo.gbd.client.GbdController;
import com.elnezo.gbd.client.common.ActorProvider;
import com.elnezo.gbd.client.common.CaveFrame;
import com.elnezo.gbd.client.common.GbdPiecebox;
import com.elnezo.gbd.client.common.GoblinStats;
import com.elnezo.gbd.client.common.SideMenu;
import com.elnezo.gbd.client.viewer.actions.GoblinActions;
import com.elnezo.gbd.client.viewer.effects.SoundRingEffect;
import com.elnezo.gbd.client.viewer.input.GbdActorInputListener;
import com.elnezo.gbd.client.viewer.input.MapInputListener;
import com.elnezo.gbd.client.viewer.input.MapZoomListener;
import com.elnezo.gbd.shared.GbdTweaks;
import com.elnezo.gbd.shared.entities.aspects.GbdPlayerInfo;
import com.elnezo.gbd.shared.entities.aspects.GbdViewConst;
import com.elnezo.gbd.shared.entities.aspects.GbdVisHint;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.gbd.shared.logic.MeleeModifier;
import com.elnezo.hexgain.client.AppTemplate;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.client.viewer.HTGActor;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.client.viewer.ViewerConfig;
import com.elnezo.hexgain.client.viewer.ViewerContext;
import com.elnezo.hexgain.client.viewer.background.tiled.TiledBackground;
import com.elnezo.hexgain.client.viewer.orders.IOrdersLayer;
import com.elnezo.hexgain.shared.changes.EndGameChange;
import com.elnezo.hexgain.shared.changes.SoundChange;
import com.elnezo.hexgain.shared.changes.SystemChange;
import com.elnezo.hexgain.shared.entities.EntityFilter;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationInPiecebox;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;
import com.elnezo.hexgain.shared.steps.Step;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GbdViewer extends Viewer {

    private static Logger logger = LoggerFactory.getLogger(GbdViewer.class.getSimpleName());

    private final Random random = new Random();

    /**
     * Prefix for sprite names in the standard core pack sheet, in the form SpriteSheet:<pack
     * file>:, to which a sprite name such as tile_mask is appended.
     */
    public static final String corePack = "SpriteSheet:" + GainSharedResources.getStandardCorePackFile(false)
                    + ":";
    private final String skinName = "uiskin";
    /**
     * HUD control layout computed from the context size in initWithGameInfo; null until then, so
     * getControlGeometry callers must run after that init.
     */
    private GbdControlsGeometry controlGeometry;
    
    // increasing goblins image size from the standard cell size:
    final float goblinResizeFactor = 1.3f;
    /**
     * Height factors against a named dimension: items in pieceboxes are sized to 0.4 of the slot
     * height, goats heads to 0.5 of a cell height.
     */
    final float itemResizeFactor = 0.4f;
    final float goatResizeFactor = 0.5f;
    /**
     * Selection cursor, created in initWithGameInfo; select attaches it to the chosen actor and
     * unselect detaches it.
     */
    private Cursor cursor;

    /** per-player info HUD (crowning the winner, reset on init). */
    protected  PlayerInfos playerInfos;
    /** visual effects driven by key frames, sounds and piece adds/updates. */
    private final GbdEffectsPlayer effectsPlayer = new GbdEffectsPlayer(this);
    /** updated from the model every frame before rendering. */
    private final GbdPreStartStub preStartStub = new GbdPreStartStub(this);
    /** error HUD, shown on onError and cleared on clearError. */
    private final GbdErrorHud errorHud = new GbdErrorHud(this);
    /** status banner, synced on systemStateChanged. */
    private final GbdGameStatusBanner statusBanner = new GbdGameStatusBanner(this);

    /**
     * Per-piece airborne state: the ground cell, the relative altitude over time and an
     * optional far cell the arc leans toward. The drawn position is computed by {@link #arcPoint}.
     */
    private static final class Airborne {
        /** latest ground cell of the piece */
        ILocation cell;
        /**
         * Relative altitude over time; showAltitude multiplies it by an apex of three cell
         * heights, so 0 is the ground and 1 is the full lift.
         */
        Span<Float> altitude;
        Integer farCell; // cell the arc leans toward, if any
    }
    /**
     * Keyed by piece id; an entry is created by trackAirborne on the first delta that carries an
     * altitude and is dropped only in removeActor.
     */
    private final Map<Integer, Airborne> airborne = new HashMap<>();
    /** vertical offset added to cell points when placing actors */
    private GainPoint shiftPlusHalfHeight;
    /** settings bar */
    private SettingsBar settings;

    /**
     * Side menu listing this player's goblins still in the piecebox, visible on the deployment
     * turn or when reinforcements are allowed.
     */
    private SideMenu rooster;
    private GbdPiecebox roosterPiecebox;

    /**
     * Side menu listing piecebox items not planned for equipping, visible only on the deployment
     * turn.
     */
    private SideMenu inventory;
    private GbdPiecebox inventoryPiecebox;

    /**
     * Main, replay and gate buttons, created in the constructor and positioned after GUI init.
     */
    private Buttons buttons;

    /**
     * Created in initWithGameInfo; planChanged skips its resync work while this is still null.
     */
    private CommandTracker commandTracker;

    /** goblin actions menu */
    private SideMenu goblinMenu;
    /** selected goblin stats */
    private GoblinStats goblinStats;

    /**
     * Tracks the goblin action menu and which aim mode (crossbow, goats head, mortar) is armed;
     * attemptMoveToCell branches on it.
     */
    private GoblinActions goblinActions;
    
    /** decorative cave frame, offset along with the map scroll. */
    private CaveFrame caveFrame;
    private GainPoint caveFrameScrollRest; // scroll at frame init; the scroll delta drives the frame offset

    /**
     * Builds goblin, equipment and sound actors and holds the attachment templates that
     * namedAttachmentToExplicit looks up.
     */
    private GbdActorFactory actorFactory;
    /** to differentiate between items and goblins */
    private Map<Integer, PieceGbdShared.GbdEntityType> itemTypes = new HashMap<>();
    /** pieces marked as on the floor: their cell-relative visual locations are dropped to the floor. */
    private final Set<Integer> floorPieces = new HashSet<>();
    /** switch id -> owning player name. */
    private final Map<Integer, String> switchOwners = new HashMap<>();
    /** switches that currently have a light source level. */
    private final Set<Integer> litSwitches = new HashSet<>();
    /**
     * Height in cells and origin each board piece was added with, restored while the
     * piece's actor sits directly on a map layer.
     */
    private final Map<Integer, Float> boardHeightInCells = new HashMap<>();
    /**
     * Filled in addActor, origins only for pieces not lying flat; both maps lose an id's entry in
     * removeActor.
     */
    private final Map<Integer, GainPoint> boardOrigins = new HashMap<>();
    /**
     * One shared listener, added to every actor that addActor makes interactive.
     */
    private GbdActorInputListener actorListener;
    /**
     * Named dimension registered in initWithGameInfo with the piecebox item size; piecebox goblins
     * and items are resized against it.
     */
    private static final String pieceBoxSlotDimName = "piecebox_slot_dim";
    /** player profile slot registered as a named dimension. */
    public static final String playerProfileDimName = "player_profile_dim";
    /**
     * Cell mask sprite name in the core pack, returned by getCellMaskName.
     */
    private static final String tileMaskName = GbdViewer.corePack + "tile_mask";

    /**
     * Builds the helpers that need only the controller and viewer, then adds map click and zoom
     * listeners; HUD parts that depend on the game size wait for initWithGameInfo.
     */
    public GbdViewer(GbdController controller, Model _model, ViewerConfig _config, AppTemplate.GUI gui) {
        super(controller, _model, _config, gui);
        actorFactory = new GbdActorFactory(this);
        actorListener = new GbdActorInputListener(controller, this);
        playerInfos = new PlayerInfos(this);
        buttons = new Buttons(controller, this);
        initMapInputListener();
    }

    public GbdController getGbdController() {
        // The cast holds because the constructor only accepts a GbdController.
        return (GbdController) controller;
    }

    /**
     * Game logic for the model's current view, looked up through the controller.
     */
    public GbdGameLogic getCurrentLogic() {
        return getGbdController().getLogic(model.getCurrentView());
    }

    /**
     * Before GUI init the tracker is null and only the base handling can run; afterwards the
     * tracker, selected goblin stats, the piece's equipment and both pieceboxes are resynced so
     * planned changes show before they are executed.
     */
    @Override
    public void planChanged(int pid) {
        if (commandTracker != null) {
            commandTracker.syncToModel();
            syncGoblinsStats();
            Entity e = getModel().getCurrentView().getPiece(pid);
            resyncEquipment(pid, e); // to show equipments scheduled to be added/removed in plan
            resetPieceBoxes(); // to show items leaving or moving to pieceboxes
        }
        // Base plan handling draws on the orders layer, so it is skipped until that layer exists.
        if (ordersLayer != null) {
            super.planChanged(pid);
        }
    }
    
    /**
     * Runs the base step, then advances effects and the player info HUD by the real elapsed
     * seconds and refreshes the pre-start stub from the model each frame.
     */
    @Override
    public void beforeRender(float deltaRealTimeSec) {
        super.beforeRender(deltaRealTimeSec);
        effectsPlayer.tick(deltaRealTimeSec);
        preStartStub.update(model);
        if (playerInfos != null) playerInfos.update(deltaRealTimeSec);
    }

    @Override
    public String getCellMaskName() {
        return tileMaskName;
    }

    /**
     * Applies a delta in a fixed order: equipment and switch tracking read the raw delta, floor
     * pieces have their location dropped before the base update applies it, and airborne tracking
     * must precede showAltitude, which overrides the location the base update just set with an arc
     * on the topmost map layer. restoreBoardLook then undoes size or origin drift the delta caused
     * while the actor sits on a map layer.
     */
    @Override
    public void updateActor(int pieceID, Entity delta) {
        resyncEquipment(pieceID, delta);
        if (floorPieces.contains(pieceID)) dropToFloor(delta);
        trackSwitchOwner(pieceID, delta);
        effectsPlayer.onPieceUpdate(pieceID, delta);
        trackAirborne(pieceID, delta);
        super.updateActor(pieceID, delta);
        showAltitude(pieceID);
        restoreBoardLook(pieceID);
        // straw visuals follow changes of its visual source or fire state
        if (getItemType(pieceID) == GbdEntityType.STRAW && ( (EntityVisual.getSource(delta) != null) || (PieceGbdShared.hasFireState(delta)) )) {
            GainActor a = getActorById(pieceID);
            if (a != null) {
                updateStrawVisuals(a, delta);
            }
        }
    }

    /** records the lit state and owner of a light switch from an added entity or a delta. */
    private void trackSwitchOwner(int pieceID, Entity e) {
        // Proceeds when either the entity is typed as a light switch or the id was registered as
        // one on add, so untyped deltas of known switches are handled too.
        if (PieceGbdShared.getGbdEntityType(e) != GbdEntityType.LIGHT_SWITCH
            && getItemType(pieceID) != GbdEntityType.LIGHT_SWITCH) return;
        // A light level marks the switch lit; its absence unlights it only when the entity carries
        // the switch type, so an untyped delta without a level keeps the lit state.
        if (PiecePhysical.getLightSourceLevel(e) != null) {
            litSwitches.add(pieceID);
        } else if (PieceGbdShared.getGbdEntityType(e) == GbdEntityType.LIGHT_SWITCH) {
            litSwitches.remove(pieceID);
        }
        // An owner is required only on entities typed as switches: such an entity without an owner
        // fact throws GainRuntimeException, while untyped deltas keep the stored owner.
        String owner = PieceGbdShared.getSwitchOwner(e);
        if (owner != null) {
            switchOwners.put(pieceID, owner);
        } else if (PieceGbdShared.getGbdEntityType(e) == GbdEntityType.LIGHT_SWITCH) {
            throw new GainRuntimeException("switch " + pieceID + " has no owner fact: " + e);
        }
    }

    /** switch currently lit */
    boolean isLitSwitch(int pieceID) {
        return litSwitches.contains(pieceID);
    }
    /**
     * Returns the live map, so callers see later owner changes.
     */
    Map<Integer, String> getSwitchOwners() { return switchOwners; }

    /**
     * False for ids never added with a type, since the lookup then yields null.
     */
    boolean isGoblin(int pieceID) {
        return itemTypes.get(pieceID) == GbdEntityType.GOBLIN;
    }


    GbdEntityType getItemType(int pieceID) {
        return itemTypes.get(pieceID);
    }

    GainActor getGoblinActor(int pieceID) {
        return getActorById(pieceID);
    }

    /**
     * Moves a cell-relative visual location onto the cell floor. Explicit and attached
     * locations are left as they are.
     */
    private void dropToFloor(Entity e) {
        Span<? extends ILocation> loc = EntityVisual.getVisualLocation(e);
        // A null location means the delta does not move the piece; only cell-like locations are
        // rewritten.
        if (loc == null
        || EntityVisual.isLocationOfType(e, LocationExplicit.class)
        || EntityVisual.isLocationOfType(e, LocationAttached.class)) return;
        LocationExplicit start = onFloor(loc.getStart());
        // A fixed span becomes a single point; a moving span keeps its times and cyclic flag with
        // both ends converted.
        Span<LocationExplicit> dropped = loc.isFixed() ? new Span<>(start)
            : new Span<>(start, onFloor(loc.getEnd()), loc.getStartTime(), loc.getEndTime(), loc.isCyclic());
        EntityVisual.setVisualLocation(e, dropped);
    }

    /** abstract location -> rendered location on the cell floor; hidden and manual locations are kept. */
    private LocationExplicit onFloor(ILocation loc) {
        // Converts through the base mapping first so the result lies on the cell's actor layer;
        // hidden and manual locations have no point to shift.
        LocationExplicit where = abstractToExplicitVisualLocation(loc);
        if (where.isHidden() || where.isManual()) return where;
        double drop = GainActorBase.getNamedDimension(cellDimName).getHeight()
            * 0.0;
        return new LocationExplicit(where.getLayer(),
            where.getPoint().translate(new GainPoint(0, -drop)));
    }

    /**
     * Records a piece's altitude, far cell and latest ground cell. Pieces never seen
     * with an altitude are not tracked.
     */
    private void trackAirborne(int pieceID, Entity delta) {
        // Null fields in the delta keep the previous values, so a delta that only moves a tracked
        // piece keeps its altitude span and far cell.
        Span<Float> altitude = PieceGbdShared.getAltitude(delta);
        Airborne a = airborne.get(pieceID);
        // Only a delta with an altitude creates the record; later deltas without one still update
        // the ground and far cell of a tracked piece.
        if (a == null) {
            if (altitude == null) return; // ordinary piece, no arc history
            a = new Airborne();
            airborne.put(pieceID, a);
        }
        if (altitude != null) a.altitude = altitude;
        Integer farCell = PieceGbdShared.getFarCell(delta);
        if (farCell != null) a.farCell = farCell;
        // ground cell = the fixed location, or the end of a moving one
        if (EntityVisual.hasVisualLocation(delta) && !EntityVisual.isLocationOfType(delta, LocationExplicit.class)) {
            Span<? extends ILocation> where = EntityVisual.getVisualLocation(delta);
            a.cell = where.isFixed() ? where.getStart() : where.getEnd();
        }
    }

    /**
     * Places an airborne piece on the topmost map layer along its arc, from the start to
     * the end altitude of its altitude span.
     */
    private void showAltitude(int pieceID) {
        Airborne a = airborne.get(pieceID);
        // Needs both a ground cell and an altitude; a piece with an altitude but no cell yet keeps
        // the location the base update gave it.
        if (a == null || a.cell == null || a.altitude == null) return;
        LocationExplicit ground = abstractToExplicitVisualLocation(a.cell);
        // Vector from the ground point to the far cell's point, or zero when there is no far cell,
        // so the arc then rises straight up.
        GainPoint toFar = a.farCell == null ? new GainPoint(0, 0) : abstractToExplicitVisualLocation(new LocationOnBoard(a.farCell)).getPoint().translate(ground.getPoint().reverse());
        // Apex of three cell heights: altitude 1 on a 60 px cell lifts the piece 180 px.
        double apex = GainActorBase.getNamedDimension(cellDimName).getHeight() * 3.0;
        Span<Float>     alt = a.altitude;
        // Both ends share the altitude span's times and the span is not cyclic; e.g. altitude 0 to
        // 1 with a far cell 100 px to the right moves from the ground point to 25 px right and
        // three cell heights up.
        Span<LocationExplicit> visLoc = new Span<>(
            new LocationExplicit(getTopmostMapLayer(), arcPoint(ground.getPoint(), toFar, alt.getStart()  , apex)),
            new LocationExplicit(getTopmostMapLayer(), arcPoint(ground.getPoint(), toFar, alt.getEnd()    , apex)),
            alt.getStartTime(), alt.getEndTime(), false
        );
        // A fresh delta carrying only id, location and z-index, so the base update changes nothing
        // else on the actor.
        Entity delta = new Entity();
        EntityShared.setId(delta, pieceID);
        EntityVisual.setVisualLocation(delta, visLoc);
        EntityVisual.setZindex(delta, Integer.MAX_VALUE); // airborne piece draws over regular ground pieces
        super.updateActor(pieceID, delta);
    }

    /** current relative altitude of an airborne piece, or null if it is not tracked. */
    Float getAltitudeNow(int pieceID) {
        Airborne a = airborne.get(pieceID);
        Integer  now = getContext().getTime();
        // before the span starts the start altitude is used
        if (a == null || a.cell == null || a.altitude == null || now == null) return null;
        // A fixed span has one value; before its start time the start value is returned, otherwise
        // the span's value at the current game time.
        if (a.altitude.isFixed() || now < a.altitude.getStartTime()) return a.altitude.getStart();
        return a.altitude.getCurrentValue(now, new AtomicBoolean());
    }

    /** the floor point under an airborne piece at a given relative altitude. */
    LocationExplicit getFloorUnderAirborne(int pieceID, float altitude) {
        // Expects a piece for which getAltitudeNow is non-null. Uses the same lean toward the far
        // cell as the arc but an apex of 0, so only the horizontal lean applies; e.g. at altitude
        // 0.8 with a far cell 100 px right the point is 20 px right of the ground cell.
        Airborne a = airborne.get(pieceID);
        LocationExplicit ground = abstractToExplicitVisualLocation(a.cell);
        GainPoint toFar = a.farCell == null ? new GainPoint(0, 0) : abstractToExplicitVisualLocation(new LocationOnBoard(a.farCell)).getPoint().translate(ground.getPoint().reverse());
        double drop  = GainActorBase.getNamedDimension(cellDimName).getHeight() * 0.0;
        return new LocationExplicit(ground.getLayer(), arcPoint(ground.getPoint(), toFar, altitude, 0).translate(new GainPoint(0, -drop)));
    }

    /** the piece's board height in cells, or null if it was not resized by cells. */
    Float getBoardHeightInCells(int pieceID) { return boardHeightInCells.get(pieceID); }

    /**
     * Restores the origin and the height in cells a piece was added with, while its actor
     * sits directly on a map layer. A no-op when nothing changed.
     */
    private void restoreBoardLook(int pieceID) {
        GainActor a = getActorById(pieceID);
        // Only actors sitting directly on a map layer are restored, so sizing applied while an
        // actor is held elsewhere is kept.
        if (!(a != null) || !(a.getParent() instanceof GainLayer)) return;
        GainPoint origin = boardOrigins.get(pieceID);
        // The stored origin is fractional while the actor's origin is in pixels: with origin (0.5,
        // 0.0001) and width 64, originX should be near 32, and a gap over half a pixel on either
        // axis reapplies the stored origin.
        if (origin != null && (Math.abs(a.getOriginX() - origin.getX() * a.getWidth()) > 0.5
            || Math.abs(a.getOriginY() - origin.getY() * a.getHeight()) > 0.5)) {
            Entity d = new Entity();
            EntityVisual.setOrigin(d, origin);
            a.update(d);
        }
        Float heightInCells = boardHeightInCells.get(pieceID);
        if (heightInCells == null) return;
        // Expected height is the cell height times the stored factor, e.g. 0.75 of a 60 px cell is
        // 45 px; a gap over half a pixel resizes again.
        double height = GainActorBase.getNamedDimension(cellDimName).getHeight() * heightInCells;
        if (Math.abs(a.getHeight() - height) > 0.5) {
            resizeToDimByHeight(a, Viewer.cellDimName, heightInCells.floatValue());
        }
    }

    /** a piece marked as lying on the floor */
    boolean isFloorPiece(int pieceID) { return floorPieces.contains(pieceID); }

    GainActor getPieceActor(int pieceID) { return getActorById(pieceID); }

    /** point on the arc at relative altitude u: lifted by u * apex and leaning toward the
        far cell by a quarter of u. */
    private static GainPoint arcPoint(GainPoint ground, GainPoint toFar, float u, double apex) {
        // The lean grows linearly with altitude, so at u = 1 the point is a quarter of the way
        // toward the far cell.
        double lean = u * 0.25f;
        return ground.translate(new GainPoint(toFar.getX() * lean,
            toFar.getY() * lean + u * apex));
    }

    /** syncs a goblin's visual equipment with its inventory and plan. */
    public void resyncEquipment(int id, Entity e) {
        // Only goblins carry visual equipment; any other id returns at once.
        if (!isGoblin(id)) return;
        // Resyncs only when the delta carries a type or an inventory, so deltas that just move the
        // goblin skip this work.
        if (PieceGbdShared.getGbdEntityType(e) != null || PieceShared.hasInventory(e)) {
            ImmutableList<Step> plan = null;
            // The plan is included only for live entities, so planned equip and unequip steps show
            // on the goblin; during a replay the plain inventory is used.
            if (model.entityExists(id)) {
                plan = getModel().getPlans().getPlanReadonly(id);
            } else { /* not having entity, means a replay past keyframe in old model*/
                logger.trace("syncing old entity (replay) - plan skipped");
            }
            // Each item is mapped to the type recorded when it was added; items never added map to
            // null.
            ImmutableList<Integer> items = GbdGameLogic.getInventory(e, plan);
            Map<Integer, GbdEntityType> visualInv = new HashMap<>();
            for (Integer item : items) {
                visualInv.put(item, itemTypes.get(item));
            }
            actorFactory.resyncEquipment(id, visualInv);
        }
    }
    
    @Override
    public String getMainLayerName() {
        return "tiles";
    }

    @Override
    public FovMode getFovMode() {
        return FovMode.DARK_TILE;
    }

    /** true if key consumed */
    protected boolean handleKeys(final InputEvent ie) {
        if (ie.getKeyCode() == com.badlogic.gdx.Input.Keys.C) { // debug: crown myself
            playerInfos.crown(model.getMyPlayerName());
            return true;
        } else if (ie.getKeyCode() == com.badlogic.gdx.Input.Keys.V) { // debug: reset player infos
            playerInfos.reset();
            return true;
        }
        return false ;
    }

    @Override
    protected void initInputListeners() {
        // keyboard shortcuts are handled on the stage
        EventListener sceneListener = new EventListener() {
            @Override
            public boolean handle(Event event) {
                if (event instanceof InputEvent) {
                    InputEvent ie = (InputEvent) event;
                    if (ie.getType() == InputEvent.Type.keyDown) {
                        return handleKeys(ie);
                    }
                }
                return false;
            }
        };
        // Added to the map stage and consumes only handled keyDown events, so other keys and
        // events reach later listeners.
        context.getStage().addListener(sceneListener);
    }


    public CommandTracker getCommandTracker() {
        return commandTracker;
    }
    
    /**
     * Called from the constructor, so it relies on the base constructor having set up the context
     * and its stage.
     */
    private void initMapInputListener() {
        context.getStage().addListener(new MapInputListener(this, controller));
        context.getStage().addListener(new MapZoomListener(this));
    }
    
    /**
     * Resolves piecebox actor ids through the viewer context at lookup time.
     */
    class ContextActorProvider implements ActorProvider {
        @Override
        public GainActor getActor(int id) {
            return context.getActor(id);
        }
    }
    
    @Override
    protected void initWithGameInfo(Entity fixedViewEntity) {
        // Synchronized on guiInitDone for the whole build. The geometry must exist before the base
        // init and HUD parts, the named dimensions must be registered before pieceboxes size items
        // by them, and the goblin menu must exist before GoblinActions is built from it.
        synchronized (guiInitDone) {
            logger.info("initWithGameInfo called:" + context.getSize());
            controlGeometry = new GbdControlsGeometry(context.getSize());
            cleanNonEntityPerGameSprites();
            super.initWithGameInfo(fixedViewEntity);
            errorHud.onGuiInit();
            statusBanner.onGuiInit();
            buttons.positionButtons();
            playerInfos.reset();

            settings = new SettingsBar(this, controlGeometry.settingsItemSize, controlGeometry.settingsMenuY);
            settings.setVisible(true);

            // Cell actors are raised by 0.35 of the cell height; cell2explicit adds this to every
            // cell point, so it must be set before cells are converted.
            shiftPlusHalfHeight = new GainPoint(0, (background.getCellSize().getHeight() * 0.35f));

            GainActor.registerNamedDimension(pieceBoxSlotDimName, controlGeometry.pieceboxItemSize);
            GainActor.registerNamedDimension(playerProfileDimName, controlGeometry.playerProfileSize);
            
            initCaveFrame();
            
            initRooster();
            initInventory();
            initGoblinMenu();

            // Creating the tracker also enables the resync path in planChanged.
            commandTracker = new CommandTracker(this);
            goblinStats = new GoblinStats(controlGeometry.goblindIdWidth, controlGeometry.goblindIdMaxH, skin, actorFactory);
            context.setActorLayer(goblinStats.getRoot(), getFirstControlLayer());
            goblinStats.getRoot().setPosition(controlGeometry.goblindIdX, controlGeometry.goblindIdY);

            // Needs goblinMenu from initGoblinMenu above.
            goblinActions = new GoblinActions(this, goblinMenu);
            
            cursor = new Cursor(context);

            ((TiledBackground) background).setAllTileLayersTouchStatus(Touchable.enabled);

            // Asks the context to sync actors with the model now that all HUD parts exist.
            context.requestSync();
        }
    }

    /** loads the cave frame theme, if present, fits it to the frame geometry and
        remembers the current scroll as its rest position. */
    private void initCaveFrame() {
        String dir = GainSharedResources.getCoreDataDir(false) + File.separator;
        FileHandle themeDir = GdxUtils.instance.getHandleForName(dir + "theme" + File.separator + "cave");
        if (themeDir == null || !themeDir.exists()) return; // no cave theme: skip
        // Disposes a frame left from an earlier init before loading the new one.
        if (caveFrame != null) caveFrame.dispose();
        caveFrame = CaveFrame.fromTheme(themeDir);
        caveFrame.fit(controlGeometry.frame);
        context.setActorLayer(caveFrame, getFirstControlLayer());
        // Sent to the back of the first control layer so other HUD parts draw over it.
        caveFrame.toBack();
        // afterRender offsets the frame by how far the map has scrolled since this moment.
        caveFrameScrollRest = context.getLayerScroll();
    }

    /** init side menu */
    private void initGoblinMenu() {
        goblinMenu = new SideMenu(controlGeometry.actionsItemsSize, "goblinMenu", controlGeometry.sideMenuWidth, null);
        Group goblinMenuRoot = goblinMenu.getRoot();
        getContext().setActorLayer(goblinMenuRoot, getFirstControlLayer());
        goblinMenuRoot.setPosition(controlGeometry.sideMenuX, controlGeometry.goblinMenuY);
        // Clicks do not toggle this menu; setGoblinMenu drives its visibility and toggling on
        // selection.
        goblinMenu.setClickToggleEnabled(false);
    }

    /**
     * Builds the inventory side menu at its HUD slot and backs it with a piecebox that resolves
     * actors through the context; resetPieceBoxes fills it.
     */
    private void initInventory() {
        inventory = new SideMenu(controlGeometry.pieceboxItemSize, "inventory", controlGeometry.sideMenuWidth, null);
        Group inventoryRoot = inventory.getRoot();
        getContext().setActorLayer(inventoryRoot, getFirstControlLayer());
        inventoryRoot.setPosition(controlGeometry.sideMenuX, controlGeometry.inventoryY);
        inventoryPiecebox = new GbdPiecebox(new ContextActorProvider(), inventory);
        inventory.attachPiecebox(inventoryPiecebox);
    }

    /**
     * Builds the rooster side menu at its HUD slot and backs it with a piecebox that resolves
     * actors through the context; resetPieceBoxes fills it with goblins.
     */
    private void initRooster() {
        rooster = new SideMenu(controlGeometry.pieceboxItemSize, "rooster", controlGeometry.sideMenuWidth, null);
        Group roosterRoot = rooster.getRoot();
        getContext().setActorLayer(roosterRoot, getFirstControlLayer());
        roosterRoot.setPosition(controlGeometry.sideMenuX, controlGeometry.roosterY);
        roosterPiecebox = new GbdPiecebox(new ContextActorProvider(), rooster);
        rooster.attachPiecebox(roosterPiecebox);
    }

    /**
     * On each key frame the effects player reacts first, then piecebox contents are rebuilt from
     * the model.
     */
    @Override
    public void onKeyFrame(int keyFrameTime) {
        logger.debug("onKeyFrame:" + keyFrameTime);
        effectsPlayer.onKeyFrame(keyFrameTime);
        resetMineOnBoard();
        resetPieceBoxes();
    }
    
    /** rooster and inventory visibility depend on whether this is the deployment turn */
    @Override
    protected void onViewChangedAfterGuiInit() {
        super.onViewChangedAfterGuiInit();
        // Turn 1 is the deployment turn; a turn of 0 is only logged and treated as a later turn.
        if (model.getCurrentTurnNumber() == 0) {
            logger.warn("unexpected 0 turn");
        }
        boolean deployTurn = (model.getCurrentTurnNumber() == 1);
        // After deployment the rooster stays visible only when reinforcements are allowed; the
        // inventory shows only on turn 1.
        if (deployTurn || GbdTweaks.getAllowReinforcments()) rooster.setVisible(true); else rooster.setVisible(false);
        inventory.setVisible(deployTurn);
        // With the tweak on, new plans, plans stored on entities and drawn orders are all cleared.
        if (GbdTweaks.getClearPlansOnTurnEnd()) {
            model.getPlans().clearNewPlans();
            for (Entity e : model.getCurrentView().getEntities(EntityFilter.withPlan)) {
                PieceShared.getPlan(e).clear();
            }
            if (ordersLayer != null) {
                ordersLayer.clearAll();
            }
        }
        // Runs after GUI init, so the tracker exists here; the selection is dropped on every view
        // change.
        commandTracker.syncToModel();
        unselect();
    }

    public void clearOrders() {
        if(ordersLayer != null) 
            ordersLayer.clearAll();
    }

    public IOrdersLayer getOrdersLayer() {
        return ordersLayer;
    }

    /**
     * Converts screen coordinates to HUD stage coordinates and hit tests touchable actors only;
     * null before game info or when nothing is hit.
     */
    public Actor getHudActor(float x, float y) {
        if (!guiInitDone.get()) {
            logger.warn("no game info");
            return null;
        }
        Vector2 tempCoords = new Vector2();
        context.getHudStage().screenToStageCoordinates(tempCoords.set(x, y));
        Actor target = context.getHudStage().hit(tempCoords.x, tempCoords.y, true);
        return target;
    }

    /** hit test on the map stage, from screen coordinates. */
    public Actor getActor(float x, float y, boolean touchableOnly) {
        if (!guiInitDone.get()) {
            logger.warn("no game info");
            return null;
        }
        Vector2 tempCoords = new Vector2();
        // Converts screen coordinates, whose y grows downward, into map stage coordinates before
        // the hit test.
        context.getStage().screenToStageCoordinates(tempCoords.set(x, y));
        Actor target = context.getStage().hit(tempCoords.x, tempCoords.y, touchableOnly);
        return target;
    }

    /** resizes the actor to a height relative to a registered named dimension. */
    protected static void resizeToDimByHeight(GainActor actor, String dim, float size) {
        // The size travels as a delta so the actor applies it like any other visual update.
        Entity d = new Entity();
        setDimSize(d, dim, size);
        actor.update(d);
    }

    protected static void setDimSize(Entity d, String dim, float size) {
        // Height-based hint: the size is a multiple of the named dimension's height, e.g. 1.3
        // against a 60 px cell gives a 78 px tall actor.
        SizeHintByRegisteredDimension shrd = SizeHintByRegisteredDimension.CreateByHeight(dim, null, size);
        EntityVisual.setSize(d, shrd);
    }
    
    void resetMineOnBoard() {}

    public void resetPieceBoxes() {
        // Rebuilds both pieceboxes from this player's piecebox pieces: gated-in goblins and chests
        // go to their deploy cell, other goblins to the rooster, and remaining items to the
        // inventory unless a goblin's new plan equips them.
        List<Entity> pbPieces = model.getMinePieceboxPieces();
        List<Integer> goblinsInPiecebox = new LinkedList<>();
        Set<Integer> itemsInInventory = new HashSet<>();
        Set<Integer> equipped = new HashSet<>();

        for (Entity e : pbPieces) {
            GbdEntityType type = PieceGbdShared.getGbdEntityType(e);
            boolean isGoblin = type == GbdEntityType.GOBLIN;
            boolean isChest = type == GbdEntityType.TREASURE;
            int id = EntityShared.getId(e);

            // Equip plans of goblins with a new plan are gathered so those items can be removed
            // from the inventory after the loop.
            if (isGoblin && model.getPlans().hasNewPlan(id)) { 
                equipped.addAll(model.getPlans().getAllEquipPlanForGoblin(id));
            }
            // A gated-in piece is drawn on its target cell at goblin size; a missing actor is
            // logged and the piece skipped.
            if (model.getPlans().isGatedIn(id)) {
                GainActor ga = context.getActor(id);
                if (ga == null) {
                    logger.error("can't find actor for piece-box piece:" + id);
                    continue;
                }
                if (isGoblin || isChest) {
                    resizeToDimByHeight(ga, cellDimName, goblinResizeFactor);
                    setGatedInLocation(id, ga);
                } else {
                    logger.error("only goblins or chests expected to be gated-in. found:" + e);
                }
            } else {
                if (isGoblin) {
                    goblinsInPiecebox.add(id);
                } else {
                    itemsInInventory.add(id);
                }
            }
        }
        // Done after the loop because an item may come before the goblin that plans to equip it.
        itemsInInventory.removeAll(equipped);

        for (int gobId : goblinsInPiecebox) {
            GainActor ga = context.getActor(gobId);
            resizeToDimByHeight(ga, pieceBoxSlotDimName, goblinResizeFactor);
        }
        for (int itemId : itemsInInventory) {
            GainActor ga = context.getActor(itemId);
            // An item still held by another actor is detached first so it can appear in its
            // inventory slot.
            if (ga.hasParent()) {
                // detach the item from its holder
                Entity d = new Entity();
                EntityVisual.setLocationAttached(d, LocationAttached.LocationDetach);
                ga.update(d);
            }
            resizeToDimByHeight(ga, pieceBoxSlotDimName, itemResizeFactor);
        }

        // Goblins keep list order; items come from a set, so their order in the inventory is not
        // specified.
        roosterPiecebox.reset(goblinsInPiecebox);
        inventoryPiecebox.reset(itemsInInventory);
    }


    /** places a gated-in piece at the center of its planned deployment cell. */
    public void setGatedInLocation(int id, GainActor ga) {
        ILocation deployTarget = model.getPlans().getGateInTarget(id);
        if (deployTarget instanceof LocationOnBoard) {
            LocationOnBoard lob = (LocationOnBoard) deployTarget;
            // Uses the cell's center point; a target that is not a board cell is only logged and
            // the actor is not moved.
            LocationExplicit loe = cell2explicit(lob, Viewer.LocationToPointModifier.center);
            ga.setExplicitLocation(loe);
        } else {
            logger.error("should only deploy to board");
        }
    }

    @Override
    public LocationAttached namedAttachmentToExplicit(LocationAttached namedAttachment) {
         // Looks up the named point in the factory templates and rebinds its root to the parent
         // entity; a missing name throws RuntimeException.
         String ap = namedAttachment.getNamedAttachment();
         if (ap == null) {
             throw new RuntimeException("no named attachment in:" + namedAttachment);
         }
         LocationAttached explicitAttachment = actorFactory.getTemplates().getAttachmentPoint(ap);
         explicitAttachment = explicitAttachment.replaceRoot(namedAttachment.getParentEntityId());
         logger.debug("namedAttachmentToExplicit named:" + namedAttachment + " explicit:" + explicitAttachment);
         return explicitAttachment;
    }

    @Override
    protected LocationExplicit inv2explicit(LocationInInventory loc) {
        // Inventory locations are not expected in this viewer; reaching this throws
        // GainRuntimeException.
        throw new GainRuntimeException("should not happen");
    }
    @Override
    protected LocationExplicit cell2explicit(LocationOnBoard hexLoc, LocationToPointModifier modifier) {
        // The background point is raised by shiftPlusHalfHeight; arrowBase moves it a further
        // quarter cell width right and 0.15 cell height up, e.g. on a 100x60 cell: 21 up, then 25
        // right and 9 up.
        GainPoint pt = background.cell2point(hexLoc.getCell(), modifier);
        
        GainPoint fixed = pt.translate(shiftPlusHalfHeight);
        if (modifier == Viewer.LocationToPointModifier.arrowBase) {
            GainDimension2D cell = background.getCellSize();
            fixed = fixed.translate(new GainPoint(cell.getWidth()/2 - cell.getWidth()*.5/2, cell.getHeight()*0.15f));
        }
        
        // The layer comes from the tiled background per cell, so actors stack with the tile layers
        // they stand on.
        int layer = ((TiledBackground)background).getActorCellLayer(hexLoc.getCell());
        return new LocationExplicit(layer, fixed);
    }

  @Override
  public int getNumHudLayers() {
    // Three HUD layers; getHudLayer picks the one above the first control layer.
    return 3;
  }

  @Override
  public int getInitialNumMapLayers() {
    // No map layers at start; map layer indices run from 0 up to 10000, and airborne pieces go on
    // the topmost one.
    return 0;
  }
  @Override
  public int getFirstMapLayer() {
      return 0;
  }
  @Override
  public int getMaxMapLayer() {
      return 10000;
  }

  @Override
  protected String getSkinName() {
      return skinName;
  }

  GbdPlayerInfo getPlayerInfo(String playerName) {
      // Player infos are read from the fixed view entity on each call. Any unlisted name other
      // than "?" throws GainRuntimeException; for "?" the pick follows map iteration order, and a
      // RuntimeException follows if only this player is listed.
      Entity cve = getModel().getFixedViewEntity();
      Map<String, GbdPlayerInfo> gbdPlayersInfo = GbdViewConst.getPlayerInfo(cve);
      GbdPlayerInfo pi = gbdPlayersInfo.get(playerName);
      if (pi != null) return pi;
      if (!playerName.equals("?")) {
          throw new GainRuntimeException("illegal unknown value:" + playerName);
      }
      // unknown owner: use the first player that is not me
      for (Map.Entry<String, GbdPlayerInfo> pie : gbdPlayersInfo.entrySet()) {
          if (pie.getKey().equals(model.getMyPlayerName())) continue;
          return pie.getValue();
      }
      throw new RuntimeException("should not get here");
  }

    @Override
    public void addActor(Entity e) {
        // Airborne and floor tracking run first so the base add sees the adjusted location. Typed
        // pieces then get a z-index and touch mode by type, goblins are built by the factory
        // instead of the base add, and art height and hints may override the cell-relative size.
        // Once the actor exists it is made touchable or not, resized and recorded, aligned to the
        // floor, and concealed goblins and straw are tinted.
        trackAirborne(EntityShared.getId(e), e);
        if (PieceGbdShared.isOnFloor(e)) { floorPieces.add(EntityShared.getId(e)); dropToFloor(e); }
        effectsPlayer.onPieceAdd(e);
        MeleeModifier[] meleeModifiers = PieceGbdShared.getMeleeModifiers(e);
        // A non-null modifier array marks a melee-modifiers entity; an empty array adds nothing at
        // all.
        if (meleeModifiers != null)  {
            // melee modifiers entity: no basic piece to add
            if (meleeModifiers.length > 0) {
                addMeleeModifiers(e, meleeModifiers);
            }
            return;
        }
        boolean interactive = false;
        GbdEntityType type = PieceGbdShared.getGbdEntityType(e);
        Float resizeByCellFactor =  null;
        if (type != null) {
            interactive = true;
            // Z-indices near Integer.MAX_VALUE order the drawing: airborne at MAX, visible goblins
            // and goats heads at MAX-1, straw MAX-2, concealed goblins MAX-3, switches MAX-5,
            // smells MAX-6.
            switch (type) {
                case GOBLIN:
                    String owner = PieceShared.getPlayerName(e);
                    GbdPlayerInfo pi = getPlayerInfo(owner);
                    EntityVisual.setZindex(e, PieceGbdShared.isConcealed(e) ? Integer.MAX_VALUE - 3 : Integer.MAX_VALUE - 1);
                    // The factory creates goblin actors with the owner's player info, so the base
                    // addActor below is skipped for goblins.
                    actorFactory.createGoblinHTGActor(e, pi);
                    break;
                case LIGHT_SWITCH:
                    interactive = false;
                    EntityVisual.setZindex(e, Integer.MAX_VALUE - 5);
                    break;
                case CIRCLE:
                case MORTAR_LAUNCH:
                    interactive = false;
                    break;
                case SMELL_TRACE:
                case STATIC_SMELL:
                    interactive = false;
                    EntityVisual.setZindex(e, Integer.MAX_VALUE - 6);
                    break;
                case GOATHEAD:
                    EntityVisual.setZindex(e, Integer.MAX_VALUE - 1);
                    interactive = false;
                    resizeByCellFactor =  goatResizeFactor;
                    break;
                case STRAW: {
                    interactive = false;
                    EntityVisual.setZindex(e, Integer.MAX_VALUE - 2);
                    resizeByCellFactor = 0.75f;
                    break;
                }
                default:
                    break;
            }
            // Only typed pieces are registered, so untyped pieces read as null in getItemType.
            itemTypes.put(EntityShared.getId(e), type);
            trackSwitchOwner(EntityShared.getId(e), e);
        }
        // art with a declared height in cells is sized by it
        Float artHeight = GbdClientVisualDefs.getArtHeightInCells(EntityVisual.getSource(e));
        if (artHeight != null) resizeByCellFactor = artHeight;
        GbdVisHint vh = PieceGbdShared.getVisHint(e);
        // A scale-to-cell hint wins over both the type factor and the art height, fixing the size
        // at one cell height.
        if (vh != null && vh.isScaleToCell()) resizeByCellFactor = 1f;
        if (type != GbdEntityType.GOBLIN) {
            boolean isParticle = EntityVisual.getSource(e) instanceof SpriteSourceParticle;
            boolean isFlat = GbdClientVisualDefs.isLyingFlat(type, PieceGbdShared.getVisHint(e));
            // standing art is anchored at its bottom center; particles, flat art and smells at their center
            GainPoint origin = (isParticle || isFlat || isSmell(type)) ? new GainPoint(0.5,0.5) : new GainPoint(0.5, 0.0001f);
            EntityVisual.setOrigin(e, origin);
            if (!isFlat) boardOrigins.put(EntityShared.getId(e), origin); // standing pieces remember their origin
            // Straw without a sprite falls back to the straw pile art.
            if (EntityVisual.getSource(e) == null &&  type == GbdEntityType.STRAW) {
                EntityVisual.setSource(e, new SpriteSource(GbdClientVisualDefs.strawPileStr));
            }
            
            super.addActor(e);
        }

        GainActor a = getActorById(EntityShared.getId(e));
        // A missing actor is logged and the rest of the setup is skipped.
        if (a == null) {
            logger.error("failed to add actor for:" + e);
        } else {
            a.setTouchable(interactive ? Touchable.enabled : Touchable.disabled);
            if (interactive) {
                a.addListener(actorListener);
            }
            // The factor is stored so restoreBoardLook can reapply this size after later updates.
            if (resizeByCellFactor != null) {
                resizeToDimByHeight(a, cellDimName, resizeByCellFactor.floatValue());
                boardHeightInCells.put(EntityShared.getId(e), resizeByCellFactor);
            }
            // Goblins skip floor alignment; other actors align according to whether they lie flat.
            if (type != GbdEntityType.GOBLIN) alignToFloor(a, GbdClientVisualDefs.isLyingFlat(type, PieceGbdShared.getVisHint(e)));

            if (type == GbdEntityType.GOBLIN) {
                // Concealed goblins and each of their direct children are drawn at 0.65 alpha.
                if (PieceGbdShared.isConcealed(e)) {
                    a.getColor().a = 0.65f;
                    for (Actor child : a.getChildren()) {
                        child.getColor().a = 0.65f;
                    }
                }
            }
            if (type == GbdEntityType.STRAW) updateStrawVisuals(a, e);
        }

    }

    private static void placeStrawFire(GainActor straw, ParticleActor fire) {
        // Centers the fire in the straw's local coordinates, e.g. a 40x30 straw gets its fire at
        // (20, 15).
        fire.setPosition(straw.getWidth()*.5f, straw.getHeight()*.5f);
    }

    // tints the straw by its fire state and keeps at most one matching fire particle child
    private void updateStrawVisuals(GainActor a, Entity e) {
        String fireName     = null;
        String fireParticle = null;

        // States are checked in order small, big, consuming, ash; the first match sets the tint
        // and the wanted particle, while ash or no fire wants none.
        if (PieceGbdShared.isSmallFire(e)) {
            a.setColor(1.00f, 0.65f, 0.20f, 1f);
            fireName     = "straw_fire_small";
            fireParticle = GbdClientVisualDefs.fireSmallParticleStr;
        } else if (PieceGbdShared.isBigFire(e)) {
            a.setColor(1.00f, 0.35f, 0.05f, 1f);
            fireName     = "straw_fire_big";
            fireParticle = GbdClientVisualDefs.fireBigParticleStr;
        } else if (PieceGbdShared.isConsumingFire(e)) {
            a.setColor(0.35f, 0.20f, 0.12f, 1f);
            fireName     = "straw_fire_consume";
            fireParticle = GbdClientVisualDefs.fireConsumeParticleStr;
        } else if (PieceGbdShared.isAsh(e)) {
            // burned down: fully transparent
            a.setColor(1f, 1f, 1f, 0f);
        } else {
            a.setColor(1f, 1f, 1f, 1f);
        }

        // remove an existing fire particle that doesn't match the current state
        Actor existingFire = null;
        // Only the first child named with the straw_fire prefix is considered.
        for (Actor child : a.getChildren()) {
            if (child instanceof ParticleActor && child.getName() != null && child.getName().startsWith("straw_fire")) {
                existingFire = child;
                break;
            }
        }
        // A particle of another state, or any particle when none is wanted, is removed.
        if (existingFire != null && !existingFire.getName().equals(fireName)) {
            existingFire.remove();
            existingFire = null;
        }

        // Nothing to add when no fire is wanted or the matching particle already exists, so
        // repeated updates do not stack particles.
        if (fireName == null || existingFire != null) return;

        // A failed particle creation is logged and leaves the straw without fire.
        try {
            ParticleActor fireActor = new ParticleActor(fireParticle, false);
            fireActor.setName(fireName);
            a.addActor(fireActor);
            placeStrawFire(a, fireActor);
        } catch (Exception ex) {
            logger.warn("failed to create fire particle effect " + fireName, ex);
        }
    }

    private static boolean isSmell(GbdEntityType type) {
        return type == GbdEntityType.SMELL_TRACE || type == GbdEntityType.STATIC_SMELL;
    }

    /** places particle children above the floor and, for flat art with a height, moves the origin
        so the art sits on the cell floor. */
    private void alignToFloor(GainActor a, boolean lyingFlat) {
        double cellHeight = getCellSize().getHeight();
        for (Actor child : a.getChildren()) {
            if (child instanceof ParticleActor) {
                // Particle children are lifted to 0.65 of a cell height above the actor's local
                // origin.
                child.setPosition(0, (float)(cellHeight*0.65f));
            }
        }
        if (lyingFlat && a.getHeight() > 0) {
            // The origin's y moves down by 0.135 divided by the height in cells, so the art rises
            // 0.135 cell heights whatever its size; e.g. art 0.5 cells tall gets origin y 0.5 -
            // 0.27 = 0.23.
            float heightInCells = (float)(a.getHeight() / cellHeight);
            Entity delta = new Entity();
            EntityVisual.setOrigin(delta, new GainPoint(0.5f, 0.5f - 0.135f/heightInCells));
            a.update(delta);
        }
    }

    private void addMeleeModifiers(Entity e, MeleeModifier[] modifiers) {
        double cellHeight = getCellSize().getHeight();
        // Rows are scaled to 0.45 of a cell height, and the list sits one cell height up inside a
        // wrapper registered under the entity's id.
        GbdMeleeModifiersList list = new GbdMeleeModifiersList(Arrays.asList(modifiers), getSkin(), (float) (cellHeight * 0.45f));
        float rise = (float) (cellHeight * 1);
        list.setPosition(0, rise);
        HTGActor wrapper = new HTGActor(EntityShared.getId(e), getContext());
        wrapper.addActor(list);
        // wrapper covers the list raised above its bottom
        wrapper.setBounds(0, 0, list.getWidth(), rise + list.getHeight());
        
        wrapper.setTouchable(Touchable.disabled);
        EntityVisual.setOrigin(e, new GainPoint(0.5,0.0001f));
    }

    @Override
    public long playSound(SoundChange change, Float realTimeDurationHint) {
        effectsPlayer.onSound(change);
        if (!change.isSuppressVisualization()) {
            GbdClientSoundDefs.GbdClientSoundDesc clientSoundDesc = GbdClientSoundDefs.getClientDescByName(change.getSound().getSoundName());
            if (clientSoundDesc != null) realTimeDurationHint = clientSoundDesc.getDurationSec(); // client description overrides the hint
            if (change.getLocation() != null) {
                if (clientSoundDesc == null) {
                    logger.info("skipping visualization, no clientSoundDesc found for:" + change);
                } else {
                    createVisualSound(change, clientSoundDesc);
                }
            }
        }
        return super.playSound(change, realTimeDurationHint);
    }

    private void createVisualSound(SoundChange change, GbdClientSoundDefs.GbdClientSoundDesc clientSoundDesc) {
        Float realTimeDuration = clientSoundDesc.getDurationSec();
        
        int durationGameTime;
        // Game-time duration comes from the sound when set, with the real-time duration then taken
        // from the base class; otherwise from the description's seconds at 30 game ticks per
        // second, e.g. 2 s gives 60.
        if (change.getSound().getDurationGameTime() == null) {
            if (realTimeDuration == null) {
                logger.warn("no real time duration for non-loop(?). skipping visualization" + change);
                return;
            } else {
                durationGameTime = (int) (realTimeDuration.floatValue() * gameTimePerSecond());
            }
        } else {
            durationGameTime = change.getSound().getDurationGameTime().intValue();
            realTimeDuration = super.getRealTimeDuration(change.getSound());
        }
        
        // Either path needs a real-time duration; without one nothing is drawn.
        if (realTimeDuration == null) {
            logger.warn("no real time duration. skipping visualization" + change);
            return;
        }
        // The ring actor spans from the change time to this end time, and the director plays it
        // until then.
        int endGameTime = change.getTime() + durationGameTime;
        GainActorBase soundActor = actorFactory.createSound(change.getSound(), change.getLocation(), 5, change.getTime(), endGameTime);
        if (soundActor != null) {
            soundActor.setDebugText(clientSoundDesc.getText(), skin);
            logger.info("created visual sound:" + soundActor + " @ " + change.getLocation() + " gt:" + change.getTime() + "->" + endGameTime + " rt:" + realTimeDuration + " sec");
            effectsPlayer.getDirector().play(new SoundRingEffect(soundActor, endGameTime));
        }
    }
    GbdControlsGeometry getControlGeometry() {
        return controlGeometry;
    }

    @Override
    public void removeActor(int id) {
        // Also clears the airborne and board size and origin records, so showAltitude and
        // restoreBoardLook stop acting on the id.
        super.removeActor(id);
        airborne.remove(id);
        boardHeightInCells.remove(id);
        boardOrigins.remove(id);
    }

    @Override
    protected double gameTimePerSecond() {
        // 30 game ticks per real second, used to convert sound durations between the two clocks.
        return 30.0;
    }

    /** plays the turn start cue when replaying a turn after the first; returns the cue delay in seconds */
    @Override
    protected float startReplayCue(int from, int to) {
        // The turn replayed is one before the current, e.g. current turn 3 replays turn 2 and
        // plays the cue passing 2, while replays of turn 1 play nothing and return no delay.
        int replayedTurn = getModel().getCurrentTurnNumber() - 1;
        if (replayedTurn <= 1) return 0;
        playSoundDesc(GbdClientSoundDefs.turnStartCue, null, replayedTurn, null);
        return 0.95f;
    }

    @Override
    protected boolean isPresentationBusy() {
        // Presentation counts as busy while the director plays a one-shot effect.
        return effectsPlayer.getDirector().isPlayingOneShot();
    }

    @Override
    protected IOrdersLayer makeOrderLayer() {
        return new GbdOrdersLayer(context, this);
    }

    /** piecebox pieces are placed manually */
    @Override
    protected LocationExplicit pb2explicit(LocationInPiecebox loc) {
        return LocationExplicit.manual;
    }

    /**
     * Forwards the gate state to the buttons.
     */
    void setGoGate(boolean open, boolean manualRelease) { buttons.setGate(open, manualRelease); }

    @Override
    protected void setMainButton(String text, boolean enabled) { buttons.setMainButton(text, enabled); }

    @Override
    public void afterRender(float deltaRealTimeSec) {
        // Replay is enabled only while no animation runs, and the button is touched only when that
        // state changes.
        boolean enableReplay = !context.hasActiveAnimation();
        if (buttons.isReplayEnabled() != enableReplay) {
            logger.info("switching replay button status to : " + enableReplay);
            buttons.setReplayButton(enableReplay);
        }
        if (caveFrame != null && caveFrameScrollRest != null) {
            GainPoint scroll = context.getLayerScroll();
            // Offset is rest minus current scroll on each axis, e.g. rest (0, 0) and scroll (-40,
            // 10) pass (40, -10) to the frame geometry.
            caveFrame.setFrameOffset(controlGeometry.frame.frameOffset(caveFrameScrollRest.getX() - scroll.getX(),
                caveFrameScrollRest.getY() - scroll.getY()));
        }
        super.afterRender(deltaRealTimeSec);
    }

    /**
     * Disposes the cave frame of a previous game; initCaveFrame recreates it when the theme
     * exists.
     */
    private void cleanNonEntityPerGameSprites() {
        if (caveFrame != null) {
            caveFrame.dispose();
            caveFrame = null;
        }
    }

    @Override
    protected void handlePlayerStatusChanges() {
        model.getConnectionStatus();
    }

    @Override
    public void infoReceived(GainInfoMessage info) {
      // Info messages are shown as debug info under the key info.
      addDebugInfo("info",info.getContent());
    }

    /**
     * Base state handling runs at once; the banner update is posted to run on the next render
     * frame.
     */
    @Override
    public synchronized void systemStateChanged() {
    	super.systemStateChanged();
        syncStatusBanner();
    }

    /** the banner is synced on the GL thread. */
    private void syncStatusBanner() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() { statusBanner.sync(); }
        });
    }

    @Override
    public void errorAlertOccurred() {
    	// The reject voice is posted to run on the next render frame.
    	Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() { playSoundDesc(GbdClientSoundDefs.goblinReject, null, 0, null); }
        });
    }
    
    // one client-side profile actor id per goblin, issued on first use
    private int getConsistentProfileId(int goblinId) {
        Integer profId = goblinIdToProfileActorId.get(goblinId);
        if (profId == null) {
            profId = model.issueAndRegisterClientSideEntityId();
            goblinIdToProfileActorId.put(goblinId, profId);
        }
        return profId;
    }
    
    /**
     * Goblin id to client-side profile actor id; entries are never removed, so a goblin keeps the
     * same profile id for this viewer's life.
     */
    private final Map<Integer, Integer> goblinIdToProfileActorId = new HashMap<>();
    
    /**
     * Syncs the action menu, then the stats panel for the selected piece using its stable profile
     * id.
     */
    void syncGoblinsStats() {
        goblinActions.syncToModel();
        if (getPieceSelection().hasSelectedPiece()) {
            Entity e = getModel().getCurrentView().getPiece(getPieceSelection().getSelectedPieceId());
            int profileId = getConsistentProfileId(EntityShared.getId(e));
            goblinStats.syncToEntity(e, profileId);
        }
    }

    GbdPiecebox getRoosterPiecebox() {
        return roosterPiecebox;
    }
    
    public ViewerContext getContext() {
        return context;
    }
 
    /**
     * Shows or hides the goblin menu and stats together; showing also toggles the menu and
     * refreshes the stats. Before GUI init it only warns.
     */
    public void setGoblinMenu(boolean active) {
        if (!guiInitDone.get()) {
            logger.warn("called before init done");
            return;
        }
        goblinMenu.setVisible(active);
        goblinStats.getRoot().setVisible(active);
        if (active) {
            goblinMenu.toggle();
            syncGoblinsStats(); 
        }
    }
    
    @Override
    public void unselect() {
        // Detaches the cursor only when the selected actor still exists, then clears the base
        // selection and hides the goblin menu.
        if (getPieceSelection().hasSelectedPiece()) {
            logger.info("unselecting:" + getPieceSelection().getSelectedPieceId());
            GainActor ga = getActorById(pieceSelection.getSelectedPieceId());
            if (ga == null) {
                logger.info("selection actor not found");
            } else {
                cursor.detachCursor();
            }
        }
        super.unselect();
        setGoblinMenu(false);
    }

    public int getHudLayer() {
        // the layer above the first control layer
        return getFirstControlLayer() + 1;
    }

    public GbdActorFactory getActorFactory() {
        return actorFactory;
    }

    /**
     * True while the id is listed in either the rooster or the inventory piecebox.
     */
    public boolean isInPieceboxAndNotDeployedOrEquipped(Integer id) {
        return roosterPiecebox.contains(id) || inventoryPiecebox.contains(id);
    }

    public void toggleAlpha(int cellId) {
        Entity ce = getModel().getCurrentView().getCells()[cellId];
        // Only cells with block height 100 toggle alpha on the blocks layer; other cells are
        // ignored.
        if (CellShared.getBlockHeight(ce) == 100) {
            background.toggleAlpha("blocks", cellId);
        }
    }

    @Override
    public void select(int id) {
        // Selecting the selected piece again just unselects it; any other id first clears the old
        // selection, then attaches the cursor, plays the select voice, selects in the base and
        // opens the goblin menu.
        boolean reselect = false;
        if (getPieceSelection().hasSelectedPiece()) {
            reselect = (getPieceSelection().getSelectedPieceId()) == id;
            unselect();
        }
        if (!reselect) {
            cursor.attachCursor(getActorById(id));
            playSelectSound(id);
            super.select(id);
            setGoblinMenu(true);
        }
    }

    public void playSelectSound(int pieceId){
        playGoblinVoice(GbdClientSoundDefs.goblinSelect, pieceId);
    }

    public void playConfirmSound(){
        playSelectedGoblinVoice(GbdClientSoundDefs.goblinConfirm);
    }

    public void playRejectSound(){
        playSelectedGoblinVoice(GbdClientSoundDefs.goblinReject);
    }

    private void playSelectedGoblinVoice(GainSoundDescriptor voice) {
        if(!getPieceSelection().hasSelectedPiece()){
            logger.warn("no selected goblin to play " + voice.getSoundName());
            return;
        }
        playGoblinVoice(voice, getPieceSelection().getSelectedPieceId());
    }

    private void playGoblinVoice(GainSoundDescriptor voice, int pieceId) {
        Entity goblin = getModel().getCurrentView().getPiece(pieceId);
        // Passes the goblin's visual size with the voice descriptor, and the piece id as the third
        // argument.
        playSoundDesc(voice, PieceGbdShared.getGoblinVis(goblin).getSize(), pieceId, null);
    }

    @Override
    protected String resolveSoundFile(GainSoundDescriptor soundDesc, Integer sourceSize, int variant) {
        // The sound definitions choose the file from the descriptor, source size and variant.
        return GbdClientSoundDefs.resolveFile(soundDesc, sourceSize, variant);
    }

    @Override
    public void onSystemChange(SystemChange change) {
        // Fireworks play only when this player won; the winner is crowned either way, and other
        // system changes are ignored.
        if (change instanceof EndGameChange) {
            EndGameChange egc = (EndGameChange)change;
            if (egc.getWinner().equals(model.getMyPlayerName())) playVictoryFireworks();
            playerInfos.crown(egc.getWinner());
        }
    }

    /** victory fireworks: a centre burst first, then staggered bursts around it. */
    public void playVictoryFireworks() {
        // Needs a context with a size, since burst positions are fractions of it.
        if (context == null || context.getSize() == null) return;
        float w = context.getSize().getWidth();
        float h = context.getSize().getHeight();
        // Each row is x, y and delay in seconds: the centre burst fires at once, the others follow
        // 0.35 s apart, e.g. on 1000x600 the second is at (280, 252) after 0.35 s.
        float[][] bursts = {
            {w*0.50f, h*0.50f, 0.00f},
            {w*0.28f, h*0.42f, 0.35f},
            {w*0.72f, h*0.58f, 0.70f},
            {w*0.35f, h*0.62f, 1.05f},
            {w*0.65f, h*0.40f, 1.40f},
        };
        for (int i = 0; i < bursts.length; i++) {
            final float x = bursts[i][0];
            final float y = bursts[i][1];
            float delay = bursts[i][2];
            if (delay <= 0) {
                spawnVictoryFirework(x, y);
            } else {
                Timer.schedule(new Timer.Task() {
                    @Override public void run() { spawnVictoryFirework(x, y); }
                }, delay);
            }
        }
    }

    private void spawnVictoryFirework(float x, float y) {
        // Each burst checks the context and layer at spawn time, so delayed bursts are skipped if
        // either is gone.
        if (context == null || context.getLayer(getFirstControlLayer()) == null) return;
        ParticleActor fw = new ParticleActor(GbdClientVisualDefs.victoryFireworksStr, true);
        fw.setTouchable(Touchable.disabled);
        fw.setPosition(x, y);
        getContext().setActorLayer(fw, getFirstControlLayer());
    }

    /** throws a goats head or aims the mortar when that aim is on, else moves the selected piece. */
    public void attemptMoveToCell(int cellId) {
        if (!model.canPlay()) return;
        if (goblinActions.isGoatsHeadAimOn()) {
            attemptGoatsHeadThrow(cellId);
        } else if (goblinActions.isAimMortarOn()) {
            attemptAimMortar(cellId);
        } else if (getPieceSelection().hasSelectedPiece()) {
            // Only a legal response gets the confirm voice; any other response is just logged.
            IMoveResponse moveResponse = controller.move(getPieceSelection().getSelectedPieceId(), cellId);
            logger.info("moveResponse:" + moveResponse);
            if (moveResponse instanceof MoveResponseLegal) {
                playConfirmSound();
            }
        }
    }

    /** shoots the selected goblin's crossbow at the target; disarms the aims when legal. */
    public void attemptCrossbowShoot(Integer lastTarget) {
        if (!model.canPlay()) return;
        // Reads the selected piece id directly, so a goblin must be selected; a legal shot disarms
        // all aim modes and confirms, any other response plays the reject voice.
        int shooter = getPieceSelection().getSelectedPieceId();
        IMoveResponse moveResponse = getGbdController().shootCrossbow(shooter, lastTarget, true);
        if (moveResponse instanceof MoveResponseLegal) {
            goblinActions.disarmAims();
            playConfirmSound();
        } else {
            playRejectSound();
        }
        logger.info("shootCrossbow on goblin: " + lastTarget + " move response:" + moveResponse);
    }

    /** throws the selected goblin's goats head to the cell; disarms the aims when legal. */
    public void attemptGoatsHeadThrow(int targetCell) {
        if (!model.canPlay()) return;
        // Needs a selected goblin; a legal throw disarms all aims and confirms, any other response
        // plays the reject voice.
        int pid = getPieceSelection().getSelectedPieceId();
        IMoveResponse moveResponse = getGbdController().aimHead(pid, targetCell, true);
        if (moveResponse instanceof MoveResponseLegal) {
            goblinActions.disarmAims();
            playConfirmSound();
        } else {
            playRejectSound();
        }
        logger.info("throw to: " + targetCell + " move response:" + moveResponse);
    }

    /** aims the selected goblin's mortar at a cell; disarms the aims when legal. */
    public void attemptAimMortar(Integer cellId) {
        if (!model.canPlay()) return;
        // Needs a selected goblin; a legal aim disarms all aims and confirms, any other response
        // plays the reject voice.
        int shooter = getPieceSelection().getSelectedPieceId();
        IMoveResponse moveResponse = getGbdController().shootMortar(shooter, cellId, true);
        if (moveResponse instanceof MoveResponseLegal) {
            goblinActions.disarmAims();
            playConfirmSound();
        } else {
            playRejectSound();
        }
        logger.info("shootMortar on cell: " + cellId + " moveResponse: " + moveResponse);
    }

    public boolean isCrossbowAimOn() {
        return goblinActions.isCrossbowAimOn();
    }


    @Override
    public void onError(String message) {
        // Base error handling runs first, then the HUD shows the message; clearError undoes both
        // in the same order.
        super.onError(message);
        errorHud.showError(message);
    }

    @Override
    public void clearError() {
        super.clearError();
        errorHud.clear();
    }
}
