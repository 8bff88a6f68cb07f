/*
 * Abstract base of the game's client view: it listens to the model, builds its GUI lazily on the
 * render thread, turns abstract entity locations into layer points, and plays sounds and history
 * animations. The constructor registers a ViewerContext with the GUI and wires input listeners.
 * The first beforeRender after the model has a current view runs initWithGameInfo and then
 * viewChanged, and resize or activation clear guiInitDone so the next frame rebuilds. guiInitDone
 * gates scrolling, cell lookups, afterRender and view updates, because the background and labels
 * exist only after init. Subclasses supply layer numbers, piecebox, board and inventory
 * conversions, the orders layer, the main button and game-time speed.
 */
package com.elnezo.hexgain.client.viewer;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Timer;
import com.elnezo.gain.client.GainSprite;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gain.client.gdx.GainActorFactory;
import com.elnezo.gain.client.gdx.GainGdxGuiListener;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.client.gdx.IGdxContextListener;
import com.elnezo.gain.infra.GainColor;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.GainRuntimeException;
import com.elnezo.gain.infra.GainSoundDescriptor;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.hexgain.client.AppTemplate;
import com.elnezo.hexgain.client.controller.BasicController;
import com.elnezo.hexgain.client.controller.Controller;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.client.model.ModelListener;
import com.elnezo.hexgain.client.model.VisualLocationProvider;
import com.elnezo.hexgain.client.viewer.background.Background;
import com.elnezo.hexgain.client.viewer.background.HighlightColorDefs;
import com.elnezo.hexgain.client.viewer.background.IBackground;
import com.elnezo.hexgain.client.viewer.background.tiled.TiledBackground;
import com.elnezo.hexgain.client.viewer.history.JumpyAnimationRenderer;
import com.elnezo.hexgain.client.viewer.orders.IOrdersLayer;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.GameParams;
import com.elnezo.hexgain.shared.changes.SoundChange;
import com.elnezo.hexgain.shared.changes.SystemChange;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewConst;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.entities.aspects.Zone;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.location.LocationComposite;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationInPiecebox;
import com.elnezo.hexgain.shared.location.LocationOffBoard;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.space.BoardParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Viewer implements IGdxContextListener, ModelListener, VisualLocationProvider {

	/**
	 * Finds the actor through getActorById; if it is missing or not a GainActor, the error is
	 * logged and the delta is dropped.
	 */
	public void updateActor(int pieceID, Entity delta) {
		GainActor ga = getActorById(pieceID);
		if (ga == null) {
			logger.error("failed to find sprite to update for :" + pieceID);
		} else {
			ga.update(delta);
		}

	}

	private static Logger logger = LoggerFactory.getLogger(Viewer.class.getSimpleName());

	protected static final String HIGHLIGHT_KEY_PREFIX_DEPLOY_ZONE = "dep";
	/**
	 * Passed unchanged to each JumpyAnimationRenderer built in playHistory.
	 */
	private static final int jumpyAnimationIdleTimeToSkip = 60;
	public abstract String getCellMaskName();

	static {
		// Runs once when the class loads, before any Viewer exists, so client-side entity aspects
		// are set up before any entity is read.
		EntityVisual.staticInit();
		logger.info("***** client side entities aspect initalized (hexgain) ******");
	}

	public abstract String getMainLayerName();

	public void onSystemChange(SystemChange change) {
		logger.info(change.getMessage());
	}

	@Override
	public void onResize(int width, int height) {
		logger.info("resize, initiating re-init");
		// Only clears the flag, and the next beforeRender rebuilds. Taking guiInitLock keeps this
		// clear from landing in the middle of initWithGameInfo, whose final set(true) would
		// otherwise hide the resize while the GUI was built with the old size.
		synchronized (guiInitLock) {
			guiInitDone.set(false);
		}
	}
	
	@Override
	public void onActivate() {
		logger.info("activate, initiating re-init");
		// Same rebuild request as onResize, taken under the same lock for the same reason.
		synchronized (guiInitLock) {
			guiInitDone.set(false);
		}
	}

	public abstract FovMode getFovMode();

	public static enum FovMode {
		SHADE, DARK_TILE
	};

	public Model getModel() {
		return model;
	}

	/*
	 * ****************************************************************
	 * inner state
	 */
	public static final String corePack = "SpriteSheet:" + GainSharedResources.getStandardCorePackFile(false) + ":";
	
	/**
	 * Key under which initWithGameInfo registers the background's cell size with GainActor.
	 */
	public static String cellDimName = "cell_dim";
	
	private boolean debug;

	/**
	 * Serializes initWithGameInfo against onResize and onActivate clearing guiInitDone.
	 */
	private final Object guiInitLock = new Object();
	
	/**
	 * Set true only as the last step of initWithGameInfo. It is atomic because render callbacks
	 * and input handlers read it without the lock.
	 */
	protected final AtomicBoolean guiInitDone = new AtomicBoolean(false);

	protected IBackground background = null;

	protected IOrdersLayer ordersLayer = null;

	public static final String START_TEXT = "start";
	public static final String PLAY_TEXT = "play";
	public static final String WAIT_TEXT = "waiting";
	/**
	 * Holds zone highlights and the last highlighted FOV; terminate replaces it with a fresh
	 * instance.
	 */
	protected ViewerInternalState state = new ViewerInternalState();
	protected final Controller controller;
	protected final Model model;
	protected final PieceSelection pieceSelection = new PieceSelection();
	protected ViewerContext context;
	protected GainGdxGuiListener parentGui;

	protected final ViewerConfig config;

	protected Skin skin;

	/**
	 * A HashMap, so the debug label lists entries in hash order, not insertion order; reusing a
	 * key replaces its earlier value.
	 */
	private Map<String, String> debugItems = new HashMap<>();

	private Label debugLabel;
	private Label errorLabel;
	/**
	 * Kept so an error reported before the labels exist, or before a re-init, is shown again when
	 * initWithGameInfo recreates errorLabel.
	 */
	private String errorMessage;

// ************************************************
// end state
	
	public PieceSelection getPieceSelection() {
		return pieceSelection;
	}

	/**
	 * The main stage gets the scroll-capable listener and the HUD stage a plain one, and both
	 * forward to the same controller. It needs context, so the constructor calls it only when a
	 * GUI was given.
	 */
	protected void initInputListeners() {
		ViewerInputListenerWithScroll mainListener = new ViewerInputListenerWithScroll(this, controller);
		context.getStage().addListener(mainListener);

		ViewerInputListener hudListener = new ViewerInputListener(this, controller);

		context.getHudStage().addListener(hudListener);
	}

	/**
	 * Needs debugLabel from initWithGameInfo; background may still be null and is skipped then.
	 */
	public void toggleDebug() {
		debug = !debug;
		logger.info("debug:" + debug);
		debugLabel.setVisible(debug);
		if (background != null) {
			background.setDebugMode(debug);
		}
	}

	@Override
	public void addDebugInfo(String key, String item) {
		debugItems.put(key, item);
		if (debugLabel != null) {
			String debugText = "";
			for (String di : debugItems.keySet()) {
				debugText += di + ":" + debugItems.get(di) + "\n";
			}
			debugLabel.setText(debugText);
		}
	}

	@Override
	public void onError(String message) {
		this.errorMessage = message;
		if (errorLabel != null) {
			errorLabel.setText("ERROR: " + message);
			errorLabel.setVisible(true);
		}
	}
	
	
	public void clearError() {
		this.errorMessage = null;
		if (errorLabel != null) {
			errorLabel.setText("");
			errorLabel.setVisible(false);
		}
	}

	protected abstract String getSkinName();

	/**
	 * Atlas and JSON share one base name in the core UI directory; skinName "x" loads x.atlas and
	 * x.json.
	 */
	private Skin createSkin(String skinName) {
		String atlasPath = GainSharedResources.getCoreUIeDir(false) + File.separator + skinName + ".atlas";
		String jsonPath = GainSharedResources.getCoreUIeDir(false) + File.separator + skinName + ".json";
		GdxUtils utils = GdxUtils.instance;

		TextureAtlas atlas = utils.getTextureAtlasByName(atlasPath);
		Skin skin = new Skin(utils.getHandleForName(jsonPath), atlas);

		return skin;
	}

	@Override
	public void beforeRender(float deltaRealTimeSec) {
		if (model != null && model.getCurrentView() != null) {
			if (!guiInitDone.get()) {
				logger.info("calling gui init");
				initWithGameInfo(model.getFixedViewEntity());
				viewChanged();
			}
		}
	}

	@Override
	public void afterRender(float deltaRealTimeSec) {
		if (guiInitDone.get()) {
			background.afterRender(deltaRealTimeSec);
		}
	}
	
	/**
	 * With a null gui no context is created and no listeners are attached, so GUI-dependent
	 * methods cannot run. Seeding the context time from the current view makes the first
	 * viewChanged see no time gap and jump instead of replaying from the start.
	 */
	public Viewer(BasicController controller, Model model, ViewerConfig config, AppTemplate.GUI gui) {
		this.controller = controller;

		this.model = model;
		this.config = config;

		if (gui != null) {
			context = new ViewerContext(this, "viewer context", gui);
			parentGui = gui;
			gui.registerContext(context);

			context.setModelSync(model, this);
			if (model.getCurrentView()!=null) {
				context.setTime(model.getCurrentView().getCurrentTime());
			} else {
				logger.info("no current view in model");
			}

			initInputListeners();

		}


		logger.info("ctr.done. attached to model:" + model);
	}

	/**
	 * Order matters: the skin before the labels, clearAll before any actor is added, the scenario
	 * directory registered before the background is built, and the cell size registered after it.
	 * All of this runs under guiInitLock, and guiInitDone is set last.
	 */
	protected void initWithGameInfo(Entity fixedViewEntity) {
		synchronized (guiInitLock) {
			logger.info("initWithGameInfo called");

			skin = createSkin(getSkinName());
			context.clearAll();
		
		
		ordersLayer = makeOrderLayer();

		
		debugLabel = new Label("", skin);

		context.getLayer(getFirstControlLayer()).addActor(debugLabel);
		// 150 px left of the right edge and 50 px above the bottom.
		debugLabel.setPosition(context.getSize().getWidth() - 150, 50);

		// start with debug mode off
		debug = true;
		// Toggling from true rather than assigning false also hides the label and, if a background
		// is still present, turns its debug mode off.
		toggleDebug();
		
		// Rebuilt from the stored message, so an error reported earlier survives re-init.
		errorLabel = new Label((errorMessage != null ?"ERROR: " + errorMessage:""), skin);
		errorLabel.setColor(1,0.2f,0.2f,1);
		errorLabel.setTouchable(Touchable.disabled);
		// 30 px below the top edge.
		errorLabel.setPosition(10, context.getSize().getHeight() - 30);
		errorLabel.setVisible(errorMessage != null);

		context.getLayer(getFirstControlLayer()).addActor(errorLabel);
		
		// Each (re)init resets the camera to the origin.
		context.scrollTo(0, 0);

		GameParams gameParams = ViewConst.getGameParams(fixedViewEntity);
		String fullScenarioPath = GainSharedResources.getScenarioDir(gameParams.scenarioName);

		GdxUtils.instance.registerSymbolicDir("__SCENARIO__", fullScenarioPath);

		BoardParams boardParams = ViewConst.getBoardParams(fixedViewEntity);

		// The map file's suffix picks the implementation: "a.tmx" builds a TiledBackground, any
		// other name a Background.
		if (boardParams.mapName.endsWith("tmx")) {
			background = new TiledBackground(this, context, fixedViewEntity, model.getCurrentView().getCellSpace());
		} else {
			background = new Background(this, context, fixedViewEntity, model.getCurrentView().getCellSpace());
		}
		
		GainActor.registerNamedDimension(cellDimName,background.getCellSize());

		background.initCellSurface();

		guiInitDone.set(true);
		}
	}

	/**
	 * Clears every drawn order, then redraws them for each of the player's own on-board pieces,
	 * flagging the selected one.
	 */
	private void updateAllPiecesOrders() {
		ordersLayer.clearAll();
		List<Entity> mineOnBoardPieces = model.getMineOnBoardPieces();
		for (Entity e : mineOnBoardPieces) {
			int eid = EntityShared.getId(e);
			
			boolean isSelected = pieceSelection.isSelected(eid);
			ordersLayer.updatePieceOrders(eid, isSelected);
		}
	}

	// ******************************* infrastructure ************************

	@Override
	public void planChanged(int eid) {
		// Redraws only this piece's orders, keeping its selection highlight.
		boolean isSelected = pieceSelection.isSelected(eid);
		ordersLayer.updatePieceOrders(eid, isSelected);
	}

	@Override
	public void piecePropChanged(Entity u, String prop, int t) {
		logger.error("not supported");
	}

	/**
	 * Cell property changes are ignored here.
	 */
	@Override
	public void hexPropChanged(int hex, String prop, int t) {

	}

	/**
	 * Synchronized on the viewer. Activation is synced first, then the main button, then the
	 * subclass's player-status handling.
	 */
	@Override
	public synchronized void systemStateChanged() {
			handleActivationChanges();
			updateMainButtonFromModel();
			handlePlayerStatusChanges();
	}

	/**
	 * Acts only when model and context disagree, so repeated calls with no change do nothing.
	 */
	private void handleActivationChanges() {
		if (model.isActive()!=context.isActive()) {
			boolean activate = model.isActive();
			if (activate) {
				context.activate();
			} else {
				context.deactivate();
			}
		}
	}

	/**
	 * Three outcomes: start enabled, play enabled, or a disabled wait button. Start and play both
	 * allowed at once is treated as an error and throws.
	 */
	private void updateMainButtonFromModel() {
		if (model.canStart()) {
			if (model.canPlay()) {
				throw new RuntimeException("both start and play enabled at same time");
			}
			setMainButton(START_TEXT, true);
		} else if (model.canPlay()) {
			setMainButton(PLAY_TEXT, true);
		} else {
			setMainButton(WAIT_TEXT, false);
		}
	}



	/**
	 * Hook passed to the animation renderer; by default the presentation is never busy.
	 */
	protected boolean isPresentationBusy() {
		return false;
	}
	
	/**
	 * Hook whose returned seconds become the renderer's lead-in; the default is none.
	 */
	protected float startReplayCue(int from, int to) {
		return 0.0f;
	}

	/**
	 * A zero-length span is only logged, and a renderer is still installed and replaces whichever
	 * renderer the context had.
	 */
	@Override
	public void playHistory(int from, int to) {
		logger.info("playing from:" + from + " to " + to);
		int gameTimeDelta = to - from;
		if (gameTimeDelta == 0) {
			logger.warn("no time slice to play");
		}
		
		double gameTimePerSecond = gameTimePerSecond();
		
		float leadInSec = startReplayCue(from, to);
		
		JumpyAnimationRenderer jar = new JumpyAnimationRenderer(
				gameTimePerSecond, from, to, model, jumpyAnimationIdleTimeToSkip, this::isPresentationBusy,leadInSec);
		context.setAnimationRenderer(jar);

	}

	/**
	 * Needs ordersLayer from init and the piece in the current view. The piece's Vision FOV is
	 * stored for later highlighting.
	 */
	public void select(int id) {
		pieceSelection.setSelectedPieceId(id);
		ordersLayer.updatePieceOrders(id, true);

		Entity p = model.getCurrentPieceById(id);
		state.lastHighlightedFOV = PieceShared.getFov(p,SensorType.Vision);

	}

	/**
	 * When nothing is selected it only logs; otherwise it redraws that piece's orders unselected
	 * and clears the stored FOV before dropping the selection.
	 */
	protected void unselect() {
		if (getPieceSelection().hasSelectedPiece()) {
			int id = getPieceSelection().getSelectedPieceId();
			logger.info("unselecting:" + id);
			ordersLayer.updatePieceOrders(id, false);

			state.lastHighlightedFOV = null;


			getPieceSelection().unselectPiece();
		} else {
			logger.debug("nothing currently selected, skipping unselect");
		}
	}

	public void setSingleFovHex(int hex, FovCell vis) {
		background.setSingleFovCell(hex, vis);
	}

	/**
	 * Order: deactivate the context, stop the controller, then unregister the context from the
	 * GUI. It needs the GUI passed to the constructor.
	 */
	public void terminate() {
		context.deactivate();
		controller.terminate();
		parentGui.unregisterContext(context);
		
		background = null;
		state = new ViewerInternalState();
	}

	public Skin getSkin() {
		return skin;
	}

	/**
	 * Before init there is no map, so the scroll is refused. The background is told after the
	 * camera moves so it can follow the new view.
	 */
	public void scroll(float x, float y) {
		if (!guiInitDone.get()) {
			logger.warn("cant scroll w/o map");
			return;
		}

		context.scroll(x, y);
		
		if (background == null) {
			logger.warn("no background yet?");
			return;
		}
		
		background.onCameraChanged();
	}

	public boolean getDebug() {
		return debug;
	}

	/**
	 * The camera is updated before the background is notified, so the background reads the new
	 * zoom.
	 */
	public void zoomTo(float z) {
		context.getCamera().zoom = z;
		context.getCamera().update();
		background.onCameraChanged();
		logger.info("zooming to:" + z);
	}

	/**
	 * Multiplies the current zoom; zoom 1.5 with v=2 gives zoomTo(3.0).
	 */
	public void zoomBy(float v) {
		zoomTo(context.getCamera().zoom * v);
	}
	
	
	/*
	 * ****************************************************************************************
	 * code for geometry
	 */

	public static enum LocationToPointModifier {
		center, bottomLeft, arrowBase
	}

	/**
	 * The offboard marker is matched by reference, so only that exact instance is replaced by the
	 * origin before the two scroll translations.
	 */
	protected GainPoint getAbsoluteShift(LocationExplicit a, int toLayer) {
		GainPoint aScroll = context.getLayerScroll();
		GainPoint bScroll = context.getLayerScroll().reverse();
		GainPoint orig = a.getPoint();
		if (orig == EntityVisual.OFFBOARD_LOC) {
			orig = new GainPoint(0.0, 0.0);
		}
		return aScroll.translate(orig).translate(bScroll);
	}

	@Override
	public LocationExplicit abstractToExplicitVisualLocation(ILocation loc) {
		return abstractLocationToPoint(loc, LocationToPointModifier.center);
	}

	/**
	 * Composites recurse on both ends. If A and B sit on different layers, A is first shifted
	 * through getAbsoluteShift, and the point interpolated at comp.getMidpoint() is placed on B's
	 * layer. The offboard location is logged and then falls into the exception like any other
	 * unknown kind.
	 */
	public LocationExplicit abstractLocationToPoint(ILocation loc, LocationToPointModifier mod) {
		if (loc instanceof LocationComposite) {
			LocationComposite comp = (LocationComposite) loc;
			LocationExplicit a = abstractLocationToPoint(comp.getA(), mod);
			LocationExplicit b = abstractLocationToPoint(comp.getB(), mod);
			GainPoint aFixedPoint = (a.getLayer() == b.getLayer() ? a.getPoint() : getAbsoluteShift(a, b.getLayer()));
			GainPoint midPoint = aFixedPoint.getInerpolatedPointWith(b.getPoint(), comp.getMidpoint());
			LocationExplicit midVLoc = new LocationExplicit(b.getLayer(), midPoint);
			return midVLoc;
		} else if (loc instanceof LocationInPiecebox) {
			return pb2explicit((LocationInPiecebox) loc);
		} else if (loc instanceof LocationOnBoard) {
			return cell2explicit((LocationOnBoard) loc, mod);
		} else if (loc instanceof LocationInInventory) {
			return inv2explicit((LocationInInventory) loc);
		} else {
			if (loc == LocationOffBoard.theSingleLocationOffBoard) {
				logger.error("offboard entities should not be passed to client");
			}
			throw new GainRuntimeException("bad loc : " + loc);
		}
	}

	protected abstract LocationExplicit cell2explicit(LocationOnBoard loc, LocationToPointModifier mod);

	/*
	 * return the layer above all map layers. MapLayer+1 is where static and
	 * dynamic gui elements are placed.
	 */
	public int getFirstControlLayer() {
		// One above the highest map layer: a max map layer of 3 gives 4.
		return getMaxMapLayer() + 1;
	}

	public abstract int getInitialNumMapLayers();

	public abstract int getNumHudLayers();

	public abstract int getFirstMapLayer();

	/**
	 * Delegates to the background, so it is valid only after init.
	 */
	public int getTopmostMapLayer() {
		return background.getLastMapLayer();
	}
	
	public abstract int getMaxMapLayer();

	/*
	 * view conversions below should be used only by classes and modules that
	 * may need to provide a view-dependent deal. otherwise, abstract locations
	 * should be used as much as possible.
	 */

	protected Integer world2cell(float worldX, float worldY) {
		// Returns null before init, so callers must handle a null Integer.
		if (!guiInitDone.get()) {
			logger.warn("no game info");
			return null;
		}
		return background.world2cell(worldX, worldY);
	}

	/**
	 * Returns null before init, like world2cell.
	 */
	public GainDimension2D getCellSize() {
		if (!guiInitDone.get()) {
			logger.warn("no game info");
			return null;
		}
		return background.getCellSize();

	}

	// **************************************************************************
	// sound methods

	protected abstract double gameTimePerSecond();

	/**
	 * Converts game time to seconds: a duration of 30 with gameTimePerSecond 10 gives 3.0 s. It is
	 * null when the descriptor has no duration.
	 */
	protected Float getRealTimeDuration(GainSoundDescriptor sound) {

		if (sound.getDurationGameTime() != null) {
			return (float) (sound.getDurationGameTime() / gameTimePerSecond());
		} else {
			return null;
		}
	}

	public long playSound(SoundChange soundChange, Float realTimeDurationHint) {
		return playSoundDesc(soundChange.getSound(), soundChange.getSourceSize(), soundChange.getVariant(),
				realTimeDurationHint);
	}

	/**
	 * The default ignores sourceSize and variant; subclasses may pick a file from them.
	 */
	protected String resolveSoundFile(GainSoundDescriptor soundDesc, Integer sourceSize, int variant) {
		return soundDesc.getSoundName();
	}

	/**
	 * A missing hint falls back to the descriptor's duration. When some duration is known, a
	 * libGDX Timer task stops this play id after that many seconds, so other plays of the same
	 * Sound keep going. A loop with no duration is only warned about and keeps playing, and hints
	 * under 1 s are only warned about. A GdxRuntimeException yields -1 instead of an id.
	 */
	public long playSoundDesc(GainSoundDescriptor soundDesc, Integer sourceSize, int variant,
			Float realTimeDurationHint) {
		try {

			Sound sound = GdxUtils.instance.getSound(resolveSoundFile(soundDesc, sourceSize, variant));
			
			if (realTimeDurationHint == null) {
				realTimeDurationHint = getRealTimeDuration(soundDesc);
			}
			long id = sound.play();
			sound.setLooping(id, soundDesc.isLoop());

			if (soundDesc.isLoop() && (realTimeDurationHint == null)) {
				logger.warn("endless looping sound ? ");
			}
			if (realTimeDurationHint != null) {
				if (realTimeDurationHint < 1.0f) {
					logger.warn("very short sound : " + soundDesc + " rtdh:" + realTimeDurationHint);
				}
				Timer.schedule(new Timer.Task() {
					@Override
					public void run() {
						sound.stop(id);
					}
				}, realTimeDurationHint);
			}
			logger.debug("SOUND:" + soundDesc);

			return id;

		} catch (GdxRuntimeException e) {
			logger.error("failed to play sound:" + soundDesc + ". exception :" + e.getMessage());
			return -1;
		}
	}

	/*
	 * ********************************************************* add and remove
	 * highlights
	 */

	protected void highlightZoneGeneric(ViewerInternalState state, String highlightKey, Set<Integer> zone,
			GainColor color) {
		// Records the zone under its key so the cells can be unhighlighted later; reusing a key
		// replaces the recorded zone.
		for (Integer hex : zone) {
			background.addHighlight(hex, highlightKey, color);
		}
		state.zoneHighlights.put(highlightKey, zone);
	}

	/**
	 * Uses the sorted cell id at index size/2: {7,3,12,5} sorts to [3,5,7,12] and picks 7.
	 * Coordinates are truncated to int and zoom is set to 5. An empty zone throws
	 * IndexOutOfBoundsException.
	 */
	private void centerOnDeploymentZone(Set<Integer> zoneCells) {
		// TODO : currently put camera over median cell
		// for hex-maps find a way to put over center of zone.

		List<Integer> list = new ArrayList<>(zoneCells);
		Collections.sort(list);
		
		// TODO : decide whether to put over top, middle or bottom.
		// for now - middle.
		int median = list.get(list.size() / 2);
		GainPoint gp = background.cell2point(median,LocationToPointModifier.center);
		context.scrollTo((int) gp.getX(), (int) gp.getY());
		zoomTo(5.0f);

	}

	/**
	 * Old deployment highlights are removed by key prefix, but their keys stay in zoneHighlights
	 * until overwritten. Zones are re-added only while the turn number is at most 1, under keys
	 * like "dep" + "red" = "depred". The own zone also recenters and rezooms the camera on each
	 * view change.
	 */
	protected void highlightDeploymentAreas(Model model, ViewerInternalState state) {
		GainHTGGameView view = model.getCurrentView();

		// remove highlights from previous view
		for (String key : state.zoneHighlights.keySet()) {
			if (key.startsWith(HIGHLIGHT_KEY_PREFIX_DEPLOY_ZONE)) {
				Set<Integer> existing = state.zoneHighlights.get(key);
				for (Integer hex : existing) {
					background.removeHighlight(hex, key);
				}
			}
		}

		if (model.getCurrentTurnNumber() <= 1) {
			Map<String, Integer> deploymentAreas = ViewVar.getDeploymentAreas(view.getVariableViewEntity());

			// highlight deployment areas if relevant
			for (String player : deploymentAreas.keySet()) {
				Entity zoneEntity = view.getEntity(deploymentAreas.get(player));
				Set<Integer> zone = Zone.getZone(zoneEntity);
				GainColor color = null;
				if (player.equals(model.getMyPlayerName())) {
					color = HighlightColorDefs.myDeploymentHexColor;
					centerOnDeploymentZone(zone);
				} else {
					color = HighlightColorDefs.otherDeploymentHexColor;
				}
				highlightZoneGeneric(state, HIGHLIGHT_KEY_PREFIX_DEPLOY_ZONE + player, zone, color);
			}
		}
	}

	/*
	 * **************************************** model listener interface
	 */
	@Override
	public void viewChanged() {
		// The guard matters because beforeRender calls viewChanged right after init, which covers
		// updates skipped here.
		if (!guiInitDone.get()) {
			// gui is not set up yet, no need to update anything at this point
			// since viewChanged should be called after every change in
			// "initWithGameInfo"
			logger.info("view changed before initWithGameInfo,"
					+ " skipping (should be self-called after initWithGameInfo)");
			return;
		}

		onViewChangedAfterGuiInit();
	}

	/**
	 * If the context is behind the model, history is replayed: context time 40 and model time 55
	 * give playHistory(40, 55). A null context time, or a model that is not ahead, jumps straight
	 * to the model's time.
	 */
	protected void onViewChangedAfterGuiInit() {
		updateAllPiecesOrders();

		highlightDeploymentAreas(model, state);
		
		Integer from = context.getTime();
		int to = model.getCurrentView().getCurrentTime();
		logger.info("view changed in model. times: current:"+from+" model:" + to);
		if ((from != null) && (to - from > 0)) {
			playHistory(from, to);
		} else {
			context.setUserDefinedTime(to);
		}
	}

	protected GainActor getActorForEntity(Entity e) {
		return getActorById(EntityShared.getId(e));
	}

	/**
	 * Yields null both for an unknown id and for a non-GainActor sprite, since instanceof is false
	 * on null.
	 */
	protected GainActor getActorById(int id) {
		GainSprite a = context.getSpriteById(id);
		if (!(a instanceof GainActor)) {
			logger.error("not a gain actor ?" + id);
			return null;
		}
		return (GainActor) a;
	}

	/**
	 * Default is no mask scale; subclasses may override.
	 */
	public Float getCellMaskScale() {
		return null;
	}

	/**
	 * No-op hook for subclasses.
	 */
	public void onKeyFrame(int keyFrameTime) {
	}

	protected abstract LocationExplicit pb2explicit(LocationInPiecebox piecebox);

	protected abstract LocationExplicit inv2explicit(LocationInInventory inventory);

	protected abstract void setMainButton(String text, boolean enabled);

	protected abstract IOrdersLayer makeOrderLayer();

	protected abstract void handlePlayerStatusChanges();

	/**
	 * A failed removal is logged as an error, but the trace line is written either way.
	 */
	public void removeActor(int id) {
		if (!context.removeSprite(id)) {
			logger.error("failed to remove:" + id);
		}
		logger.trace("removed:" + id);

	}

	/**
	 * The created actor is made untouchable so input reaches the HTGActor wrapper, which carries
	 * the entity id and is sized to the inner actor. An entity with no sprite source is logged and
	 * gets no actor.
	 */
	public void addActor(Entity e) {
		int id = EntityShared.getId(e);

		SpriteSource source = EntityVisual.getSource(e);

		if (source == null) {
			logger.error("no source defined for " + e);
			return;
		}

		Actor sa = GainActorFactory.createActor(source);

		sa.setTouchable(Touchable.disabled);

		HTGActor wrapper = new HTGActor(id, context);

		wrapper.addActor(sa);
		wrapper.setSize(sa.getWidth(), sa.getHeight());
		wrapper.setBounds(0, 0, sa.getWidth(), sa.getHeight());
		
		logger.debug("added:" + e + " id:" + id);
	}
}
