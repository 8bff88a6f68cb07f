package com.elnezo.gbd.client.lobby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.elnezo.gain.client.ScreenOrientation;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gain.client.gdx.GainActorFactory;
import com.elnezo.gain.client.gdx.GainContextLayered;
import com.elnezo.gain.client.gdx.GainGdxGuiListener;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.client.gdx.IGdxContextListener;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.GameIdProvider;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.SizeHintByRegisteredDimension;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.gbd.client.common.ActorProvider;
import com.elnezo.gbd.client.common.CaveFrame;
import com.elnezo.gbd.client.common.GbdActorFactoryBase;
import com.elnezo.gbd.client.common.GbdPiecebox;
import com.elnezo.gbd.client.common.GbdViewerUtils;
import com.elnezo.gbd.client.common.GoblinStats;
import com.elnezo.gbd.client.common.SideMenu;
import com.elnezo.gbd.client.lobby.shop.ShopRoom;
import com.elnezo.gbd.client.lobby.shop.ShopRoomArt;
import com.elnezo.gbd.client.lobby.training.TrainingRoom;
import com.elnezo.gbd.client.looks.GoblinLookCache;
import com.elnezo.gbd.client.viewer.GbdClientVisualDefs;
import com.elnezo.gbd.shared.GbdSharedVisualDefs;
import com.elnezo.gbd.shared.entities.GoblinBuilder;
import com.elnezo.gbd.shared.entities.aspects.GbdPlayerInfo;
import com.elnezo.gbd.shared.entities.aspects.GbdShieldSymbol;
import com.elnezo.gbd.shared.entities.aspects.GbdUserInfo;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.logic.GbdGameLogic;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lobby setup screen: a shop room for buying and selling items and a
 * training room for managing goblins and the user's flags and symbol.
 */
public class GbdSetup implements GoblinBuilder.BuilderListener, SideMenu.SideMenuListener, IGdxContextListener {

	private static Logger logger = LoggerFactory.getLogger(GbdSetup.class.getSimpleName());

	private Integer selectedGoblin = null;

	// named dimension for the pieces shown in the rooster and inventory
	private final String lobbyPieceboxDimName = "gbd_lobby_piecebox_dim";

	private final String skinName = "uiskin";

	private GbdSetupGeometry geometry;

	// gdx graphics
	private final GainContextLayered context;
	private final Skin skin;
	private SideMenu rooster;
	private SideMenu inventory;
	private GainActor shield;

	private UserInfoControls userInfoControls;
	private GoblinStats goblinStats;

	// goblin commands
	Image saveGoblin; // visible when the selected goblin has unsaved changes
	Image addGoblin; // visible in the training room
	Image deleteGoblin; // visible in the training room

	Image autoAssignPoints;

	// the lobby has two rooms: a goblin training room and an item shop
	enum Room { SHOP, TRAINING }

	private Room room = Room.SHOP;
	private boolean metagameLoaded;
	ShopRoom shop;
	private TrainingRoom training;
	private BitmapFont trainingFont;
	private CaveFrame caveFrame;

	// goblin command column (add/delete/save), in training room coordinates
	private static final float CMD_X = 940f;
	private static final float CMD_TOP = 290f;
	private static final float CMD_SIZE = 64f;
	private static final float CMD_GAP = 14f;
	// user info controls anchor, in training room coordinates
	private static final float COLORS_X = 575f;
	private static final float COLORS_BOTTOM = 230f;
	private TextButton menuButton;
	private TextButton roomButton;

	// type of each owned item; added in addItem(), removed when an item is sold
	private final Map<Integer, GbdEntityType> itemTypes = new HashMap<>();

	// selection highlight
	private Image highlight;
	// primary/secondary selection state
	private boolean isPrimarySelected;
	// model
	private Entity userInfo; // cached userinfo
	// main pieces provider
	private final LobbyActorProvider goblinsProvider = new LobbyActorProvider();
	// items
	private final LobbyActorProvider itemsProvider = new LobbyActorProvider();
	// per goblin: builder and profile id
	private final Map<Integer, GoblinBuilder> builders = new HashMap<>();
	private final Map<Integer, Integer> profiles = new HashMap<>();

	private final GameIdProvider gbdLobbyIdProvider = new GameIdProvider(false, 0);

	// id of the shield sprite
	private final int shieldId = gbdLobbyIdProvider.nextId();

	private GbdMetagameClient metagameClient;
	private GainLobbyClient lobbyClient;
	private String user;

	// connection monitor: the metagame is loaded off the render thread; failures are
	// shown on the status bar and the load is retried every RETRY_SEC
	private static final float RETRY_SEC = 3f;
	private static final float STATUS_TEXT_SHARE = 30f; // screen height / status text height
	private boolean loadFailed;
	private com.badlogic.gdx.utils.Timer.Task retryTask;
	private Group statusBar; // bulb + label, centered, layer 2 (above every room)
	private GbdLinkBulb statusBulb;
	private Label statusLabel;
	private GbdActorFactoryBase actorFactory;
	private GbdPiecebox roosterPiecebox;
	private GbdPiecebox inventoryPiecebox;

	public GbdSetup(GainGdxGuiListener gui) {
		// preload skin
		String atlasFile = GainSharedResources.getCoreUIeDir(false) + File.separator + "uiskin" + ".atlas";
		String jsonFile = GainSharedResources.getCoreUIeDir(false) + File.separator + "uiskin" + ".json";
		TextureAtlas atlas = GdxUtils.instance.getTextureAtlasByName(atlasFile);
		skin = new Skin(GdxUtils.instance.getHandleForName(jsonFile), atlas);
		// create main context
		context = new GainContextLayered("lobby context" , gui, this, 3, 3, 3, false);
		// lobby has a fixed landscape orientation
		context.setOrientation(ScreenOrientation.LANDSCAPE);
		// register the context with the gui
		gui.registerContext(context);
	}

	private static final int BADGE_COLOR = 0; // user info color slot cycled by the badge button

	@Override
	public void changed(GoblinBuilder builder) {
		// activate SAVE button
		saveGoblin.setVisible(true);
		// training-room live refresh
		if(training != null) {
			training.refresh();
		}
	}

	@Override
	public void beforeToggle(boolean newState, SideMenu source) {
		// Closing a side menu drops the selection first.
		if(newState == false) {
			// about to close: if a selection exists, unselect it
			unselectGoblin();
		}
	}

	@Override
	public void afterToggle(boolean newState, SideMenu source) {
		syncRoosterCmds();
	}

	/**
	 * Buys an item from the shop.
	 *
	 * @param itemClass the piece type to buy
	 * @return true if the item was created
	 */
	public boolean buy(GbdEntityType itemClass) {
		// itemsChanged and the user info refetch run even when the server returns no item, so
		// counts and coins always reflect the server. An IOException reports a disconnect and
		// returns false.
		try {
			Entity newItem = metagameClient.addPiece(itemClass);
			if(newItem != null) {
				addItem(newItem);
			}
			itemsChanged();
			resetUserInfo();
			return newItem != null;
		} catch (IOException e) {
			metagameClientDisconnected(e);
			return false;
		}
	}

	/**
	 * Keeps the inventory piecebox and the shop's owned counts per type in
	 * sync with the owned items.
	 */
	private void itemsChanged() {
		// Counts owned items per type. Example: two items of one type and one of another give {A:
		// 2, B: 1}. Every id in itemsProvider needs an itemTypes entry.
		inventoryPiecebox.reset(itemsProvider.pieces.keySet());
		Map<GbdEntityType, Integer> counts = new EnumMap<>(GbdEntityType.class);
		for (int id : itemsProvider.pieces.keySet()) {
			GbdEntityType type = itemTypes.get(id);
			Integer n = counts.get(type);
			counts.put(type, n == null ? 1 : n + 1);
		}
		if(shop != null) {
			shop.setOwned(counts);
		}
	}

	public boolean isPrimarySelected() {
		return isPrimarySelected;
	}

	public void togglePrimarySecondary() {
		isPrimarySelected = !isPrimarySelected;
		updateUserInfoVisualization();
	}

	/**
	 * Called when the setup is entered: always starts in the shop.
	 */
	public void activate(GainLobbyClient lobbyClient, String user) {
		// Clearing loadFailed makes the first status read "loading team..." rather than
		// "retrying...".
		this.lobbyClient = lobbyClient;
		this.user = user;
		loadFailed = false;
		room = Room.SHOP;
		context.activate();
	}

	@Override
	public void onResize(int w, int h) {
		// An unchanged size skips the rebuild. Any other size clears and rebuilds the whole scene,
		// so the pieces must be reloaded, but only while the lobby is showing.
		if(geometry != null && w == geometry.width && h == geometry.height) {
			return;
		}
		initGraphics();
		// the scene was rebuilt: reload the pieces
		if(context.isActive()) {
			requestMetagameReset();
		}
	}

	@Override
	public void onActivate() {
		initGraphics();
		requestMetagameReset();
	}

	@Override
	public void beforeRender(float deltaRealTimeSec) {
	}

	@Override
	public void afterRender(float deltaRealTimeSec) {
		// nop
	}

	@Override
	public void addDebugInfo(String context, String info) {
		// noop
	}

	@Override
	public void onError(String message) {
		logger.error("Setup error: " + message);
	}

	public boolean isActive() {
		return context.isActive();
	}

	// maps piece ids to their actors
	class LobbyActorProvider implements ActorProvider {
		Map<Integer,Actor> pieces = new HashMap<>();

		@Override
		public Actor getActor(int id) {
			return pieces.get(id);
		}

		private void clear() {
			// initGraphics may already have wiped these sprites with context.clearAll, so only
			// those still present are removed.
			for(int pid : pieces.keySet()) {
				// only remove sprites still on the context
				if(context.getSpriteById(pid) != null) {
					context.removeSprite(pid);
				}
			}
			pieces.clear();
		}
	}

	/**
	 * Called from onResize() and onActivate(): builds the whole scene for the
	 * current screen size.
	 */
	private void initGraphics() {

		//wipe out context
		context.clearAll();

		// geometry is derived from the context size
		geometry = new GbdSetupGeometry(context.getSize());

		// highlight effect
		highlight = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.highlight));

		// selection
		isPrimarySelected = true;

		// set dimension for the goblins in the rooster
		GainActor.registerNamedDimension(lobbyPieceboxDimName,geometry.roosterAndInventoryItemSize);

		actorFactory = new GbdActorFactoryBase(context);

		setupShop();

		setupTraining();

		setupCaveFrame();

		setupRoosterCmds();

		setupRooster();

		setupInventory();

		context.addAtLayerAndPos(rooster.getRoot(),geometry.bandX, geometry.bandY, 1);
		context.addAtLayerAndPos(inventory.getRoot(),geometry.bandX, geometry.bandY, 1);

		setupNavigation();
		syncRoosterCmds();

		userInfoControls  = new UserInfoControls(this, geometry.symCtrlW);
		context.setActorLayer(userInfoControls.getRoot(), 0);

		context.addAtLayerAndPos(userInfoControls.getRoot(), geometry.symCtrlX, geometry.symCtrlY, 1);

		// Runs after the training room is fitted and the user info controls exist. It replaces the
		// command positions set in setupRoosterCmds.
		layoutTrainingControls();
		setMetagameItemsEnabled(false);

		setupStatusBar();
	}

	/**
	 * Rebuilds the training room; its callbacks cycle the user's colors and
	 * symbol.
	 */
	private void setupTraining() {
		// The old room and font are disposed before rebuilding on each resize or activation.
		if(training != null) {
			training.dispose();
		}
		if(trainingFont != null) {
			trainingFont.dispose();
		}
		String dir = GainSharedResources.getCoreDataDir(false) + File.separator;
		trainingFont = new BitmapFont(GdxUtils.instance.getHandleForName(GainSharedResources.getCoreUIeDir(false)
				+ File.separator + "aschen.fnt"));
		// Scales the font so one line is 56 units tall. Example: a line height of 28 gives scale
		// 2.
		trainingFont.getData().setScale(56f / trainingFont.getLineHeight());
		training = new TrainingRoom(GdxUtils.instance.getHandleForName(dir + "training"), trainingFont,
				skin.get("gbdGoblinName", TextField.TextFieldStyle.class), new TrainingRoom.Listener() {
			@Override
			public void onFlag(int index) {
				cycleDressColor(index == 0);
			}

			@Override
			public void onSymbol() {
				cycleSymbol();
			}

			@Override
			public void onBadgeColor(int index) {
				cycleBadgeColor(index == 0);
			}
		});
		context.setActorLayer(training, 0);
		training.fitContain(geometry.roomX, geometry.roomY, geometry.roomW, geometry.roomH);
	}

	/**
	 * Rebuilds the cave frame from the cave theme dir, if it exists.
	 */
	private void setupCaveFrame() {
		if(caveFrame != null) {
			caveFrame.dispose();
			caveFrame = null;
		}
		// a missing theme simply leaves the frame off
		String dir = GainSharedResources.getCoreDataDir(false) + File.separator;
		FileHandle themeDir = GdxUtils.instance.getHandleForName(dir + "theme" + File.separator + "cave");
		// With no cave theme on disk, caveFrame stays null and updateCaveFrameLayout does nothing.
		if(themeDir != null && themeDir.exists()) {
			caveFrame = CaveFrame.fromTheme(themeDir);
			context.setActorLayer(caveFrame, 1); // above the rooms
			updateCaveFrameLayout();
		}
	}

	/**
	 * Fits the cave frame to the frame rect of the current geometry.
	 */
	private void updateCaveFrameLayout() {
		if(caveFrame == null || geometry == null) {
			return;
		}
		caveFrame.fit(geometry.frame);
	}

	/**
	 * Cycles the dress color of the primary or secondary flag and saves the
	 * user info.
	 */
	private void cycleDressColor(boolean primary) {
		// Ignores flag clicks before the first load has delivered a profile and a client.
		if(userInfo == null || metagameClient == null) {
			return;
		}
		// Cycles color slot 2 of the chosen flag; badges use slot BADGE_COLOR.
		GbdUserInfo.cycleColor(userInfo, primary, 2);
		updateUserInfoInServer();
	}

	private void cycleBadgeColor(boolean primary) {
		if(userInfo == null || metagameClient == null) {
			return;
		}
		GbdUserInfo.cycleColor(userInfo, primary, BADGE_COLOR);
		updateUserInfoInServer();
	}

	private void cycleSymbol() {
		if(userInfo == null || metagameClient == null) {
			return;
		}
		GbdShieldSymbol[] all = GbdShieldSymbol.values();
		// Wraps to the first symbol after the last. Example: with 4 symbols, ordinal 3 becomes 0.
		GbdUserInfo.setSymbol(userInfo, all[(GbdUserInfo.getSymbol(userInfo).ordinal()+1)%all.length]);
		updateUserInfoInServer();
	}

	/**
	 * Places the goblin commands and the user info controls, mapped from
	 * training room coordinates. Must run after the user info controls exist.
	 */
	private void layoutTrainingControls() {
		// Training room coordinates are mapped through the room's transform and sizes are
		// multiplied by its scale. Example: with CMD_SIZE 64 and CMD_GAP 14, add, delete and save
		// are placed at y = 354, 432 and 510 in room coordinates, each 64*s wide.
		float s = training.getScaleX();
		Image[] cmds = { addGoblin, deleteGoblin, saveGoblin };
		for(int i = 0; i<cmds.length; i++) {
			com.badlogic.gdx.math.Vector2 p = training.toParent(CMD_X,
					CMD_TOP + i*(CMD_SIZE+CMD_GAP) + CMD_SIZE);
			cmds[i].setBounds(p.x, p.y, CMD_SIZE*s, CMD_SIZE*s);
		}
		com.badlogic.gdx.math.Vector2 colors = training.toParent(COLORS_X, COLORS_BOTTOM);
		userInfoControls.getRoot().setPosition(colors.x, colors.y);
	}

	private void setupNavigation() {
		menuButton = navButton("Menu");
		menuButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// back to the main menu
				context.deactivate();
			}
		});
		context.addAtLayerAndPos(menuButton, geometry.menuX, geometry.navY, 1);
		roomButton = navButton("");
		roomButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// toggle the shop <-> training room
				room = room == Room.SHOP ? Room.TRAINING : Room.SHOP;
				applyRoom();
			}
		});
		context.addAtLayerAndPos(roomButton, geometry.otherRoomX, geometry.navY, 1);
	}

	private TextButton navButton(String text) {
		TextButton button = new TextButton(text, skin);
		// The label text is half the button height. Example: navH 80 and line height 20 give scale
		// 2.
		button.getLabel().setFontScale(geometry.navH*0.5f/button.getLabel().getStyle().font.getLineHeight());
		button.setSize(geometry.navW, geometry.navH);
		return button;
	}

	/**
	 * Shows the current room and its controls.
	 */
	private void applyRoom() {
		boolean shopRoom = room == Room.SHOP;
		shop.setVisible(shopRoom);
		training.setVisible(!shopRoom);
		// entering the training room selects the first goblin if none is selected
		if(!shopRoom && metagameLoaded && selectedGoblin == null && !goblinsProvider.pieces.isEmpty()) {
			int first = goblinsProvider.pieces.keySet().iterator().next();
			selectGoblin(builders.get(first), profiles.get(first));
		}
		// inventory only in the shop room, rooster only in the training room
		inventory.setVisible(metagameLoaded && shopRoom);
		rooster.setVisible(metagameLoaded && !shopRoom);
		// user info controls are hidden
		userInfoControls.getRoot().setVisible(false);
		roomButton.setText(shopRoom ? "Training room" : "Shop");
		syncRoosterCmds();
		updateCaveFrameLayout();
	}

	/**
	 * The connection status: a bulb and a label, hidden until a status is shown.
	 */
	private void setupStatusBar() {
		// Example: on a 720 px tall screen the status text and bulb are 720 / 30 = 24 px.
		float textH = geometry.height / STATUS_TEXT_SHARE;
		statusBulb = new GbdLinkBulb();
		statusBulb.setBulbSize(textH);
		statusLabel = new Label("", new Label.LabelStyle(skin.get(Label.LabelStyle.class)));
		statusLabel.setAlignment(Align.left);
		statusBar = new Group();
		statusBar.addActor(statusBulb);
		statusBar.addActor(statusLabel);
		statusBar.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
		statusBar.setVisible(false);
		// top layer: above the rooms, the frame, the rooster and the controls
		context.addAtLayerAndPos(statusBar, 0f, geometry.height * 0.5f, 2);
	}

	/**
	 * Shows the connection state centered on the screen; DISCONNECTED is
	 * painted red. A null text hides the bar.
	 */
	private void showStatus(GbdVersionSign.Link link, String text) {
		if(statusBar == null) {
			return;
		}
		if(text == null) {
			statusBar.setVisible(false);
			return;
		}
		float textH = statusBulb.getHeight();
		statusLabel.setFontScale(1f);
		statusLabel.setText(text);
		statusLabel.setColor(link == GbdVersionSign.Link.DISCONNECTED ? Color.RED : Color.WHITE);
		statusLabel.setFontScale(textH/statusLabel.getStyle().font.getLineHeight());
		statusLabel.setSize(statusLabel.getPrefWidth(), statusLabel.getPrefHeight());
		float gap = textH*0.6f;
		// The bar is bulb + gap + label. Example: textH 24, gap 14.4 and label width 200 give barW
		// 238.4, centered horizontally.
		float barW = textH + gap + statusLabel.getWidth();
		statusBulb.show(link);
		// The label can span two lines ("\nretrying in ..."), so the bulb is aligned with the top
		// line.
		statusBulb.setPosition(0f, statusLabel.getHeight()-textH);
		statusLabel.setPosition(textH + gap, 0f);
		statusBar.setSize(barW, statusLabel.getHeight());
		statusBar.setPosition((geometry.width-barW)/2f, (geometry.height-statusLabel.getHeight())/2f);
		statusBar.setVisible(true);
	}

	/**
	 * Rebuilds the shop room from the published shop art; buying goes
	 * through buy().
	 */
	private void setupShop() {
		if(shop != null) {
			shop.dispose();
		}
		String dir = GainSharedResources.getCoreDataDir(false) + File.separator;
		ShopRoomArt art = ShopRoomArt.fromPublished(
				GdxUtils.instance.getHandleForName(dir + "shop"),
				GdxUtils.instance.getHandleForName(dir + "img" + File.separator + "light.p"),
				GdxUtils.instance.getHandleForName(dir + "img"),
				GdxUtils.instance.getHandleForName(GainSharedResources.getCoreUIeDir(false) + File.separator + "aschen.fnt"));
		shop = new ShopRoom(art, new ShopRoom.Listener() {
			@Override
			public boolean onBuy(GbdEntityType type) {
				return buy(type);
			}
		});
		context.setActorLayer(shop, 0);
		shop.fitContain(geometry.roomX, geometry.roomY, geometry.roomW, geometry.roomH);
	}

	// sets the items state...
	private void setMetagameItemsEnabled(boolean state) {
		metagameLoaded = state;
		applyRoom();
	}

	/**
	 * The connection monitor: any failed call reports here. Shows the failure
	 * on the status bar, disables the metagame items and schedules a retry.
	 */
	private void metagameClientDisconnected(final Exception error) {
		// Callers include the lobby executor thread (requestMetagameReset), so all scene and state
		// changes are posted to the render thread; only the logging and the reason text run on the
		// caller's thread.
		logger.warn("meta game client disconnected", error);
		final String reason = GbdVersionSign.reason(error);
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				loadFailed = true;
				// Goblins stay in goblinsProvider but are hidden with the rooster. Items are
				// dropped and rebuilt by the next successful load.
				setMetagameItemsEnabled(false);
				// drop the items; the retry rebuilds them
				itemsProvider.clear();
				itemTypes.clear();
				itemsChanged();
				roosterPiecebox.reset(goblinsProvider.pieces.keySet());
				showStatus(GbdVersionSign.Link.DISCONNECTED,
						GbdVersionSign.linkNotice(GbdVersionSign.Link.DISCONNECTED, reason) + "\nretrying in " + (int)RETRY_SEC + " s");
				// At most one retry is pending: any earlier task is cancelled before the new one
				// is scheduled.
				cancelRetry();
				retryTask = com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task() {
					@Override
					public void run() {
						retryTask = null;
						// The retry loop stops once the lobby context is no longer active;
						// activate() starts it again through a fresh load.
						if(context.isActive()) {
							requestMetagameReset();
						}
					}
				}, RETRY_SEC);
			}
		});
	}

	private void cancelRetry() {
		if(retryTask != null) {
			retryTask.cancel();
			retryTask = null;
		}
	}

	/**
	 * Reloads the metagame pieces and user info on the lobby execution
	 * service; the scene is populated back on the render thread.
	 */
	private void requestMetagameReset() {
		// A manual reset cancels any pending retry, so a reset and a timed retry do not both run.
		cancelRetry();
		showStatus(loadFailed ? GbdVersionSign.Link.RETRYING : GbdVersionSign.Link.CONNECTING,
				loadFailed ? "retrying..." : "loading team...");
		// lobbyClient and user are copied on the render thread, so the worker uses the values
		// current when the reset was requested.
		final GainLobbyClient lobby = lobbyClient;
		final String userName = user;
		GainLobbyClient.lobbyExecutionService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					GainRestClient rest = lobby == null ? null : lobby.getRestClient();
					if(rest == null) {
						// A missing REST client goes through the same disconnect-and-retry path as
						// a failed call.
						throw new java.io.IOException("not connected to the server");
					}
					// A new client is built for every attempt; it reaches metagameClient only when
					// showMetagame runs on the render thread, so a failed attempt leaves the
					// previous client in place.
					final GbdMetagameClient client = new GbdMetagameClient(rest, userName);
					final List<Entity> allPieces = client.getPieces();
					final Entity profile = client.getUserInfo();
					if(profile == null) {
						// never let a null profile reach the scene: the retry handles it
						throw new java.io.IOException("the server refused the profile");
					}
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							showMetagame(client, allPieces, profile);
						}
					});
					// warm the look cache
					prefetchLooks(allPieces, true);
				} catch (java.io.IOException e) {
					logger.warn("failed to connect", e);
					metagameClientDisconnected(e);
				} catch (RuntimeException e) {
					logger.error("error on reset:", e);
					metagameClientDisconnected(e);
				}
			}
		});
	}

	/**
	 * Warms the goblin look cache for the given pieces on the lobby execution
	 * service, optionally refreshing the cache index first. Best effort.
	 */
	private static void prefetchLooks(final List<Entity> pieces, final boolean index) {
		GainLobbyClient.lobbyExecutionService.execute(new Runnable() {
			@Override
			public void run() {
				// Best effort: errors are logged and never trigger the disconnect and retry path.
				try {
					GoblinLookCache cache = GoblinLookCache.get();
					if(index) {
						cache.refreshIndex();
					}
					cache.prefetch(pieces);
				} catch (java.io.IOException | RuntimeException e) {
					logger.error("look cache: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Builds the scene from the model (render thread): items go to the
	 * inventory, goblins to the rooster, then the user info is shown.
	 */
	private void showMetagame(GbdMetagameClient client, List<Entity> allPieces, Entity profile) {
		metagameClient = client;
		loadFailed = false;
		// A null text hides the status bar.
		showStatus(GbdVersionSign.Link.CONNECTED, null);
		setMetagameItemsEnabled(true);
		List<Entity> goblins = GbdEntityFilters.filterMany(GbdEntityFilters.GoblinOnly, allPieces);
		if(goblins.isEmpty()) {
			logger.warn("setup roster is empty: the user has no goblins (seed or recruit them)");
		}
		List<Entity> items = GbdEntityFilters.filterMany(GbdEntityFilters.getEquippableItems(), allPieces);

		itemsProvider.clear();
		itemTypes.clear();
		for(Entity item : items) {
			addItem(item);
		}
		itemsChanged();

		// drop the selection of the old builders; reselected below if still owned
		Integer reselect = selectedGoblin;
		unselectGoblin();
		goblinsProvider.clear();
		for(Entity goblin : goblins) {
			addGoblin(goblin);
		}

		// finally, initial user info
		userInfo = profile;
		updateUserInfoVisualization();

		roosterPiecebox.reset(goblinsProvider.pieces.keySet());
		// The old selection is restored only if a goblin with the same id is still owned after the
		// reload.
		if(reselect != null && goblinsProvider.pieces.containsKey(reselect)) {
			selectGoblin(builders.get(reselect), profiles.get(reselect));
		}
	}

	public int getGoblinCount() {
		return goblinsProvider.pieces.size();
	}

	/**
	 * Requires metagameClient to be set. After the edit, the user info is fetched again so the
	 * view shows the server's copy.
	 */
	public void updateUserInfoInServer() {
		try {
			// sync to server
			metagameClient.editUserInfo(userInfo);
			// fetch refreshed userinfo
			resetUserInfo();
		} catch (IOException e) {
			metagameClientDisconnected(e);
		}
	}

	private void updateUserInfoVisualization() {
		if(context.getSpriteById(shieldId) != null) {
			context.removeSprite(shieldId);
		}
		GbdPlayerInfo playerInfo = GbdUserInfo.getPlayerInfo(isPrimarySelected, userInfo);
		// kill previous references
		if(context.getSpriteById(shieldId) != null) {
			context.removeSprite(shieldId);
		}
		// A new shield replaces the old one on every refresh and starts hidden.
		shield = actorFactory.createShield(shieldId, playerInfo);
		context.setActorLayer(shield, 0);
		shield.setVisible(false);

		// training room flags follow the primary and secondary player info
		for(int i = 0; i<2; i++) {
			// i == 0 is the primary player info, i == 1 the secondary.
			GbdPlayerInfo dress = GbdUserInfo.getPlayerInfo(i == 0, userInfo);
			training.setFlag(i,
					GdxUtils.gainColorToGDXColor(GbdViewerUtils.gbdColorToGainColor(dress.color3)),
					dress.symbol == null ? null : dress.symbol.name(),
					GdxUtils.gainColorToGDXColor(GbdViewerUtils.gbdColorToGainColor(dress.color1)));
		}
		training.setDress(GbdUserInfo.getPlayerInfo(true, userInfo));
		// the shop's coin sign follows the balance
		shop.setCoins(GbdUserInfo.getCoins(userInfo));
		userInfoControls.sync(this);

	}

	public Entity getUserInfo() {
		return userInfo;
	}

	/**
	 * Reset userInfo (fetch from server)
	 * @throws IOException
	 */
	private void resetUserInfo() throws IOException {
		// reset user info
		userInfo = metagameClient.getUserInfo();
		updateUserInfoVisualization();
	}

	private void unselectGoblin() {
		// Does nothing when no goblin is selected.
		if(selectedGoblin != null) {
			Actor ga = goblinsProvider.getActor(selectedGoblin);
			// remove highlight
			if(ga instanceof Group) {
				// The goblin actor must be a Group because the highlight is one of its children;
				// any other actor type throws through fatal().
				if(!((Group)ga).removeActor(highlight)) {
					logger.error("highlight not found ??");
				}
			}
			else {
				fatal("unexpected actor type for goblin");
			}
			// hide commands that are relevant only for selection
			saveGoblin.setVisible(false);
			// unselect goblin
			selectedGoblin = null;
			// clear the training room
			training.show(null);
			syncRoosterCmds();
		}
	}

	private void selectGoblin(GoblinBuilder editor, int profileId) {
		goblinStats.syncToBuilder(editor, profileId);
		// the selected goblin is shown in the training room
		training.show(editor);
		saveGoblin.setVisible(editor.isDirty());

		// refresh selection info
		selectedGoblin = editor.getId();

		// A previous selection is not explicitly unselected: adding the single highlight to this
		// actor takes it off its old parent.
		Actor ga= goblinsProvider.getActor(editor.getId());
		// add highlight
		if(ga instanceof Group) {
			((Group)ga).addActor(highlight);
			// resize highlight to match selected size:
			highlight.setSize(ga.getWidth()*2,ga.getHeight()*2);
			highlight.setPosition(-ga.getWidth()/2, -ga.getHeight()/2);
			// ensure highlight is lower than ga:
			highlight.setZIndex(0);
		}
		else {
			fatal("unexpected actor type for goblin");
		}
		// selection is ready, reconsider selection commands
		syncRoosterCmds();
	}

	private void addItem(Entity item) {
		// Only piece types that have a price count as items; anything else is skipped.
		if(!GbdGameLogic.itemPrices.containsKey(PieceGbdShared.getGbdEntityType(item))) {
			logger.error("skipping non item:" + item);
			return;
		}
		int id = EntityShared.getId(item);

		// make sure visual info is set
		GbdSharedVisualDefs.addVisualPieceInfo(item,false);

		// create actor
		SpriteSource source = EntityVisual.getSource(item);
		Actor itemActor = GainActorFactory.createActor(source);

		if(itemActor == null) {
			logger.warn("cant instantiate actor for :"+item);
			return;
		}
		itemActor.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Clicking an owned item sells it.
				logger.info("clicked:" + id);
				// sell
				try {
					boolean sold = metagameClient.deletePiece(id);
					if(sold) {
						// fetch updated user info
						resetUserInfo();
						// remove from inventory
						itemsProvider.pieces.remove(id);
						itemTypes.remove(id);
						itemsChanged();
					}
					else {
						logger.error("failed to sell:" + id);
					}
				} catch (IOException e) {
					metagameClientDisconnected(e);
				}
			}
		});
		itemsProvider.pieces.put(id, itemActor);
		itemTypes.put(id, PieceGbdShared.getGbdEntityType(item));
	}

	// goblins:
	private void addGoblin(Entity piece) {
		if(!PieceGbdShared.isGoblin(piece)) {
			logger.error("skipping non goblin:" + piece);
			return;
		}
		// create actor with base visual representation
		GainActor ga = actorFactory.createGoblinBaseActor(piece, null);
		if(ga == null) {
			logger.warn("cant instantiate actor for :"+piece);
			return;
		}
		Entity delta = new Entity();
		// Sizes the goblin by height to the lobby piecebox dimension registered in initGraphics.
		SizeHintByRegisteredDimension shrd = SizeHintByRegisteredDimension.CreateByHeight(lobbyPieceboxDimName,null,1f);
		EntityVisual.setSize(delta,shrd);
		ga.updateFromEntity(delta);

		// add unique gbd profile
		final int profileId = gbdLobbyIdProvider.nextId();
		final GoblinBuilder editor = new GoblinBuilder(piece, this);

		// add to selection listener
		ga.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Clicking the selected goblin unselects it; clicking any other goblin selects it.
				if(selectedGoblin != null && ga.getId() == selectedGoblin) {
					unselectGoblin();
				}
				else {
					selectGoblin(editor, profileId);
				}
			}
		});

		// Maps are keyed by the actor id, while the add command looks them up by entity id, so the
		// two must match.
		goblinsProvider.pieces.put(ga.getId(), ga);
		builders.put(ga.getId(), editor);
		profiles.put(ga.getId(), profileId);
	}

	/**
	 * The meta game commands operate on goblins (as a group and in a specific selection context)
	 */
	private void syncRoosterCmds() {
		// commands belong to the training room only ...
		boolean training = metagameLoaded && room == Room.TRAINING;
		addGoblin.setVisible(training);
		deleteGoblin.setVisible(training);
		// ... and to a selection thereof
		boolean hasSelection = selectedGoblin != null;
		// The stats panel is always hidden here.
		goblinStats.getRoot().setVisible(false);
		// Save shows only in the training room, with a selection whose builder has unsaved
		// changes. A selection must have a builder entry.
		saveGoblin.setVisible(training && hasSelection && builders.get(selectedGoblin).isDirty());
		if(!training) {
			return;
		}

		// The roster is capped at 6 goblins; at the cap the add command is greyed out and ignores
		// touches.
		if(goblinsProvider.pieces.size() >= 6) {
			if(goblinsProvider.pieces.size() > 6) {
				logger.error("too many goblins, how did that happen?");
			}
			// dis-able addGoblin command
			addGoblin.setColor(0.5f,0.5f, 0.5f, 1f);
			addGoblin.setTouchable(Touchable.disabled);
		}
		else {
			//  enable addGoblin command
			addGoblin.setColor(Color.WHITE);
			addGoblin.setTouchable(Touchable.enabled);
		}

		if(!hasSelection) {
			// dis-able deleteGoblin command
			deleteGoblin.setColor(0.5f,0.5f, 0.5f, 1f);
			deleteGoblin.setTouchable(Touchable.disabled);
		}
		else {
			//  enable deleteGoblin command
			deleteGoblin.setColor(Color.WHITE);
			deleteGoblin.setTouchable(Touchable.enabled);
		}
	}
	private void setupRoosterCmds() {
		addGoblin = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.addGoblinStr));
		addGoblin.setSize(geometry.buttonW,geometry.buttonH);
		// general purpose command layer
		context.addAtLayerAndPos(addGoblin, geometry.bottonX, geometry.addY, 1);
		addGoblin.setPosition(geometry.bottonX, geometry.addY);
		addGoblin.setName("createGoblinHTGActor");
		addGoblin.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				try {
					Entity newGoblin = metagameClient.addPiece(GbdEntityType.GOBLIN);
					if(newGoblin != null) {
						// warm the look of the new goblin
						prefetchLooks(java.util.Collections.singletonList(newGoblin), false);
						training.playCoach("invite");
						addGoblin(newGoblin);
						// new goblin is part of piecebox
						roosterPiecebox.reset(goblinsProvider.pieces.keySet());

						int newId = EntityShared.getId(newGoblin);
						// select goblin as well, in order to update control set(s)
						selectGoblin(builders.get(newId), profiles.get(newId));

						// welcome animation (start)
						Actor ga = goblinsProvider.getActor(newId);

						float curScaleX = ga.getScaleX();
						float curScaleY = ga.getScaleY();
						// zoom in
						ga.addAction(Actions.scaleTo(0.5f, 0.5f,0.5f));
						// zoom out
						ga.addAction(Actions.scaleTo(curScaleX, curScaleY,0.5f));
					}
				} catch (IOException e) {
					metagameClientDisconnected(e);
				}
			}
		});

		deleteGoblin = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.deleteGoblinStr));
		deleteGoblin.setSize(geometry.buttonW,geometry.buttonH);
		context.addAtLayerAndPos(deleteGoblin, geometry.bottonX, geometry.delY, 1);
		deleteGoblin.setPosition(geometry.bottonX, geometry.delY);
		deleteGoblin.setName("deletePiece");
		deleteGoblin.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(metagameClient != null) {
					// on a selected goblin
					if(selectedGoblin != null) {
						// delete in server
						try {
							boolean delRes = metagameClient.deletePiece(selectedGoblin);
							if(delRes) {
								training.playCoach("reject");
								Actor ga = goblinsProvider.getActor(selectedGoblin);
								if(ga == null) {
									logger.error("cant find selection:" + selectedGoblin);
								}
								else {
									ga.addAction(Actions.scaleTo(0f, 0f,0.5f));
									// Copied before unselectGoblin clears selectedGoblin.
									int toRemove = selectedGoblin;
									unselectGoblin();
									goblinsProvider.pieces.remove(toRemove);
								}
								roosterPiecebox.reset(goblinsProvider.pieces.keySet());
								syncRoosterCmds();
							}
							else {
								logger.error("failed to delete goblin");
							}
						} catch (IOException e) {
							metagameClientDisconnected(e);
						}
					}
					else {
						logger.error("no goblin selected");
					}
				}
				else {
					logger.error("no client");
				}
			}
		});

		saveGoblin = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.saveGoblinStr));
		saveGoblin.setSize(geometry.buttonW,geometry.buttonH);
		context.addAtLayerAndPos(saveGoblin, geometry.bottonX, geometry.saveY, 1);
		saveGoblin.setPosition(geometry.bottonX, geometry.saveY);
		saveGoblin.setName("saveGoblin");
		saveGoblin.setVisible(false);
		saveGoblin.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(metagameClient != null) {
					// on a selected goblin
					if (selectedGoblin != null) {
						// create an entity with only relevant changed properties,
						// the rest remain with server's defaults
						Entity updated = new Entity();
						EntityShared.setId(updated,selectedGoblin);
						GoblinBuilder editor = builders.get(selectedGoblin);
						editor.updateGoblinProperties(updated);
						// edit with server
						try {
							boolean saved = metagameClient.editGoblin(updated);
							if(saved) {
								logger.info("edited goblin:" + selectedGoblin);
								saveGoblin.setVisible(false);
								// The dirty flag is cleared only after the server confirms the
								// save, so a failed save keeps the button visible.
								editor.clearDirty();
							}
							else {
								logger.error("failed to save goblin");
							}
						} catch (IOException e) {
							metagameClientDisconnected(e);
						}
					}
					else {
						logger.error("no goblin selected");
					}
				}
				else {
					logger.error("no client");
				}
			}
		});
	}

	private void setupRooster() {
		goblinStats = new GoblinStats(geometry.idW,geometry.idH,skin, actorFactory);
		context.addAtLayerAndPos(goblinStats.getRoot(), geometry.idX, geometry.idY, 1);
		rooster = new SideMenu(geometry.roosterAndInventoryItemSize, "rooster"
				, geometry.bandW, this);
		// the rooster stays open
		rooster.setLockedOpen(true);
		context.setActorLayer(rooster.getRoot(),0);
		// attach the goblins piecebox to the rooster
		roosterPiecebox = new GbdPiecebox(goblinsProvider, rooster);
		rooster.attachPiecebox(roosterPiecebox);
	}

	/**
	 * Sets up the inventory side menu and its piecebox
	 */
	private void setupInventory() {
		inventory = new SideMenu(geometry.roosterAndInventoryItemSize, "inventory"
				, geometry.bandW, this);
		// the inventory stays open
		inventory.setLockedOpen(true);
		context.setActorLayer(inventory.getRoot(),0);
		// attach the items piecebox to the inventory
		inventoryPiecebox = new GbdPiecebox(itemsProvider, inventory);
		inventory.attachPiecebox(inventoryPiecebox);
	}

	/**
	 * Logs, then throws to abort the current handler.
	 */
	private void fatal(String err) {
		logger.error(err);
		throw new RuntimeException(err);
	}
}
