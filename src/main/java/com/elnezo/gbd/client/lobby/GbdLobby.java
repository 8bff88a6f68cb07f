/*
 * Runs the lobby screen: a scrolling column of wooden signs over a background, holding fixed signs
 * for quitting, the server and versions, the signed-in user, friends, setup, multiplayer,
 * singleplayer and scenario choice, followed by one sign per game reported by the lobby client.
 * Lobby-client and game-service callbacks arrive off the render thread; they update volatile
 * connection state (link, reason, failure flags, server protocol) and hand scene work to the
 * render thread through Gdx.app.postRunnable. initLobby must run first: it builds the context,
 * preferences and game-service client, then initGraphics, then starts a LobbyRefresh thread.
 * Preferences hold the user name, the chosen server and a saved address book.
 */
package com.elnezo.gbd.client.lobby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.elnezo.gain.client.GameClient;
import com.elnezo.gain.client.gdx.GainGdxGuiListener;
import com.elnezo.gain.client.gdx.GdxContext;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.client.gdx.IGdxContextListener;
import com.elnezo.gain.client.gdx.ParticleActor;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.GainServerAddress;
import com.elnezo.gain.client.lobby.GuiLobby;
import com.elnezo.gain.client.lobby.ILobbyClientListener;
import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gain.shared.commands.lobby.GainInviteMessage;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;
import com.elnezo.gain.shared.rest.GainProtocolResponse;
import com.elnezo.gbd.client.common.SignInsets;
import com.elnezo.gbd.client.common.SignTextFitter;
import com.elnezo.gbd.client.viewer.GbdClientVisualDefs;
import com.elnezo.gbd.shared.GbdAiDefs;
import com.elnezo.hexgain.client.lobby.AutoSelfJoinSubscriber;
import com.elnezo.hexgain.client.lobby.BasicLobbySettings;
import com.elnezo.hexgain.client.lobby.GameButton;
import com.elnezo.hexgain.client.lobby.GameClickListener;
import com.elnezo.hexgain.client.lobby.GameListWidget;
import com.elnezo.hexgain.client.lobby.LobbyRefresh;
import com.elnezo.hexgain.client.utils.ImageWithText;

import de.golfgl.gdxgamesvcs.IGameServiceClient;
import de.golfgl.gdxgamesvcs.IGameServiceListener;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One object plays four roles at once: the GUI side of the lobby client, the listener of its own
 * GdxContext, a lobby-client listener and the game-service session listener, so its state is
 * shared by all four callback paths.
 */
public class GbdLobby implements GuiLobby, IGdxContextListener, ILobbyClientListener, IGameServiceListener {
	private static Logger logger = LoggerFactory.getLogger(GbdLobby.class.getSimpleName());
	/**
	 * Appended to "basic_lobby_prefs_" to name the preferences file, so each app id keeps its own
	 * user and server settings.
	 */
	private final String appID;
	/**
	 * PREFS_SERVER and PREFS_PORT hold the server in use; PREFS_SERVERS holds the serialized
	 * address book kept by GbdServerList.
	 */
	private final static String PREFS_SERVER = "server";
	private final static String PREFS_PORT = "port";
	private final static String PREFS_SERVERS = "servers";
	private final static Color GAME_NAME_TINT = Color.BROWN;
	/**
	 * Presence of this key is one of the conditions authenticated() checks; setUser(null) removes
	 * it.
	 */
	private final static String PREFS_USERKEY = "user";
	private final static String PREFS_PASSKEY = "pass";

	private Preferences lobbyPreferences;
	/**
	 * Only set through setPassword; getPassword throws while it is null.
	 */
	private String password;

	private final String skinName = "uiskin";
	private List<GainGameInfoMessage> games;
	/**
	 * scenarios and scenarioImages are parallel lists: curScenarioIndex selects the scenario name
	 * here, the atlas image there, and the drawable in scenarioDrawables.
	 */
	private final List<String> scenarios;
	private final List<String> scenarioImages;
	private int curScenarioIndex;

	/**
	 * Created once in initLobby, before initGraphics, and added to the clickable signs, popups and
	 * game buttons; it survives every stage rebuild.
	 */
	private KnockListener knockListener;
	private Skin skin;
	private GdxContext lobbyContext;
	/**
	 * Recreated on each initGraphics; new game buttons get it in showGames and openGameLink calls
	 * it directly.
	 */
	public GameClickListener gameClickListener;
	private ScrollPane buttonTablePane;
	private GameListWidget buttonTable;
	private Thread serverRefreshThread;

	/**
	 * Text of the last connection-failure popup, used to suppress identical popups while the
	 * client keeps retrying; cleared on a successful connect and on a server change.
	 */
	private volatile String lastConnectionError;
	/**
	 * These flags are volatile because lobby-client and game-service callbacks write them on their
	 * own threads while the render thread and setLink read them.
	 */
	private volatile GbdVersionSign.Link link = GbdVersionSign.Link.DISCONNECTED;
	private volatile String linkReason;
	/**
	 * Set by onConnectionFailed so the next onConnecting reports RETRYING rather than CONNECTING;
	 * cleared when a connection succeeds or another server is chosen.
	 */
	private volatile boolean connectFailed;
	private volatile boolean operationFailed;
	/**
	 * Visibility of the setup, friends, multiplayer, singleplayer and scenario signs; it becomes
	 * true only after onConnected finds the server compatible.
	 */
	private volatile boolean actionSignsShown;
	/**
	 * When true, canPollGames returns false; onDisconnected clears it.
	 */
	private volatile boolean serverIncompatible;
	/**
	 * Used both as link reason and as a marker, so refreshGameClientStatus can tell its own stale
	 * reason apart from a connection error.
	 */
	private static final String NOT_LOGGED_IN = "not logged in";
	private static final String QUIT_TEXT = "quit game";

	private GainGdxGuiListener parentGui;
	private IGameServiceClient gsClient;
	private GbdSetup setup;

	/**
	 * Sprite keys are built by appending a region name to this prefix, which ends with a colon;
	 * GdxUtils resolves the whole key against lobby.atlas.
	 */
	public String getLobbySpriteSheetPrefix() {
		return "SpriteSheet:" + GainSharedResources.getCoreImageDir(false) + File.separator + "lobby.atlas:";
	}
	
	/**
	 * The background file is chosen per orientation in initGraphics from geometry.isVertical.
	 */
	private final String bkVertical = GainSharedResources.getCoreImageDir(false) + File.separator + "bk_vertical.png";
	private final String bkHorizontal = GainSharedResources.getCoreImageDir(false) + File.separator
			+ "bk_horizontal.jpg";
	/**
	 * Keys of regions in the lobby atlas; emptyStr's board region is the blank sign behind popups,
	 * game buttons and the version, user, friends and quit signs.
	 */
	private final String titleStr = getLobbySpriteSheetPrefix() + "shmadzk";
	public final String googleLoginStr = getLobbySpriteSheetPrefix() + "login";
	public final String googleLogoutStr = getLobbySpriteSheetPrefix() + "logout";
	private final String singlePlayerStr = getLobbySpriteSheetPrefix() + "singleplayer";
	private final String multiPlayerStr = getLobbySpriteSheetPrefix() + "multiplayer";
	public final String helpStr = getLobbySpriteSheetPrefix() + "help";
	private final String setupStr = getLobbySpriteSheetPrefix() + "setup";
	private final String settingsStr = getLobbySpriteSheetPrefix() + "settings";
	private final String emptyStr = getLobbySpriteSheetPrefix() + "board";
	private final String lightStr = getLobbySpriteSheetPrefix() + "light";
	private final String ropeStr = getLobbySpriteSheetPrefix() + "rope";
	public static String lightEffectStr = GainSharedResources.getCoreImageDir(false) + File.separator + "light.p";

	/**
	 * Fetched from the skin in initGraphics, whose font scale is changed in place there; game
	 * buttons, popups, the friends, quit, version and user signs share it.
	 */
	private Label.LabelStyle gameButtonLabelStyle;
	private Color gameNameColor;
	/**
	 * Recomputed from the context size on each initGraphics; onResize compares its width and
	 * height to decide whether to rebuild.
	 */
	private GbdLobbyGeometry geometry;
	Image singleplayer;
	Image multiplayer;
	Image setupButton;
	private GbdUserSignActor userSign;
	private ImageWithText friendsSign;
	private GbdFriendsDialog friendsDialog;
	private GbdVersionSignActor versionSign;
	/**
	 * Last protocol reply from the server, or null until checkServerProtocol reads one and again
	 * after a connection failure or server change; showVersions writes it on every call.
	 */
	private volatile GainProtocolResponse serverProtocol;
	Image scenarioButton;
	List<Drawable> scenarioDrawables;
	/**
	 * Set by deactivate and cleared by activate; shouldSelfActivate checks whether it is still
	 * running.
	 */
	private volatile GameClient activeGame;
	private GainLobbyClient lobbyClient;
	private final static String lobbyMusicStr = GainSharedResources.getCoreSoundDir(false) + File.separator
			+ "lobby_music.mp3";
	private final BasicLobbySettings settings = new BasicLobbySettings(false, 0.5f);
	private Music lobbyMusic;
	/**
	 * At most one popup is on stage; activePopupTask is the timer that removes it after six
	 * seconds.
	 */
	private ImageWithText activePopup;
	private Timer.Task activePopupTask;
	/**
	 * Guards the singleplayer sign against repeated clicks while a private game with a bot is
	 * being created; the timeout task and auto-join subscriber belong to that same pending
	 * attempt.
	 */
	private boolean singleplayerPending;
	private Timer.Task singleplayerTimeoutTask;
	private AutoSelfJoinAndInviteSubscriber singleplayerAutoJoin;

	/**
	 * Index 0 starts on the first scenario; the index is not reset by later stage rebuilds, so the
	 * choice survives resizes.
	 */
	public GbdLobby(String appID) {
		this.appID = appID;
		scenarios = Arrays.asList("scenario7_11x11", "scenario8_7x7");
		scenarioImages = Arrays.asList("scenario7", "scenario8");
		curScenarioIndex = 0;
	}

	@Override
	public void deactivate(GameClient activeGame) {
		stopSingleplayerPending();
		lobbyContext.deactivate();
		logger.info("deactivated lobby. new active game:" + activeGame);
		this.activeGame = activeGame;
	}

	@Override
	public void activate() {
		logger.info("self activation. game:" + activeGame);
		if (activeGame != null) {
			activeGame = null;
		}
		lobbyContext.activate();
	}

	/**
	 * The music loops at the volume from settings; initLobby starts playback only when music is
	 * enabled.
	 */
	private void setupLobbyMusic() {
		if (lobbyMusicStr != null) {
			lobbyMusic = Gdx.audio.newMusic(Gdx.files.internal(lobbyMusicStr));
			lobbyMusic.setLooping(true);
			lobbyMusic.setVolume(settings.getMusicVolume());
		}
	}

	/**
	 * Rebuilds the whole scene: the stage is cleared and every actor, the skin and the game click
	 * listener are created anew, so fields such as multiplayer, userSign and versionSign point at
	 * fresh actors after each resize or activation.
	 */
	void initGraphics() {
		setupSkin();
		lobbyContext.getStage().clear();
		geometry = new GbdLobbyGeometry(lobbyContext.getSize());
		String bkStr = geometry.isVertical ? bkVertical : bkHorizontal;
		TextureRegion bkRegion = GdxUtils.instance.loadSingleTextureRegion(bkStr);
		Image background = new Image(bkRegion);
		background.setScaling(Scaling.stretch);
		background.setFillParent(true);
		background.setWidth(geometry.width);
		background.setHeight(geometry.height);
		lobbyContext.getStage().addActor(background);
		// signs
		buttonTable = new GameListWidget(geometry.signW, geometry.signsSpacer);
		buttonTablePane = new ScrollPane(buttonTable);
		buttonTablePane.setScrollingDisabled(true, false);
		lobbyContext.getStage().addActor(buttonTablePane);
		buttonTablePane.setPosition(geometry.signsX, geometry.signsY);
		buttonTablePane.setSize(geometry.signW, geometry.signsH);
		buttonTablePane.setTouchable(Touchable.enabled);
		// The label font is scaled so that charsInSign characters fill the sign width; because the
		// BitmapFont data is changed in place, every label using this style follows.
		gameButtonLabelStyle = skin.get("gbdLobbyGameButton", Label.LabelStyle.class);
		BitmapFont labelFont = gameButtonLabelStyle.font;
		float fontSize = labelFont.getData().lineHeight;
		float scale = GdxUtils.getFontScale(fontSize, geometry.signW, geometry.charsInSign);
		labelFont.getData().setScale(scale);
		// Markup lets label text carry color tags.
		labelFont.getData().markupEnabled = true;
		labelFont.setColor(GbdClientVisualDefs.SIGN_RED);
		gameNameColor = GbdClientVisualDefs.SIGN_RED;
		// ropes
		float ropey = -geometry.ropeH;
		for (int i = 0; i < 5; i++) {
			Image rope1 = GdxUtils.instance.createImageByWidth(ropeStr, geometry.ropeW);
			Image rope2 = GdxUtils.instance.createImageByWidth(ropeStr, geometry.ropeW);
			buttonTable.addActor(rope1);
			buttonTable.addActor(rope2);
			rope1.setPosition(geometry.ropeX1 - geometry.signsX, ropey);
			rope2.setPosition(geometry.ropeX2 - geometry.signsX, ropey);
			ropey += rope1.getHeight();
		}
		// title
		Image title = GdxUtils.instance.createImageByWidth(titleStr, geometry.titleW);
		lobbyContext.getStage().addActor(title);
		title.setPosition(geometry.titleX, geometry.titleY);
		title.setTouchable(Touchable.disabled);
		// light
		Image light = GdxUtils.instance.createImageByWidth(lightStr, geometry.lightW);
		lobbyContext.getStage().addActor(light);
		light.setPosition(geometry.lightX, geometry.lightY);
		light.setTouchable(Touchable.disabled);
		// light effect
		ParticleActor lightEffect = new ParticleActor(lightEffectStr, false);
		lobbyContext.getStage().addActor(lightEffect);
		lightEffect.scaleAllEmitters(geometry.lightEffectScale);
		// The particle effect is centered on the light image.
		lightEffect.setPosition(geometry.lightX + light.getWidth() / 2, geometry.lightY + light.getHeight() / 2);
		// final
		gameClickListener = new AsyncGameClickListener(lobbyClient, this);
		addFixedSigns();
		initScenarios();
		refreshGameClientStatus();
		showActionSigns();
	}

	private void initScenarios() {
		// One drawable per scenario image, each scaled to sign width; the index is advanced modulo
		// the list size, so with two scenarios clicks go 0, 1, 0: from 1, the increment gives 2
		// and 2 % 2 is 0.
		scenarioDrawables = new LinkedList<Drawable>();
		for (String scenarioImage : scenarioImages) {
			Drawable scenarioDrawable = GdxUtils.instance
					.createTextureWithWidth(getLobbySpriteSheetPrefix() + scenarioImage, geometry.signW);
			scenarioDrawables.add(scenarioDrawable);
		}
		scenarioButton = new Image(scenarioDrawables.get(curScenarioIndex));
		scenarioButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				curScenarioIndex = ++curScenarioIndex % scenarios.size();
				scenarioButton.setDrawable(scenarioDrawables.get(curScenarioIndex));
			}
		});
		scenarioButton.setTouchable(Touchable.enabled);
		// The scenario sign is added after the fixed signs, so it ends the fixed block of the
		// list.
		buttonTable.addTableEntry(scenarioButton);
		scenarioButton.addListener(knockListener);
	}

	@Override
	public void initLobby(GainGdxGuiListener gui, GainLobbyClient lobby) {
		// Listeners and context are wired before initGraphics because the build needs the stage,
		// the game-service client and knockListener; the session listener is set and the session
		// resumed only after the signs exist, and the refresh thread starts last.
		this.lobbyClient = lobby;
		// The friends dialog reads the lobby client from this static field.
		GbdFriendsDialog.lobbyClient = lobby;
		this.lobbyClient.addListener(this);
		// Squad-commit failures are reported as popups on the render thread.
		GbdSquadCommitter.attach(this.lobbyClient, reason -> Gdx.app.postRunnable(() -> popup(reason)));
		this.parentGui = gui;
		lobbyContext = new GdxContext("lobby context", gui, this, false);
		setup = new GbdSetup(gui);
		lobbyPreferences = Gdx.app.getPreferences("basic_lobby_prefs_" + appID);
		lobbyContext.setTime(0);
		gui.registerContext(lobbyContext);
		gsClient = lobbyClient.getGameClientFactory().createGameServiceClient();
		knockListener = new KnockListener();
		initGraphics();
		setupLobbyMusic();
		if (settings.isMusicEnabled())
			lobbyMusic.play();
		gsClient.setListener(this);
		gsClient.resumeSession();
		serverRefreshThread = new Thread(new LobbyRefresh(this, lobbyContext, lobbyClient));
		serverRefreshThread.setName("LobbyRefresh");
		serverRefreshThread.start();
	}

	private void setGameButtonsState(boolean visible) {
		buttonTablePane.addAction(Actions.alpha(visible ? 1f : 0f, 1f));
		buttonTablePane.setTouchable(visible ? Touchable.enabled : Touchable.disabled);
	}

	// core Gs callback for session management. runs in a nonrender thread.
	@Override
	public void gsOnSessionActive() {
		// Active and inactive sessions take the same path: the render thread re-reads the whole
		// session state.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				refreshGameClientStatus();
			}
		});
	}

	// core Gs callback for session management. runs in a nonrender thread.
	@Override
	public void gsOnSessionInactive() {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				refreshGameClientStatus();
			}
		});
	}

	// core Gs callback for internal Gs Client error.
	@Override
	public void gsShowErrorToUser(GsErrorType et, String msg, Throwable t) {
		// popup posts to the render thread itself, so this callback may show the message from any
		// thread.
		logger.error("et:" + et + " msg:" + msg + " t:" + (t != null ? t.getLocalizedMessage() : null));
		popup(msg);
	}

	@Override
	public void onResize(int w, int h) {
		// Skips the rebuild when the size is unchanged; on the first call geometry is null, so the
		// stage is built.
		if (geometry != null && (w == geometry.width && h == geometry.height))
			return;
		initGraphics();
	}

	@Override
	public void onActivate() {
		// Every activation rebuilds the stage, so no actor from a previous activation is reused.
		initGraphics();
	}

	@Override
	public void beforeRender(float deltaRealTimeSec) {
		throw new RuntimeException("should not be called on lobby");
	}

	@Override
	public void afterRender(float deltaRealTimeSec) {
		throw new RuntimeException("should not be called on lobby");
	}

	@Override
	public void addDebugInfo(String context, String info) {
		throw new RuntimeException("should not be called on lobby");
	}

	@Override
	public void onError(String message) {
		logger.error("Lobby error: " + message);
	}

	@Override
	public String getUser() {
		return lobbyPreferences.getString(PREFS_USERKEY);
	}

	@Override
	public void setUser(String user) {
		// A null user deletes the key, which makes authenticated() false; flush writes the change
		// to storage at once.
		if (user == null)
			lobbyPreferences.remove(PREFS_USERKEY);
		else
			lobbyPreferences.putString(PREFS_USERKEY, user);
		lobbyPreferences.flush();
	}

	@Override
	public String getPassword() {
		if (password == null) {
			throw new IllegalStateException(
					"no login password: start the client with -p or -Dclient.password");
		} else
			return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getScenario() {
		return scenarios.get(curScenarioIndex);
	}

	@Override
	public void setScenario(String scenario) {
		logger.warn("should not be normally used with GBD GUI. ignored");
	}

	@Override
	public GainServerAddress getServer() {
		String server;
		int port;
		if (lobbyPreferences.contains(PREFS_SERVER)) {
			server = lobbyPreferences.getString(PREFS_SERVER);
			port = lobbyPreferences.getInteger(PREFS_PORT);
		} else {
			port = System.getProperty("client.port") == null ? 8080
					: Integer.valueOf(System.getProperty("client.port"));
			server = System.getProperty("client.host");
			if (server == null)
				throw new RuntimeException("no server defined");
		}
		return new GainServerAddress(server, port);
	}

	@Override
	public void setServer(GainServerAddress server) {
		// Host and port are written together and flushed, so getServer finds the pair on the next
		// start.
		lobbyPreferences.putString(PREFS_SERVER, server.getHostName());
		lobbyPreferences.putInteger(PREFS_PORT, server.getPort());
		lobbyPreferences.flush();
	}

	/**
	 * The persisted address book, seeded with the default server from the system
	 * properties.
	 */
	private GbdServerList serverList() {
		// The default entry is built the same way as in getServer, e.g. client.host set and
		// client.port unset gives host + ":8080"; a missing client.host throws here as well.
		String host = System.getProperty("client.host");
		if (host == null)
			throw new RuntimeException("no server defined");
		String port = System.getProperty("client.port");
		String defaultEntry = host + ":" + (port == null ? 8080 : Integer.valueOf(port));
		return new GbdServerList(defaultEntry,
				lobbyPreferences.contains(PREFS_SERVERS) ? lobbyPreferences.getString(PREFS_SERVERS) : null);
	}

	/** Wires the server version sign to the address book. */
	private final GbdVersionSignActor.Picker serverPicker = new GbdVersionSignActor.Picker() {
		// Each call rebuilds the list from preferences, so entries added through add() appear
		// immediately.
		@Override
		public java.util.List<String> entries() {
			return serverList().entries();
		}

		@Override
		public String current() {
			return GbdServerList.format(getServer());
		}

		@Override
		public void select(String entry) {
			selectServer(entry);
		}

		@Override
		public void add() {
			// Adding is a two-step prompt; each answer is moved to the render thread before the
			// next step, and cancelling either step drops the new entry.
			Gdx.input.getTextInput(new Input.TextInputListener() {
				@Override
				public void input(final String host) {
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							askPort(host);
						}
					});
				}

				@Override
				public void canceled() {
				}
			}, "Add server: address", "", "host name or IP");
		}
	};

	/** Second step of adding a server: the port, defaulting to 8080. */
	private void askPort(final String host) {
		// The port prompt is pre-filled with 8080 and asks for the number pad.
		Gdx.input.getTextInput(new Input.TextInputListener() {
			@Override
			public void input(final String port) {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						addServer(host, port);
					}
				});
			}

			@Override
			public void canceled() {
			}
		}, "Add server: port", String.valueOf(8080), "port", Input.OnscreenKeyboardType.NumberPad);
	}

	private void addServer(String host, String port) {
		// The entry is saved and flushed before it is selected; an IllegalArgumentException from
		// parsing or adding is shown as a popup and nothing changes.
		try {
			GbdServerList list = serverList();
			String entry = list.add(GbdServerList.address(host, port));
			lobbyPreferences.putString(PREFS_SERVERS, list.serialize());
			lobbyPreferences.flush();
			selectServer(entry);
		} catch (IllegalArgumentException e) {
			popup(e.getMessage());
		}
	}

	/**
	 * Points the lobby at the chosen server: persist it, reset the connection
	 * bookkeeping, and drop the current connection so the poll loop connects to
	 * the new one.
	 */
	private void selectServer(String entry) {
		// Both addresses are compared in formatted form, so choosing the server already in use
		// returns before anything is reset.
		GainServerAddress server = GbdServerList.parse(entry);
		if (GbdServerList.format(server).equals(GbdServerList.format(getServer())))
			return;
		logger.info("server chosen: " + entry);
		// setServer runs before setLink because setLink redraws the version sign from getServer;
		// the disconnect is run on the lobby executor to keep network calls off the render thread.
		setServer(server);
		lastConnectionError = null;
		connectFailed = false;
		serverProtocol = null;
		setLink(GbdVersionSign.Link.DISCONNECTED, null);
		// The user sign is redrawn for the new server when a session is active.
		if (gsClient.isSessionActive() && userSign != null)
			userSign.update(true, getUser());
		GainLobbyClient.lobbyExecutionService.execute(new Runnable() {
			@Override
			public void run() {
				lobbyClient.disconnect();
			}
		});
	}

	@Override
	public void onInvite(final GainInviteMessage invite) {
		// The invite text is shown through popup, which posts to the render thread, so any thread
		// may call this.
		logger.info(invite.toString());
		popup(invite.getInviteMessage());
	}

	/**
	 * Shows a transient text popup on the lobby. It goes away by itself after six
	 * seconds, or as soon as anyone clicks it.
	 */
	private void popup(final String text) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				showPopup(text);
			}
		});
	}

	private void showPopup(String text) {
		// only one at a time
		if (activePopup != null) {
			activePopup.remove();
			activePopup = null;
		}
		if (activePopupTask != null) {
			activePopupTask.cancel();
			activePopupTask = null;
		}
		final ImageWithText popup = new ImageWithText(skin, "popup");
		final Drawable drawable = GdxUtils.instance.createTextureWithWidth(emptyStr, geometry.signW);
		if (drawable == null) {
			logger.error("cant find " + emptyStr);
			return;
		}
		popup.getBackground().setDrawable(drawable);
		popup.getBackground().setSize(drawable.getMinWidth(), drawable.getMinHeight());
		popup.setSize(drawable.getMinWidth(), drawable.getMinHeight());
		popup.getLabel().setStyle(gameButtonLabelStyle);
		SignTextFitter.fitPopup(popup, text);
		// Background and label are made untouchable so that every click lands on the popup group
		// and reaches its listeners.
		popup.setTouchable(Touchable.enabled);
		if (popup.getBackground() != null)
			popup.getBackground().setTouchable(Touchable.disabled);
		if (popup.getLabel() != null)
			popup.getLabel().setTouchable(Touchable.disabled);
		popup.addListener(knockListener);
		popup.setPosition(geometry.popupX, geometry.popupY);
		popup.addListener(new ClickListener() {
			// Only clears the active slot if this popup still holds it; a newer popup must not be
			// forgotten.
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (activePopup == popup)
					activePopup = null;
				if (activePopupTask != null) {
					activePopupTask.cancel();
					activePopupTask = null;
				}
				popup.remove();
			}
		});
		activePopup = popup;
		lobbyContext.getStage().addActor(popup);
		activePopupTask = Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				// The identity check keeps a late timer from removing a newer popup that replaced
				// this one.
				if (activePopup == popup) {
					activePopup.remove();
					activePopup = null;
					activePopupTask = null;
				}
			}
		}, 6f);
	}

	@Override
	public void onSetGames(final List<GainGameInfoMessage> games) {
		if (operationFailed) {
			operationFailed = false;
			setLink(GbdVersionSign.Link.CONNECTED, null);
		}
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				showGames(games);
			}
		});
	}

	private void showGames(List<GainGameInfoMessage> games) {
		// Buttons are kept per game id: a new id creates and registers a button, a known one is
		// redrawn only when hasUpdates reports a change, and retain drops every button whose id is
		// missing, so an empty list removes all game signs.
		this.games = games;
		Set<String> gamesInServer = new HashSet<>();
		for (GainGameInfoMessage game : games) {
			gamesInServer.add(game.getGameId());
			boolean added = false;
			GameButton gameButton = buttonTable.getGameButton(game.getGameId());
			boolean updated;
			if (gameButton == null) {
				gameButton = new GameButton(skin, game.getGameId());
				gameButton.addListener(gameClickListener);
				added = true;
				updated = true;
			} else {
				updated = gameButton.hasUpdates(game);
			}
			if (updated) {
				// The player id is null when the user is not in this game; updateGameButtonVisuals
				// reads null as a game the user can join or watch.
				String playerId = game.getPlayerIdFromGame(getUser());
				gameButton.update(game, playerId);
				StringBuilder trialText = new StringBuilder();
				gameButton.ConfigureButtonAndReturnItsRelevence(trialText);
				final Drawable drawable = GdxUtils.instance.createTextureWithWidth(emptyStr, geometry.signW);
				// Without the board image the button is not shown or registered, yet its id still
				// counts as present for retain.
				if (drawable == null) {
					logger.error("cant find " + emptyStr);
					continue;
				}
				gameButton.getBackground().setDrawable(drawable);
				gameButton.getBackground().setSize(drawable.getMinWidth(), drawable.getMinHeight());
				gameButton.setSize(drawable.getMinWidth(), drawable.getMinHeight());
				// Style and knockListener are attached once, when the button is first added, so
				// redraws add no duplicate listeners.
				if (added) {
					gameButton.getLabel().setStyle(gameButtonLabelStyle);
					gameButton.addListener(knockListener);
					buttonTable.addGameButton(game.getGameId(), gameButton);
				}
				updateGameButtonVisuals(gameButton, game, playerId);
			}
		}
		// remove games which are no longer relevant
		buttonTable.retain(gamesInServer);
	}

	/**
	 * Renders a game board: a status line above, and the action below it in
	 * larger letters, underlined when it can be clicked. The two fields are
	 * separate Labels so each can be scaled on its own.
	 */
	private void updateGameButtonVisuals(GameButton gameButton, GainGameInfoMessage game, String myPlayerId) {
		// Title example: id "Game:12" gives "Your game #12" when the user is in it, otherwise
		// "alice's game #12" with first player "x:y:alice", or "game #12" with no players. The
		// opponent is named only for descriptions containing " private" or "private.", as the
		// first player other than the user.
		boolean imInIt = myPlayerId != null;
		String rawId = game.getGameId() != null ? game.getGameId().replace("Game:", "") : "";
		String title = imInIt ? "Your game #" + rawId
				: (game.getPlayers() != null && !game.getPlayers().isEmpty()
				? safePlayerToUser(game.getPlayers().get(0)) + "'s game #" + rawId : "game #" + rawId);
		String vsPlayer = null;
		if (game.getDescription() != null
				&& (game.getDescription().contains(" private") || game.getDescription().contains("private."))) {
			List<String> players = game.getPlayers();
			if (players != null && players.size() > 1) {
				for (String p : players) {
					String u = safePlayerToUser(p);
					if (u != null && !u.equals(getUser())) {
						vsPlayer = u;
						break;
					}
				}
			}
		}
		String actionText = null;
		boolean isActionUnderlined = false;
		String stateText;
		// Finished games offer "archive"; for the user's own games the phase chooses start, leave,
		// play or a waiting text, and phases outside the switch leave no action; others see "join"
		// or "waiting". Underlines mark the clickable actions.
		if (game.getPhase() == GamePhase.FINISHED) {
			stateText = vsPlayer != null ? title + " vs " + vsPlayer + "\n(finished)" : title + "\n(finished)";
			actionText = "archive";
			isActionUnderlined = true;
		} else if (imInIt) {
			if (vsPlayer != null) stateText = title + " vs " + vsPlayer;
			else stateText = title;

			if (game.canStart()) {
				actionText = "start";
				isActionUnderlined = true;
			} else {
				switch (game.getPhase()) {
				case CANT_START:
				case PAUSED:
					actionText = "leave";
					isActionUnderlined = true;
					break;
				case STARTED:
					if (game.canPlay()) { 
					 	actionText = "play";
						isActionUnderlined = true;
					} else {
						actionText = "waiting for turn";
						isActionUnderlined = false;
					}
					break;
				case CAN_START:
					actionText = "waiting for start";
					isActionUnderlined = false;
					break;
				default:
					actionText = null;
					break;
				}
			}
		} else {
			if (vsPlayer != null) stateText = title + " vs " + vsPlayer;
			else stateText = title;

			if (game.canJoin()) {
				actionText = "join";
				isActionUnderlined = true;
			} else {
				actionText = "waiting";
				isActionUnderlined = false;
			}
		}
		// Action label and underline are found by name and created on first use, so repeated
		// redraws reuse the same children.
		Label actionLabel = (Label) gameButton.findActor("action_label");
		if (actionLabel == null) {
			actionLabel = new Label("", gameButtonLabelStyle);
			actionLabel.setName("action_label");
			actionLabel.setAlignment(Align.center);
			actionLabel.setTouchable(Touchable.disabled);
			gameButton.addActor(actionLabel);
		}
		Image actionUnderline = (Image) gameButton.findActor("action_underline");
		if (actionUnderline == null) {
			actionUnderline = new Image(skin.newDrawable("white", GbdClientVisualDefs.SIGN_RED));
			actionUnderline.setName("action_underline");
			actionUnderline.setTouchable(Touchable.disabled);
			gameButton.addActor(actionUnderline);
		}
		float x = SignInsets.POPUP_BOARD.getContentX(gameButton.getWidth());
		float y = SignInsets.POPUP_BOARD.getContentY(gameButton.getHeight());
		float w = SignInsets.POPUP_BOARD.getContentWidth(gameButton.getWidth());
		float h = SignInsets.POPUP_BOARD.getContentHeight(gameButton.getHeight());
		// The content rect is split into state text on top and action below; with h = 100 the
		// state gets 54 at y + 46, a gap of 4, and the action 42 at y. Without an action the state
		// fills all 100.
		float stateH = actionText != null ? h * 0.54f : h;
		float actionH = actionText != null ? h * 0.42f : 0f;
		float gap = actionText != null ? h * 0.04f : 0f;
		Label stateLabel = gameButton.getLabel();
		stateLabel.setColor(GbdClientVisualDefs.SIGN_RED);
		fitLabel(stateLabel, stateText, x, y + actionH + gap, w, stateH, 1.15f);
		if (actionText != null) {
			actionLabel.setVisible(true);
			actionLabel.setColor(GbdClientVisualDefs.SIGN_RED);
			fitLabel(actionLabel, actionText, x, y, w, actionH, 1.25f);
			if (isActionUnderlined) {
				float textW = actionLabel.getPrefWidth();
				float textH = actionLabel.getPrefHeight();
				// The underline matches the text width, is centered, at least 1.5 thick or 7% of
				// the text height, and sits 12% of the text height above the bottom of the
				// centered text; e.g. actionH 42 and textH 20 give y + 13.4 and thickness 1.5.
				float thickness = Math.max(1.5f, textH * 0.07f);
				actionUnderline.setVisible(true);
				actionUnderline.setColor(GbdClientVisualDefs.SIGN_RED);
				actionUnderline.setBounds(x + (w - textW) / 2.0f, y + ((actionH - textH) / 2.0f) + textH * 0.12f, textW, thickness);
			} else {
				actionUnderline.setVisible(false);
			}
		} else {
			actionLabel.setVisible(false);
			actionUnderline.setVisible(false);
		}
	}

	/** Sizes a label to fit a rect, scaling up to maxScale at most, and centers it. */
	private static void fitLabel(Label label, String text, float x, float y, float w, float h, float maxScale) {
		// Scale is reset to 1 first so the preferred size is measured unscaled; then scale =
		// min(maxScale, w / prefW, h / prefH). With w 200, prefW 100, h 40, prefH 50 that is
		// min(1.15, 2, 0.8) = 0.8.
		label.setVisible(true);
		label.setAlignment(Align.center);
		label.setText(text);
		label.setFontScale(1f);
		float scale = Math.min(maxScale, Math.min(w / label.getPrefWidth(), h / label.getPrefHeight()));
		label.setFontScale(scale);
		label.setBounds(x, y, w, h);
	}

	
	/** Extracts the user name from a player name. */
	private static String safePlayerToUser(String playerName) {
		// Player names with three or more colon-separated fields give the third one: "a:b:bob"
		// gives "bob"; "bob" and "a:b" come back unchanged.
		if (playerName == null) return null;
		String[] parts = playerName.split(":");
		if (parts.length > 2)
			return parts[2];
		return playerName;
	}

	/**
	 * Formats the text of a game sign, without scene2d.
	 */
	public static String formatGameSignText(GainGameInfoMessage game, String myPlayerId, String myUserName) {
		// Follows the same decisions as updateGameButtonVisuals, with differences: the opponent
		// needs " private." in the description, "(finished)" goes on the title or opponent line,
		// and phases outside the switch give "unknown". Example: "Your game #12\nvs bob\nplay".
		boolean imInIt = myPlayerId != null;
		String rawId = game.getGameId() != null ? game.getGameId().replace("Game:", "") : "";
		String title = imInIt ? "Your game #" + rawId :
				(game.getPlayers() != null && !game.getPlayers().isEmpty() ? 
						safePlayerToUser(game.getPlayers().get(0)) + "'s game #" + rawId : "game #" + rawId);
		String vsPlayer = null;
		if (game.getDescription() != null && game.getDescription().contains(" private.")) { 
			List<String> players = game.getPlayers();
			if (players != null && players.size() > 1) {
				for (String p : players) {
					String u = safePlayerToUser(p);
					if (u != null && !u.equals(myUserName)) {
						vsPlayer = u;
						break;
					}
				}
			}
		}
		String actionText = null;
		if (game.getPhase() == GamePhase.FINISHED) {
			actionText = "archive";	
		} else if (imInIt) {
			if (game.canStart()) {
				actionText = "start";
			} else {
				switch (game.getPhase()) {
				
				case STARTED:
					actionText = game.canPlay() ? "play" : "waiting for turn";
					break;
				case CAN_START:
					actionText = "waiting for start";
					break;
				case CANT_START:
				case PAUSED:
					actionText = "leave";
					break;
				default:
					actionText = "unknown";
					break;
				}
			}
		} else {
			if (game.canJoin()) {
				actionText = "join";
			} else {
				actionText = "waiting";
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(title);
		if (vsPlayer != null) {
			sb.append("\nvs ").append(vsPlayer);
		}
		if (game.getPhase() == GamePhase.FINISHED) {
			sb.append(" (finished)");
		}
		if (actionText != null) {
			sb.append("\n").append(actionText);
		}
		return sb.toString();
	}

	/** Reflects current client session status into the user sign and into the link state. */
	private void refreshGameClientStatus() {
		// The status text only goes to the log; the user sign and the link state are what change.
		final String newStatusText;
		if (gsClient.isSessionActive()) {
			newStatusText = "SESSION ACTIVE";
		} else if (gsClient.isConnectionPending()) {
			newStatusText = "CONNECTING SESSION...";
		} else
			newStatusText = "NO SESSION";
		logger.info(newStatusText);
		if (gsClient.isSessionActive()) {
			// A session without a display name is logged off and the placeholder "(error - no user
			// name)" is stored, so the sign still shows something.
			final String newUserText = gsClient.getPlayerDisplayName();
			if (newUserText == null) {
				logger.error("cant obtain user name");
				gsClient.logOff();
			}
			setUser(newUserText != null ? newUserText : "(error - no user name)");
			if (userSign != null)
				userSign.update(true, getUser());
			// a stale "not logged in" reason must give way to the real connection state
			if (NOT_LOGGED_IN.equals(linkReason))
				setLink(link, null);
		} else {
			// Losing the session removes the stored user, marks the link down with NOT_LOGGED_IN
			// and runs onDisconnected, which hides the action signs and clears the game list.
			setUser(null);
			if (userSign != null)
				userSign.update(false, null);
			setLink(GbdVersionSign.Link.DISCONNECTED, NOT_LOGGED_IN);
			// without a session the lobby is shown as disconnected
			onDisconnected();
		}
	}

	@Override
	public boolean authenticated() {
		return gsClient != null && gsClient.isSessionActive() && lobbyPreferences.contains(PREFS_USERKEY);
	}

	@Override
	public void openGameLink(String uriStr) {
		// The game id is the last path segment, e.g. a link ending in "/Game:7" gives "Game:7";
		// only games already shown on a sign can be opened, and the click is posted to the render
		// thread.
		logger.info("uriStr:" + uriStr);
		String[] pathSegments = uriStr.split("/");
		String gameId = pathSegments[pathSegments.length - 1];
		logger.info(gameId);
		if (!lobbyContext.isActive()) {
			activate();
		}
		GameButton gameButton = buttonTable.getGameButton(gameId);
		if (gameButton == null) {
			logger.error("game not found:" + gameId);
		} else {
			Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run() {
					gameClickListener.clicked(gameButton);

				}
			});
		}
	}

	@Override
	public boolean shouldSelfActivate() {
		boolean hasRunningGame = activeGame != null && activeGame.isRunning();
		boolean hasActiveSetup = setup.isActive();
		return (!hasActiveSetup && !hasRunningGame);
	}


	@Override
	public void onConnecting(GainServerAddress server) {
		operationFailed = false;
		// a pending connection after a failure is a retry in progress
		setLink(connectFailed ? GbdVersionSign.Link.RETRYING : GbdVersionSign.Link.CONNECTING, linkReason);
	}

	@Override
	public void onDisconnected() {
		logger.info("disconnected");
		actionSignsShown = false;
		serverIncompatible = false;
		if (link != GbdVersionSign.Link.DISCONNECTED)
			setLink(GbdVersionSign.Link.DISCONNECTED, linkReason);
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				stopSingleplayerPending();
				showActionSigns();
				showGames(new LinkedList<GainGameInfoMessage>());
			}
		});
	}

	@Override
	public void onConnectionFailed(GainServerAddress server, Exception error) {
		// the popup is shown once per distinct error
		connectFailed = true;
		serverProtocol = null;
		String reason = GbdVersionSign.reason(error);
		setLink(GbdVersionSign.Link.DISCONNECTED, reason);
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				stopSingleplayerPending();
			}
		});
		String message = "Cannot reach server " + server.getHostName() + ":" + server.getPort() + "\n" + reason
				+ "\nRetrying...";
		if (message.equals(lastConnectionError))
			return;
		lastConnectionError = message;
		popup(message);
	}

	/** A REST failure uncovers a lost connection: mark the link as down. */
	private void reportFailure(Exception error) {
		operationFailed = true;
		setLink(GbdVersionSign.Link.DISCONNECTED, GbdVersionSign.reason(error));
	}

	/**
	 * Writes state and reason together, then redraws the version sign with the current server and
	 * known protocol.
	 */
	private void setLink(GbdVersionSign.Link newLink, String reason) {
		link = newLink;
		linkReason = reason;
		showVersions(getServer(), serverProtocol);
	}

	/**
	 * Checks that this app can play with the server it has just reached.
	 *
	 * @return null when compatible, otherwise a message explaining the mismatch
	 */
	private String checkServerProtocol(GainServerAddress server) throws IOException {
		// Needs a REST client; the versions are shown before the checks so the sign displays the
		// server's protocols even when they do not match. Compatible means gain protocol exactly 4
		// and game protocol exactly "gbd-wire-v14".
		GainRestClient rest = lobbyClient.getRestClient();
		if (rest == null)
			throw new IOException("not connected to " + server.getHostName());
		GainProtocolResponse protocol = rest.getProtocol();
		showVersions(server, protocol);
		if (protocol.getProtocol() != 4) {
			return "Server " + server.getHostName() + " speaks gain protocol " + protocol.getProtocol()
					+ ",\nthis app speaks 4"
					+ ".\nUpdate the app or the server.";
		}
		if (!"gbd-wire-v14".equals(protocol.getGameProtocol())) {
			return "Server " + server.getHostName() + " speaks " + protocol.getGameProtocol()
					+ ",\nthis app speaks gbd-wire-v14"
					+ ".\nUpdate the app or the server.";
		}
		return null;
	}

	/**
	 * Fills the version sign with the server address and its protocols as far as
	 * they are known. While the link is not up, its notice takes the place of the
	 * version verdict.
	 */
	private void showVersions(final GainServerAddress server, final GainProtocolResponse protocol) {
		// The link notice, when there is one, replaces the version verdict; the download url is
		// passed only when the link is fine and the verdict is UPDATE_APP, and may still be null
		// when the platform gives none.
		serverProtocol = protocol;
		GbdVersionSign.Verdict verdict = protocol == null ? null
				: GbdVersionSign.compare(protocol.getProtocol(), protocol.getGameProtocol());
		if (verdict == GbdVersionSign.Verdict.UNKNOWN)
			logger.error("cannot compare server protocol " + protocol.getGameProtocol() + " with gbd-wire-v14");
		String download = GbdVersionSign.downloadUrl(server.getHostName());
		if (verdict == GbdVersionSign.Verdict.UPDATE_APP && download == null)
			logger.warn("the app is old, but this platform sets no gbd.client.download");
		final String info = GbdVersionSign.info(server.getHostName(), server.getPort(),
				protocol == null ? 0 : protocol.getProtocol(),
				protocol == null ? null : protocol.getGameProtocol());
		// The link is copied before posting so the sign shows the state at call time, not whatever
		// it is when the runnable runs.
		final GbdVersionSign.Link shownLink = link;
		String linkNotice = GbdVersionSign.linkNotice(shownLink, linkReason);
		final String notice = linkNotice != null ? linkNotice
				: GbdVersionSign.notice(verdict, download != null);
		// a download link only when the link is fine and the app is behind
		final String url = linkNotice == null && verdict == GbdVersionSign.Verdict.UPDATE_APP ? download
				: null;
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				versionSign.showLink(shownLink);
				versionSign.show(info, notice, url);
			}
		});
	}

	@Override
	public void onConnected() {
		// A failure to read the protocol is handled as a connection failure, which keeps the retry
		// popup logic in one place.
		lastConnectionError = null;
		GainServerAddress server = getServer();
		String incompatibility;
		try {
			incompatibility = checkServerProtocol(server);
		} catch (IOException e) {
			logger.warn("cannot read the server protocol", e);
			onConnectionFailed(server, e);
			return;
		}
		// Flags are set before showActionSigns is posted because it reads actionSignsShown; an
		// incompatible server keeps the action signs hidden, stops polling through canPollGames
		// and shows a popup.
		connectFailed = false;
		setLink(GbdVersionSign.Link.CONNECTED, null);
		serverIncompatible = incompatibility != null;
		actionSignsShown = incompatibility == null;
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				showActionSigns();
			}
		});
		if (incompatibility != null) {
			logger.error("server incompatible: " + incompatibility);
			popup(incompatibility);
		}
	}

	@Override
	public boolean canPollGames() {
		return !serverIncompatible;
	}

	private void showActionSigns() {
		// friendsSign is null-checked; the other signs are created by addFixedSigns and
		// initScenarios before this is first called.
		boolean shown = actionSignsShown;
		setupButton.setVisible(shown);
		if (friendsSign != null)
			friendsSign.setVisible(shown);
		multiplayer.setVisible(shown);
		singleplayer.setVisible(shown);
		scenarioButton.setVisible(shown);
	}

	private List<String> getAIUserNames() {
		// A fresh list, so callers can change it without touching GbdAiDefs.AIUserNames.
		List<String> robots = new LinkedList<String>();
		robots.addAll(GbdAiDefs.AIUserNames);
		return robots;
	}

	private void setupSkin() {
		// A new Skin is built from the atlas and json on each stage rebuild.
		String atlasPath = GainSharedResources.getCoreUIeDir(false) + File.separator + skinName + ".atlas";
		String jsonPath = GainSharedResources.getCoreUIeDir(false) + File.separator + skinName + ".json";
		TextureAtlas atlas = GdxUtils.instance.getTextureAtlasByName(atlasPath);
		skin = new Skin(GdxUtils.instance.getHandleForName(jsonPath), atlas);
	}

	private void startSingleplayerPending() {
		// The singleplayer sign blinks between alpha 0.35 and 1, 0.45 s each way, until stopped;
		// an earlier timeout is cancelled and a new 8-second one shows a timeout popup if still
		// pending.
		singleplayerPending = true;
		if (singleplayer != null) {
			singleplayer.clearActions();
			singleplayer.addAction(Actions.forever(
					Actions.sequence(Actions.alpha(0.35f, 0.45f), Actions.alpha(1f, 0.45f))));
		}
		if (singleplayerTimeoutTask != null)
			singleplayerTimeoutTask.cancel();
		singleplayerTimeoutTask = Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				if (singleplayerPending) {
					logger.warn("single player setup timed out");
					stopSingleplayerPending();
					popup("Failed to start game: connection timed out");
				}
			}
		}, 8f);
	}

	private void stopSingleplayerPending() {
		// Undoes everything startSingleplayerPending and the singleplayer click set up; each step
		// checks for null, so repeated calls from deactivate, disconnect, failure, timeout or
		// subscriber completion do no harm.
		singleplayerPending = false;
		if (singleplayerTimeoutTask != null) {
			singleplayerTimeoutTask.cancel();
			singleplayerTimeoutTask = null;
		}
		if (singleplayerAutoJoin != null) {
			lobbyClient.removeListener(singleplayerAutoJoin);
			singleplayerAutoJoin = null;
		}
		if (singleplayer != null) {
			singleplayer.clearActions();
			singleplayer.getColor().a = 1f;
		}
	}

	private void addFixedSigns() {
		multiplayer = GdxUtils.instance.createImageByWidth(multiPlayerStr, geometry.signW);
		// The auto-join subscriber is registered before openGame so it hears the new game; the
		// call runs on the lobby executor, and on failure the subscriber is removed and a popup
		// shown on the render thread.
		multiplayer.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				logger.info("Multi Player clicked");
				final AutoSelfJoinSubscriber autoJoinAndFocus = new AutoSelfJoinSubscriber(GbdLobby.this, getUser(),
						buttonTable, buttonTablePane, lobbyClient);
				lobbyClient.addListener(autoJoinAndFocus);
				final GameConfiguration configuration = new GameConfiguration(getUser() + "'s Game", getScenario(),
						false);
				GainLobbyClient.lobbyExecutionService.execute(new Runnable() {
					@Override
					public void run() {
						try {
							lobbyClient.openGame(configuration);
						} catch (Exception e) {
							logger.warn("failed to openGame", e);
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									lobbyClient.removeListener(autoJoinAndFocus);
									popup("Failed to open game: " + e.getMessage());
								}
							});
						}
					}
				});
			}
		});
		singleplayer = GdxUtils.instance.createImageByWidth(singlePlayerStr, geometry.signW);
		singleplayer.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Clicks while a singleplayer attempt is pending are ignored.
				if (singleplayerPending)
					return;
				logger.info("Single Player clicked");
				startSingleplayerPending();
				List<String> botUsers = getAIUserNames();
				// The first AI name is invited, or "RobotGbd1" when none is defined; the
				// subscriber's completion runnable ends the pending state on the render thread.
				String bot = (botUsers != null && !botUsers.isEmpty()) ? botUsers.get(0) : "RobotGbd1";
				final AutoSelfJoinAndInviteSubscriber autoJoinAndInvite = new AutoSelfJoinAndInviteSubscriber(GbdLobby.this,
						getUser(), buttonTable, buttonTablePane, lobbyClient, (UUID) null, bot, new Runnable() {
							@Override
							public void run() {
								Gdx.app.postRunnable(new Runnable() {
									@Override
									public void run() {
										stopSingleplayerPending();
									}
								});
							}
						});
				singleplayerAutoJoin = autoJoinAndInvite;
				lobbyClient.addListener(autoJoinAndInvite);
				// Singleplayer games are opened with the configuration flag set to true and
				// "(private)" in the name.
				final GameConfiguration configuration = new GameConfiguration(getUser() + "'s Game (private)",
						getScenario(), true);
				GainLobbyClient.lobbyExecutionService.execute(new Runnable() {
					@Override
					public void run() {
						try {
							lobbyClient.openGame(configuration);
						} catch (Exception e) {
							logger.warn("failed to openGame", e);
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									stopSingleplayerPending();
									popup("Failed to open game: " + e.getMessage());
								}
							});
						}
					}
				});
			}
		});
		setupButton = GdxUtils.instance.createImageByWidth(setupStr, geometry.signW);
		setupButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				logger.info("setup clicked");
				// Setup takes over the screen and the lobby is hidden with no game, so
				// shouldSelfActivate waits until setup ends.
				setup.activate(lobbyClient, getUser());
				deactivate(null);
			}
		});
		// title strip
		buttonTable.padTop(geometry.titleH);
		// quit is always available, login state or not
		addQuitSign();
		// server and app versions
		versionSign = new GbdVersionSignActor(GdxUtils.instance.createTextureWithWidth(emptyStr, geometry.signW),
				gameButtonLabelStyle.font, GbdClientVisualDefs.SIGN_RED, skin);
		versionSign.setPicker(serverPicker);
		buttonTable.addTableEntry(versionSign);
		// The version sign shows the server address right away, before any connection exists.
		showVersions(getServer(), serverProtocol);
		userSign = new GbdUserSignActor(GdxUtils.instance.createTextureWithWidth(emptyStr, geometry.signW),
				gameButtonLabelStyle.font, GbdClientVisualDefs.SIGN_RED, skin);
		userSign.setListener(new GbdUserSignActor.Listener() {
			@Override
			public void onUserSignClicked(boolean loggedIn) {
				// The user sign toggles the session: logs off when active, otherwise starts a
				// login and redraws the status so a pending connection is shown.
				if (gsClient.isSessionActive()) {
					gsClient.logOff();
				} else {
					if (gsClient.logIn()) {
						// in progress...
					} else {
						Gdx.app.error("GS_ERROR", "Cannot sign in: No credentials or session id given.");
					}
					refreshGameClientStatus();
				}
			}
		});
		userSign.addListener(knockListener);
		buttonTable.addTableEntry(userSign);
		addFriendsSign();
		// Table order is quit, version, user, friends, setup, multiplayer, singleplayer;
		// initScenarios adds the scenario sign afterwards.
		buttonTable.addTableEntry(setupButton);
		setupButton.addListener(knockListener);
		buttonTable.addTableEntry(multiplayer);
		multiplayer.addListener(knockListener);
		buttonTable.addTableEntry(singleplayer);
		singleplayer.addListener(knockListener);
	}

	private void addFriendsSign() {
		// Text is fitted to the board, then enlarged by 20%; the underline is measured from the
		// enlarged label so it matches the drawn text.
		friendsSign = new ImageWithText(skin, "friends");
		Drawable board = GdxUtils.instance.createTextureWithWidth(emptyStr, geometry.signW);
		friendsSign.getBackground().setDrawable(board);
		friendsSign.getBackground().setSize(board.getMinWidth(), board.getMinHeight());
		friendsSign.setSize(board.getMinWidth(), board.getMinHeight());
		friendsSign.getLabel().setStyle(gameButtonLabelStyle);
		friendsSign.getLabel().setColor(GbdClientVisualDefs.SIGN_RED);
		SignTextFitter.fitPopup(friendsSign, "friends");
		friendsSign.getLabel().setFontScale(friendsSign.getLabel().getFontScaleX() * 1.2f);
		Image underline = new Image(skin.newDrawable("white", GbdClientVisualDefs.SIGN_RED));
		float textW = friendsSign.getLabel().getPrefWidth();
		float textH = friendsSign.getLabel().getPrefHeight();
		float thickness = Math.max(1.5f, textH * 0.07f);
		underline.setBounds((friendsSign.getWidth() - textW) / 2.0f,
				(friendsSign.getHeight() - textH) / 2.0f + textH * 0.12f, textW, thickness);
		underline.setTouchable(Touchable.disabled);
		friendsSign.addActor(underline);
		// Only the group takes touches, so its click listener receives every click on the sign.
		friendsSign.getBackground().setTouchable(Touchable.disabled);
		friendsSign.getLabel().setTouchable(Touchable.disabled);
		friendsSign.setTouchable(Touchable.enabled);
		friendsSign.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				logger.info("friends clicked");
				showFriendsDialog();
			}
		});
		friendsSign.addListener(knockListener);
		buttonTable.addTableEntry(friendsSign);
	}

	private void showFriendsDialog() {
		// Any previous dialog is removed before a new one is built for the current server; any
		// Throwable is logged so a failure stays inside this click.
		try {
			if (friendsDialog != null)
				friendsDialog.remove();
			GainServerAddress server = getServer();
			friendsDialog = new GbdFriendsDialog(server.getHostName(), geometry, skin, gameButtonLabelStyle.font,
					knockListener, emptyStr);
			lobbyContext.getStage().addActor(friendsDialog);
		} catch (Throwable t) {
			logger.error("Failed to show friends dialog", t);
		}
	}

	private void addQuitSign() {
		// Built like the friends sign, with text fitted, enlarged by 20% and underlined; clicking
		// it exits the application.
		ImageWithText quit = new ImageWithText(skin, "quit");
		Drawable board = GdxUtils.instance.createTextureWithWidth(emptyStr, geometry.signW);
		quit.getBackground().setDrawable(board);
		quit.getBackground().setSize(board.getMinWidth(), board.getMinHeight());
		quit.setSize(board.getMinWidth(), board.getMinHeight());
		quit.getLabel().setStyle(gameButtonLabelStyle);
		quit.getLabel().setColor(GbdClientVisualDefs.SIGN_RED);
		SignTextFitter.fitPopup(quit, QUIT_TEXT);
		quit.getLabel().setFontScale(quit.getLabel().getFontScaleX() * 1.2f);
		Image underline = new Image(skin.newDrawable("white", GbdClientVisualDefs.SIGN_RED));
		float textW = quit.getLabel().getPrefWidth();
		float textH = quit.getLabel().getPrefHeight();
		float thickness = Math.max(1.5f, textH * 0.07f);
		underline.setBounds((quit.getWidth() - textW) / 2.0f,
				(quit.getHeight() - textH) / 2.0f + textH * 0.12f, textW, thickness);
		underline.setTouchable(Touchable.disabled);
		quit.addActor(underline);
		quit.getBackground().setTouchable(Touchable.disabled);
		quit.getLabel().setTouchable(Touchable.disabled);
		quit.setTouchable(Touchable.enabled);
		quit.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				logger.info("quit clicked");
				Gdx.app.exit();
			}
		});
		quit.addListener(knockListener);
		buttonTable.addTableEntry(quit);
	}
}
