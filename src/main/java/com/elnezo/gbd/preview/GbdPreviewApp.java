package com.elnezo.gbd.preview;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.google.common.collect.ImmutableList;
import com.elnezo.gain.client.GameClientArgs;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gain.client.gdx.GainActorBase;
import com.elnezo.gain.client.lobby.GuiLobby;
import com.elnezo.gain.infra.GainSoundDescriptor;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.game.GainTurnMessage;
import com.elnezo.gbd.client.GbdController;
import com.elnezo.gbd.client.viewer.GbdViewer;
import com.elnezo.gbd.shared.GbdSoundDefs;
import com.elnezo.gbd.shared.logic.ConflictResultMelee;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.gbd.shared.logic.MoveResponseConflictExpected;
import com.elnezo.gbd.shared.steps.GbdMoveMod;
import com.elnezo.gbd.shared.wire.GbdSharedWireModule;
import com.elnezo.hexgain.client.AppTemplate;
import com.elnezo.hexgain.client.AppTemplateDesktop;
import com.elnezo.hexgain.client.CmdLineArgs;
import com.elnezo.hexgain.client.ai.LocalServerDefs;
import com.elnezo.hexgain.client.controller.Controller;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.client.viewer.ViewerConfig;
import com.elnezo.hexgain.shared.entities.EntityFilter;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepMove;

import de.golfgl.gdxgamesvcs.IGameServiceClient;
import de.golfgl.gdxgamesvcs.NoGameServiceClient;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

/**
 * A viewer-only application that plays the scripted turns of a {@link PreviewScenario}
 * in the production {@link GbdViewer}.
 */
public class GbdPreviewApp extends AppTemplateDesktop {

	private static final String VIEWER_ID = "Player:User:hero:Game:preview";

	private final List<PreviewScenario> scenarios = PreviewScenarios.all();

	private PreviewScenario current;
	private PreviewRun run;
	private Model model;
	private GbdController controller;
	private PreviewViewer viewer;
	private Table panel;
	private TextButton nextTurnButton;
	private float[] pendingCamera;
	private int cameraWaitFrames;
	/** Frames since the panel of the current scenario was shown; -1 until the viewer is ready. */
	private int autoplayFrames = -1;

	public GbdPreviewApp(ViewerConfig viewerConfig) {
		super(VIEWER_ID, viewerConfig);
	}

	public static void main(String[] args) {
		// register the wire module, then resolve the assets root
		GbdSharedWireModule.verifyLoaded(false);
		String assetRoot = System.getProperty(GainSharedResources.SYSPROP_ASSETSROOT);
		if (assetRoot == null) {
			// defaults to the android assets folder next to the working directory
			assetRoot = ".." + File.separator + "android" + File.separator + "assets" + File.separator;
		}
		GainSharedResources.AssetsRoot = assetRoot;

		CommandLine cmd = CmdLineArgs.parseCommandLine(args);
		ViewerConfig config = AppTemplateDesktop.createConfig(cmd);
		config.setTitle("Shmadz'k effects preview");
		new GbdPreviewApp(config).launch(cmd);
	}

	@Override
	public void launch(CommandLine cmd) {
		gui = new AppTemplate.GUI(cmd, null, null) {
			@Override
			public void create() {
				super.create();
				// "preview.scenario" is a zero-based index into PreviewScenarios.all(). An index
				// out of range throws during create.
				load(scenarios.get(Integer.getInteger("preview.scenario", 0)));
			}
		};

		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle(viewerConfig.getTitle());
		// "preview.size" (WIDTHxHEIGHT) overrides the configured window size
		String size = System.getProperty("preview.size");
		if (size != null) {
			// The expected form is "1280x720". A value without an "x" or with non-numeric parts
			// throws before the window opens.
			String[] wh = size.split("x");
			config.setWindowedMode(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
		} else {
			config.setWindowedMode(viewerConfig.getScreenSize().getWidth(), viewerConfig.getScreenSize().getHeight());
		}
		config.setResizable(true);
		new Lwjgl3Application(gui, config);
	}

	/** Starts the given scenario: fresh model, controller, viewer and planning panel. */
	private void load(PreviewScenario scenario) {
		try {
			if (model != null) {
				// Must run while viewer still points at the old viewer, before it is replaced
				// below.
				rememberCamera(0);
				model.setActive(false);
			}
			current = scenario;
			run = scenario.start();

			model = new Model(VIEWER_ID);
			controller = new GbdController(new GameClientArgs(VIEWER_ID, "", null), model);
			viewer = new PreviewViewer(controller, model, viewerConfig, gui);
			// The listener is added before the first turn is fed, so the new viewer receives that
			// turn.
			model.addListener(viewer);

			feed(run.firstTurn());
			model.setActive(true);

			showPanelWhenViewerIsReady(viewer);
		} catch (Exception e) {
			throw new RuntimeException("failed to load preview scenario:" + scenario.getName(), e);
		}
	}

	/**
	 * Gives the viewer player's own pieces the scenario's planned orders, so the viewer
	 * draws the plan overlay and selects one of the pieces.
	 */
	private void applyInitialHeroPlans(GbdController controller, Model model, PreviewRun run) {
		Map<Integer, List<Step>> heroPlans = run.getPlansFor(VIEWER_ID, 0);
		// With no scripted plans, the existing orders are left untouched.
		if (heroPlans.isEmpty()) {
			return;
		}
		// clear existing plans so that only the scenario's planned orders are present
		model.getPlans().clearNewPlans();

		// queue the hero's planned orders: moves that run into a conflict are resolved
		// against the current view and re-queued with a move mod describing the attack
		GbdGameLogic logic = controller.getLogic(model.getCurrentView());
		for (Map.Entry<Integer, List<Step>> entry : heroPlans.entrySet()) {
			int piece = entry.getKey();
			// keep a plan that already has the scripted length
			ImmutableList<Step> existing = model.getPlans().getPlanReadonly(piece);
			// This check keeps the repeated calls from the poll loop from clearing and re-queuing
			// orders that are already in place.
			if (existing != null && existing.size() == entry.getValue().size()) {
				continue;
			}
			model.getPlans().clearPlan(piece);
			for (Step step : entry.getValue()) {
				Step stepToAdd = step;
				// only moves without a move mod are resolved; scripted mods are kept
				if (step instanceof StepMove && ((StepMove) step).getMoveMod() == null) {
					StepMove sm = (StepMove) step;
					// The plan read here holds the steps queued so far, so each move is resolved
					// from where the previous steps leave the piece.
					IMoveResponse resp = logic.getMoveResponse(piece,
							model.getPlans().getPlanReadonly(piece), false, sm.getDestination());
					if (resp instanceof MoveResponseConflictExpected) {
						// Assumes every expected conflict carries a ConflictResultMelee; any other
						// result type throws ClassCastException here.
						ConflictResultMelee crm = (ConflictResultMelee) ((MoveResponseConflictExpected) resp)
								.getConflictResult();
						boolean isFeign = crm.getConflictAttackerInfo().isFeign();
						stepToAdd = new StepMove(sm.getDestination(),
								new GbdMoveMod(true, isFeign, crm.getAttackerDelta()));
					}
				}
				model.getPlans().addOrder(piece, stepToAdd, -1);
			}
		}
		// show the plan of one of the pieces right away
		if (viewer != null && !viewer.getPieceSelection().hasSelectedPiece()) {
			// The selection goes to whichever key the map's iteration returns first.
			Integer firstHero = heroPlans.keySet().iterator().next();
			viewer.select(firstHero);
		}
	}

	private void feed(GainTurnMessage message) {
		model.update(message.getPrevTime(), message.getChanges(), message.getAfter());
	}

	/** Clears both the model orders and the viewer overlays, like a finished player turn. */
	private void clearPlans() {
		if (model != null && model.getPlans() != null) {
			model.getPlans().clearNewPlans();
			// also clear the plans stored on the entities
			if (model.getCurrentView() != null) {
				for (Entity e : model.getCurrentView().getEntities(EntityFilter.withPlan)) {
					PieceShared.getPlan(e).clear();
				}
			}
		}
		if (viewer != null) {
			viewer.clearOrders();
			viewer.unselect();
		}
	}

	private void playNextTurn() {
		if (run.hasNextTurn()) {
			// Remembered before the turn is fed, so the camera returns to the current view after
			// the turn's updates. The extra 5 frames add to the usual delay.
			rememberCamera(5);
			// Orders are cleared before the next turn is fed, as after a finished player turn.
			clearPlans();
			feed(run.playNextTurn());
			updateNextTurnButton();
		}
	}

	private TextButton button(String text, Runnable onClick) {
		TextButton button = new TextButton(text, viewer.getSkin());
		button.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				onClick.run();
			}
		});
		return button;
	}

	/** Remembers the camera zoom and position so they can be restored later. */
	private void rememberCamera(int framesToWait) {
		// Takes the camera of the viewer being replaced, so load calls this before it builds the
		// new viewer. The counter starts below zero and only advances on ready frames: 0 restores
		// on the 30th ready frame, 5 (used for a turn) on the 35th.
		OrthographicCamera camera = viewer.getContext().getCamera();
		pendingCamera = new float[] { camera.zoom, camera.position.x, camera.position.y };
		cameraWaitFrames = -framesToWait; // restored once the counter reaches 30
	}

	private void applyRememberedCamera(PreviewViewer targetViewer) {
		if (pendingCamera == null) {
			return;
		}
		// Once the camera is restored, pendingCamera is null and the early return stops the count,
		// so cameraWaitFrames stays at 30 until the next rememberCamera.
		if (++cameraWaitFrames >= 30) {
			OrthographicCamera camera = targetViewer.getContext().getCamera();
			camera.position.x = pendingCamera[1];
			camera.position.y = pendingCamera[2];
			targetViewer.zoomTo(pendingCamera[0]);
			pendingCamera = null;
		}
	}

	/**
	 * Polls every frame until the viewer has its skin and cell size, then adds the
	 * planning panel and runs the per-frame preview hooks.
	 */
	private void showPanelWhenViewerIsReady(PreviewViewer forViewer) {
		// A null panel makes the first ready frame of the new chain build the panel, apply the
		// plans and reset autoplayFrames to 0.
		panel = null;
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Each load starts a new poll chain and never stops the old one, so the identity
				// check is what ends a chain whose viewer was replaced.
				if (forViewer != viewer) {
					return; // scenario switched, this poll chain is stale
				}
				if (forViewer.getSkin() != null && forViewer.getCellSize() != null) {
					probe(forViewer);
					applyRememberedCamera(forViewer);
					// with "preview.autoplay", play the next turn every 300 frames
					if (autoplayFrames >= 0 && ++autoplayFrames % 300 == 150 && Boolean.getBoolean("preview.autoplay")) {
						playNextTurn();
					}
					if (panel == null) {
						applyInitialHeroPlans(controller, model, run);
						showPanel();
						// start counting frames for autoplay and snapshots
						autoplayFrames = 0;
						// the fireworks scenario starts with the fireworks running
						if (current == PreviewScenarios.FIREWORKS) {
							viewer.triggerFireworks();
						}
					} else if (panel.getParent() == null) {
						// the panel was detached - re-attach the controls
						viewer.getContext().setActorLayer(panel, viewer.getFirstControlLayer());
						if (run.isAtStart()) {
							applyInitialHeroPlans(controller, model, run);
						}
					}
					// re-apply the plans once the remembered camera has been restored
					if (cameraWaitFrames == 30 && run.isAtStart()) {
						applyInitialHeroPlans(controller, model, run);
					}
					// "preview.snapshot": center on piece 101, then dump a later frame to a png
					String snapshot = System.getProperty("preview.snapshot");
					// The 40 frames between centering (560) and the dump (600) give the camera
					// move time to show in the captured frame.
					if (snapshot != null && autoplayFrames == 560) {
						forViewer.centerOnPiece(101);
					}
					if (snapshot != null && autoplayFrames == 600) {
						viewer.getContext()
								.setActorLayer(new SnapshotActor(new File(snapshot)), viewer.getFirstControlLayer());
					}
				}
				// Re-posting makes this run once per frame on the render thread for as long as its
				// viewer is current.
				Gdx.app.postRunnable(this);
			}
		});
	}

	/** Diagnostic dump of some actors - enabled via "preview.probe". */
	private void probe(PreviewViewer targetViewer) {
		if (!Boolean.getBoolean("preview.probe") || run == null) {
			return;
		}
		int[] ids = { -1, -3, -5, -7, -9, -11, 101, 102, 103, 104 };
		for (int id : ids) {
			String description = targetViewer.describeActor(id);
			// Id -3 is printed even when no actor exists, so its absence also shows up in the log.
			if (description != null || id == -3) {
				System.out.println("PROBE t=" + targetViewer.getContext().getTime() + " id=" + id + " " + description);
			}
		}
	}

	/** Dumps the next rendered frame to a png file (see "preview.snapshot") and removes itself. */
	private static class SnapshotActor extends Actor {

		private final File file;

		SnapshotActor(File file) {
			this.file = file;
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			// read the frame buffer at back buffer (physical pixel) resolution
			batch.flush();
			int w = Gdx.graphics.getBackBufferWidth(), h = Gdx.graphics.getBackBufferHeight();
			// The last argument flips the rows, because OpenGL returns them bottom-up and the PNG
			// is written top-down. The buffer holds 4 bytes per pixel: 1280x720 gives 3,686,400
			// bytes.
			byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, w, h, true);
			Pixmap pixmap = new Pixmap(w, h, Pixmap.Format.RGBA8888);
			BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
			PixmapIO.writePNG(new FileHandle(file), pixmap);
			pixmap.dispose();
			System.out.println("SNAPSHOT " + file);
			// Removing itself limits the dump to a single frame.
			remove();
		}
	}

	/** Exposes the viewer internals the preview panel needs. */
	private static class PreviewViewer extends GbdViewer {

		PreviewViewer(GbdController controller, Model model, ViewerConfig config, AppTemplate.GUI gui) {
			super(controller, model, config, gui);
		}

		/** Centers the camera on the actor of the given piece, if it exists. */
		void centerOnPiece(int id) {
			GainActor actor = getActorById(id);
			if (actor == null) {
				return;
			}
			OrthographicCamera camera = getContext().getCamera();
			// Actor x and y are the lower left corner, so half the size is added to reach the
			// center.
			camera.position.x = actor.getX() + actor.getWidth() / 2;
			camera.position.y = actor.getY() + actor.getHeight() / 2;
		}

		@Override
		public void addActor(Entity e) {
			super.addActor(e);
			if (Boolean.getBoolean("preview.probe")) {
				System.out.println("PROBE-ADD t=" + getContext().getTime() + " id="
						+ EntityShared.getId(e) + " found="
						+ (getActorById(EntityShared.getId(e)) != null));
			}
		}

		@Override
		public long playSoundDesc(GainSoundDescriptor soundDesc, Integer sourceSize,
				int variant, Float realTimeDurationHint) {
			// mute the game start sound
			if (soundDesc.getSoundName().equals(GbdSoundDefs.gameStartSound.getSoundName())) {
				return -1;
			}
			return super.playSoundDesc(soundDesc, sourceSize, variant, realTimeDurationHint);
		}

		@Override
		public void removeActor(int id) {
			if (Boolean.getBoolean("preview.probe")) {
				System.out.println("PROBE-REMOVE t=" + getContext().getTime() + " id=" + id);
			}
			super.removeActor(id);
		}

		String describeActor(int id) {
			GainActor actor = getActorById(id);
			if (actor == null) {
				return null;
			}
			StringBuilder order = new StringBuilder();
			if (actor.getParent() != null) {
				for (Actor sibling : actor.getParent().getChildren()) {
					order.append(sibling instanceof GainActor ? "" + ((GainActor) sibling).getId() : "?").append(',');
				}
			}
			return "order=[" + order + "] x=" + actor.getX() + " y=" + actor.getY() + " w=" + actor.getWidth()
					+ " h=" + actor.getHeight() + " rank=" + actor.getZRank() + " alpha="
					+ actor.getColor().a + " vis=" + actor.isVisible()
					+ " parent=" + (actor.getParent() == null ? null : actor.getParent().getName())
					+ " z=" + actor.getZIndex() + " org=" + actor.getOriginX() + "," + actor.getOriginY()
					+ imageOffsets(actor);
		}

		private String imageOffsets(GainActor actor) {
			// offsets of the first child that is not a GainActorBase
			for (Actor child : actor.getChildren()) {
				if (!(child instanceof GainActorBase)) {
					return " img_y=" + child.getY() + " img_rot=" + child.getRotation();
				}
			}
			return "";
		}

		/** Plays the victory fireworks. */
		void triggerFireworks() {
			playVictoryFireworks();
		}

	}

	private static final int[][] WINDOW_SIZES = { { 480, 270 }, { 640, 360 }, { 800, 480 }, { 1024, 600 },
			{ 1280, 720 }, { 1920, 1080 }, { 480, 800 }, { 1080, 1920 } };

	private SelectBox<String> sizePicker() {
		SelectBox<String> sizes = new SelectBox<String>(viewer.getSkin());
		String[] names = new String[WINDOW_SIZES.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = "Window " + WINDOW_SIZES[i][0] + "x" + WINDOW_SIZES[i][1];
		}
		sizes.setItems(names);
		sizes.getList().addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The selected index matches the position in WINDOW_SIZES because the names are
				// built in the same order.
				int[] size = WINDOW_SIZES[sizes.getList().getSelectedIndex()];
				Gdx.graphics.setWindowedMode(size[0], size[1]);
			}
		});
		return sizes;
	}

	private static final float PANEL_WIDTH = 330;

	private void showPanel() {
		panel = new Table(viewer.getSkin());
		panel.bottom().left().pad(10);

		SelectBox<String> picker = new SelectBox<String>(viewer.getSkin());
		String[] names = new String[scenarios.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = scenarios.get(i).getName();
		}
		picker.setItems(names);
		picker.setSelected(current.getName());
		picker.getList().addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Picking any entry, including the current scenario, reloads it from its first
				// turn with a fresh model and viewer.
				load(scenarios.get(picker.getList().getSelectedIndex()));
			}
		});
		panel.add(picker).width(PANEL_WIDTH).padBottom(6).row();
		panel.add(sizePicker()).width(PANEL_WIDTH).padBottom(6).row();

		nextTurnButton = button("", new Runnable() {
			@Override
			public void run() {
				playNextTurn();
			}
		});
		panel.add(nextTurnButton).width(PANEL_WIDTH).padBottom(6).row();

		TextButton fireworksBtn = button("Trigger underground fireworks", new Runnable() {
			@Override
			public void run() {
				viewer.triggerFireworks();
			}
		});
		panel.add(fireworksBtn).width(PANEL_WIDTH).row();

		panel.pack();
		panel.setPosition(10, 10);
		viewer.getContext().setActorLayer(panel, viewer.getFirstControlLayer());

		updateNextTurnButton();
	}

	private void updateNextTurnButton() {
		// nextTurnButton only exists after showPanel, so this must not run before the panel is
		// built.
		nextTurnButton.setText(run.hasNextTurn() ? "Play turn (" + run.turnsLeft() + " left)" : "No more turns");
		nextTurnButton.setDisabled(!run.hasNextTurn());
	}

	// the preview is viewer only: nothing of the multiplayer machinery is used

	@Override
	public IGameServiceClient createGameServiceClient() {
		return new NoGameServiceClient();
	}

	@Override
	protected GuiLobby createLobbyGui() {
		return null;
	}

	@Override
	protected Controller createController(GameClientArgs args, Model model) {
		// load builds the controller and viewer itself, so the template's own creation path must
		// never be reached.
		throw new UnsupportedOperationException("the preview makes its own controller");
	}

	@Override
	protected Viewer createViewer(Controller controller, Model model, AppTemplate.GUI gui) {
		throw new UnsupportedOperationException("the preview makes its own viewer");
	}

	@Override
	public LocalServerDefs getLocalServerDefs() {
		return null;
	}

	@Override
	protected void launchLocalServer() {
		// nothing to launch
	}

	@Override
	protected void fork(String[] args) {
		// the preview never offers a local server
	}

}
