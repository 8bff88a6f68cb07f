/*
 * Runs a game server from static state. main parses the command-line flags, fills default system
 * properties, chooses in-memory or Redis-backed persistence, loads the configured game class and
 * wires its metagame and protocol. It can then register one user and run the REST service
 * alongside watchdog and mail-sender threads. Static fields hold a cache of loaded games, active
 * user sessions, the handler/metagame pair and a mail queue that createNewGame fills and the
 * sender thread drains. The remaining helpers build string keys for users, games, invites,
 * presence and chat and store JSON through the data manager held by GainPersistenceContext, so
 * setupPersistence must run before any of them.
 */
package com.elnezo.gain.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.elnezo.gain.infra.platform.comm.rest.server.GameTurnStatus;
import com.elnezo.gain.infra.platform.comm.rest.server.PlayerTurnStream;
import com.elnezo.gain.infra.platform.persistence.GainDataManager;
import com.elnezo.gain.infra.platform.persistence.GainDataManagerInMemory;
import com.elnezo.gain.infra.platform.persistence.GainNameNotBoundException;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.infra.platform.persistence.NamedLock;
import com.elnezo.gain.infra.platform.persistence.jedis.GainDataManagerJedis;
import com.elnezo.gain.server.assets.GainUserAssets;
import com.elnezo.gain.server.assets.GainUserRequestHandler;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.server.game.GainGameDefinition;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.server.mail.GainMail;
import com.elnezo.gain.server.mail.MailSender;
import com.elnezo.gain.server.metagame.GainMetagame;
import com.elnezo.gain.server.rest.GameService;
import com.elnezo.gain.server.rest.PlayerConnectionTracker;
import com.elnezo.gain.shared.commands.GainUserRequest;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.responses.GainServerControlResponse;
import com.elnezo.gain.shared.rest.GainChatMessage;
import com.elnezo.gain.shared.rest.GainInviteInfo;
import com.elnezo.gain.shared.rest.GainPresenceResponse;
import com.elnezo.gain.shared.wire.GainJsonMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GainServer {
	/**
	 * The two command-line flags: -r takes no value and runs the server, and -a takes the name of
	 * a user to register.
	 */
	public static final String OptRun = "r";
	public static final String OptRunDesc = "run";
	public static final String OptAddUser = "a";
	public static final String OptAddUserDesc = "adduser";

	private final static Logger logger = LoggerFactory.getLogger(GainServer.class.getSimpleName());
	/**
	 * Keys read through getProperty. setDefaultProperties fills in the persistence type, Redis
	 * host and port, pool size and REST port when they are unset, but the shared pool below is
	 * sized from DEFAULT_USERHANDLETHREADPOOL directly.
	 */
	public static final String SYSPROP_GAME_CLASSNAME = "server.gameclass";
	public static final String SYSPROP_GAME_CLASSDIR = "server.gameclassdir";
	public static final String SYSPROP_PERSISTENCE_TYPE = "server.persistence.type";
	public static final String SYSPROP_PERSISTENCE_TYPE_VALUE_REDIS = "redis";
	public static final String SYSPROP_PERSISTENCE_TYPE_VALUE_INMEM = "inmem";
	public static final String SYSPROP_REDIS_HOST = "server.redis.host";
	public static final String SYSPROP_REDIS_PORT = "server.redis.port";
	public static final String SYSPROP_SERVER_DATA = "server.files.data";
	public static final String SYSPROP_KEYSTORE_PATH = "server.keystore.path";
	public static final String SYSPROP_KEYSTORE_PASS = "server.keystore.pass";
	public static final String SYSPROP_KEYSTORE_KEYALIAS = "server.keystore.keyalias";
	public static final String SYSPROP_SERVER_USERHANDLETHREADPOOL = "server.threads.userhandlerthreadpool";
	public static final int DEFAULT_USERHANDLETHREADPOOL = 3;
	private static final String DEFAULT_DATA_DIR = "server_data";

	// queues
	private static final BlockingQueue<GainMail> mailQueue = new LinkedBlockingQueue<GainMail>();

	// active user sessions, keyed by "User:<name>"
	private static final Map<String, UserSessionHandler> activeUserSessions = new ConcurrentHashMap<String, UserSessionHandler>();
	/**
	 * One shared Jackson mapper serves the invite, presence and chat JSON, so each method that
	 * writes or reads those values uses the same configuration.
	 */
	private static final ObjectMapper jsonMapper = GainJsonMapper.create();

	/**
	 * Written only inside the synchronized startRestService and stopRestService; getGameService
	 * reads it without taking that lock.
	 */
	private static GameService gameService;
	/**
	 * userRequestHandler and metagame are kept as a pair by the setters: setMetagame points both
	 * at one object, and setUserRequestHandler derives metagame from the handler.
	 */
	private static volatile GainUserRequestHandler userRequestHandler;
	private static volatile GainMetagame metagame;
	private static volatile String gameProtocol;
	// execution service
	public static ExecutorService commonExecutionService;
	static {
		// Guava substitutes an incrementing counter for %d, so the fixed pool's three threads are
		// named gexec0, gexec1 and gexec2.
		ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
		tfb.setNameFormat("gexec%d");
		commonExecutionService = Executors.newFixedThreadPool(DEFAULT_USERHANDLETHREADPOOL, tfb.build());
	}

	// game cache
	private static final Map<String, GainGame> cacheGames = new ConcurrentHashMap<String, GainGame>();

	/**
	 * Sets the user request handler, normally the one declared by the game class's
	 * {@link GainGameDefinition} annotation. Optional.
	 */
	public static void setUserRequestHandler(GainUserRequestHandler handler) {
		// The handler is stored first, and metagame then follows one of three cases: the same
		// object, a forwarding wrapper, or null.
		userRequestHandler = handler;
		// expose the handler as a metagame too, wrapping it when it is not one
		if (handler instanceof GainMetagame) {
			metagame = (GainMetagame) handler;
		} else if (handler != null) {
			// The wrapper overrides only handle and passes each call to the handler with the same
			// user key, request and assets.
			metagame = new GainMetagame() {
				@Override
				public void handle(String userKey, GainUserRequest request, GainUserAssets assets) throws GainServerException {
					handler.handle(userKey, request, assets);
				}
			};
		} else {
			// A null handler also clears metagame, so the pair never points at a handler that has
			// been replaced.
			metagame = null;
		}
	}

	public static GainUserRequestHandler getUserRequestHandler() {
		return userRequestHandler;
	}

	/**
	 * Sets the metagame, which also serves as the user request handler. Optional.
	 */
	public static void setMetagame(GainMetagame mg) {
		// The same instance fills both roles, so getUserRequestHandler returns the metagame after
		// this call.
		metagame = mg;
		userRequestHandler = mg;
	}

	public static GainMetagame getMetagame() {
		return metagame;
	}

	/**
	 * Sets the game protocol declared by the game definition. Optional.
	 */
	public static void setGameProtocol(String protocol) {
		gameProtocol = protocol;
	}

	public static String getGameProtocol() {
		return gameProtocol;
	}

	/**
	 * Registers a game definition: initializes the game class through {@code Class.forName}
	 * and reads its {@link GainGameDefinition} annotation, which names its metagame (or user
	 * request handler) and its game protocol. The metagame is created through its public
	 * no-arg constructor.
	 *
	 * A game class without the annotation registers nothing.
	 *
	 * @param gameClass the class declared by {@code server.gameclass}
	 */
	public static void registerGameDefinition(Class<? extends GainGame> gameClass) {
		try {
			// Initializing with true runs the game class's static initializers before its
			// annotation is read, and the class's own loader is used so that a class loaded from
			// server.gameclassdir resolves.
			Class.forName(gameClass.getName(), true, gameClass.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("cannot initialize game class " + gameClass.getName(), e);
		}
		GainGameDefinition definition = gameClass.getAnnotation(GainGameDefinition.class);
		if (definition == null) {
			logger.info("game " + gameClass.getName()
					+ " has no GainGameDefinition: no metagame handler, no game protocol");
			return;
		}
		// the metagame, or else the declared user request handler
		Class<? extends GainMetagame> metagameClass = definition.metagame();
		// The bare interface type serves as the unset value. A declared metagame takes precedence,
		// because the user request handler attribute is read only in the else branch.
		if (metagameClass != GainMetagame.class) {
			try {
				setMetagame(metagameClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create metagame " + metagameClass.getName()
						+ " (it needs a public no-arg constructor)", e);
			}
		} else {
			Class<? extends GainUserRequestHandler> handlerClass = definition.userRequestHandler();
			if (handlerClass != GainUserRequestHandler.class) {
				try {
					// Going through setUserRequestHandler wraps a handler that is not itself a
					// metagame, so getMetagame returns non-null afterwards.
					setUserRequestHandler(handlerClass.getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("cannot create user request handler " + handlerClass.getName()
							+ " (it needs a public no-arg constructor)", e);
				}
			}
		}
		// An empty protocol leaves any protocol set earlier untouched rather than clearing it.
		if (!definition.gameProtocol().isEmpty()) {
			setGameProtocol(definition.gameProtocol());
		}
		logger.info("game " + gameClass.getName()
				+ ": metagame " + (metagame != null ? metagame.getClass().getSimpleName() : "none")
				+ ", game protocol " + getGameProtocol());
	}

	/**
	 * Returns the running REST service, or null when it is not yet up.
	 */
	public static GameService getGameService() {
		return gameService;
	}

	/**
	 * Starts the REST service on the given port, if not already running, and returns it.
	 */
	public static synchronized GameService startRestService(int port) {
		// Repeated calls return the same service. checkGameClass throws IllegalStateException
		// before the port is bound if the game class is unusable.
		if (gameService == null) {
			checkGameClass();
			gameService = GameService.start(port);
		}
		return gameService;
	}

	/**
	 * Makes sure the game class is configured, loadable and has a
	 * (String, GameConfiguration) constructor.
	 */
	public static void checkGameClass() {
		// The checks run in order: property present, class loadable, then constructor present, and
		// each failure throws with its own message.
		if (getProperty(SYSPROP_GAME_CLASSNAME) == null) {
			throw new IllegalStateException("no game class: set " + SYSPROP_GAME_CLASSNAME);
		}
		Class<? extends GainGame> gameClass = getGameClass();
		if (gameClass == null) {
			throw new IllegalStateException("game class not found: "
					+ SYSPROP_GAME_CLASSNAME + "=" + getProperty(SYSPROP_GAME_CLASSNAME));
		}
		try {
			// createNewGame calls this exact constructor reflectively, so a missing one fails here
			// at startup instead of at the first game creation.
			gameClass.getConstructor(String.class, GameConfiguration.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("game class " + gameClass.getName()
					+ " has no (String, GameConfiguration) constructor", e);
		}
		logger.info("game class: " + gameClass.getName()
				+ ", user request handler: " + (userRequestHandler == null
						? "none" : userRequestHandler.getClass().getName()));
	}

	public static synchronized void stopRestService() {
		// Clearing the field lets a later startRestService create and start a new service.
		if (gameService != null) {
			gameService.stop();
			gameService = null;
		}
	}

	/**
	 * The on-disk data directory this server instance runs against
	 * ({@code server.files.data}, default {@code server_data}).
	 */
	public static String getServerDataDir() {
		// The fallback is a relative path, so it resolves against the process working directory.
		String dataDir = (String) System.getProperties().get(SYSPROP_SERVER_DATA);
		if (null == dataDir) {
			dataDir = DEFAULT_DATA_DIR;
		}
		return dataDir;
	}

	// init
	@SuppressWarnings("deprecation")
	public static CommandLine parseCommandLine(String[] args) {
		// -r is declared with no argument and -a with a required argument, which getOptionValue
		// returns in main.
		Options options = new Options();
		options.addOption(OptRun, false, OptRunDesc);
		options.addOption(OptAddUser, true, OptAddUserDesc);

		// PosixParser is deprecated in commons-cli, which is why the method carries the
		// SuppressWarnings annotation.
		CommandLineParser parser = new PosixParser();

		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			// exit calls System.exit, so a parse failure ends the process instead of returning
			// null to main.
			exit("failed to parse:" + e.getMessage());
		}
		return cmd;
	}

	public static void main(String[] args) throws InterruptedException, IOException {
		CommandLine cmdLine = parseCommandLine(args);

		// Defaults are applied before persistence is set up. After this call the persistence type
		// is redis unless server.persistence.type was given, so the in-memory store needs that
		// property set to inmem.
		setDefaultProperties();
		setupPersistence(); 

		// wire the game definition (metagame, game protocol) before the REST service starts
		Class<? extends GainGame> gameClass = getGameClass();
		if (gameClass == null) {
			throw new IllegalStateException("cannot load the game class "
					+ getProperty(SYSPROP_GAME_CLASSNAME) + " (system property " + SYSPROP_GAME_CLASSNAME + ")");
		}
		registerGameDefinition(gameClass);

		if (cmdLine.hasOption(OptAddUser)) {
			String name = cmdLine.getOptionValue(OptAddUser);
			// registerUser trims the password and stores a hash only when it is not blank.
			String pass = System.getProperty("server.adduser.password", "xxx");
			if (null == registerUser(name, pass)) {
				System.out.println("failed to add user:" + name);
			} else {
				System.out.println("added user:" + name);
			}
		}
		if (cmdLine.hasOption(OptRun)) {
			// setDefaultProperties has already set server.rest.port, so the fallback here matches
			// that default.
			int restPort = Integer.parseInt(System.getProperty("server.rest.port", String.valueOf(8080)));
			startRestService(restPort);

			logger.info("server started");

			startWatchdog();
			startMailSender();

			// A thread joining itself waits for its own end and therefore blocks main
			// indefinitely, keeping the process serving; an interrupt surfaces as
			// InterruptedException thrown out of main.
			Thread.currentThread().join();

			stopRestService();
			logger.info("server exiting");
		}
	}

	private static void startWatchdog() {
		// Threads created from main are non-daemon, so both helper threads also keep the JVM
		// alive.
		Thread watchdog = new Thread(new ServerWatchdog());
		watchdog.setName("ServerWatchdog");
		watchdog.start();
	}

	private static void startMailSender() {
		// The sender consumes the same static queue that createNewGame puts mail into.
		Thread mailSender = new Thread(new MailSender(mailQueue));
		mailSender.setName("MailSender");
		mailSender.start();
	}

	public static void checkAllGames() {
		// Each persisted Game: key is loaded through the cache. Errors are caught per game, so one
		// unreadable game does not stop the sweep over the rest.
		for (String g : getAllGameNames()) {
			try {
				GainGame gg = getGame(g);
				gg.onPeriodicServerStatusCheck();
				logger.info(gg.shortStatus() + " " + PlayerConnectionTracker.getWatchdogSummary(g, gg.getPlayers()));
			} catch (GainNameNotBoundException | IOException e) {
				logger.error("failed to load game:" + g, e);
			} catch (Exception e1) {
				logger.error("failed to check game(unknown error):" + g, e1);
			}
		}
	}

	/**
	 * Connect to Redis (Jedis) here if configured, otherwise use in-memory persistence,
	 * and set the data manager accordingly.
	 */
	public static void setupPersistence() {
		// The value is null only if setDefaultProperties has not run first.
		String persistenceType = GainServer.getProperty(GainServer.SYSPROP_PERSISTENCE_TYPE);
		if(persistenceType==null)
			persistenceType = SYSPROP_PERSISTENCE_TYPE_VALUE_INMEM;

		logger.info("persistence:" + persistenceType);
		if (persistenceType.equals(SYSPROP_PERSISTENCE_TYPE_VALUE_REDIS)) {
			String redisHost = GainServer.getProperty(GainServer.SYSPROP_REDIS_HOST);
			// A missing or non-numeric port makes Integer.valueOf throw NumberFormatException
			// before any connection is attempted.
			int redisPort = Integer.valueOf(GainServer.getProperty(GainServer.SYSPROP_REDIS_PORT));

			logger.info("redis args " + redisHost + ":" + redisPort);
			setupRedis(redisHost, redisPort);
		}
		else if (persistenceType.equals(SYSPROP_PERSISTENCE_TYPE_VALUE_INMEM)) {
			setupInMem();
		}	
		else 
			throw new RuntimeException("illegal " +SYSPROP_PERSISTENCE_TYPE + ":" + persistenceType);
	}

	public static void setupInMem() {
		// This replaces the process-wide data manager, so every later persistence helper uses the
		// in-memory store.
		GainPersistenceContext.setDataManager(new GainDataManagerInMemory());
	}
	
	private static void setupRedis(String jedisHost, int jedisPort) {
		GainPersistenceContext.setDataManager(new GainDataManagerJedis(jedisHost, jedisPort));
	} 

	private static Class<? extends GainGame> getGameClass() {

		try { 
			ClassLoader loader = null;
			// With a class directory set, each call builds a new URLClassLoader over that
			// directory. Its parent is the system class loader, so classes on the classpath are
			// found first.
			if (System.getProperty(SYSPROP_GAME_CLASSDIR) != null) {
				File file = new File(System.getProperty(SYSPROP_GAME_CLASSDIR));
				try {
					// Convert File to a URL
					URL url = file.toURI().toURL();
					URL[] urls = new URL[] { url };
					loader = new URLClassLoader(urls);
				} catch (MalformedURLException e) {
				}
			} else
				loader = ClassLoader.getSystemClassLoader();

			String gameClassName = GainServer.getProperty(GainServer.SYSPROP_GAME_CLASSNAME);
			logger.trace("loading:" + gameClassName);

			// The cast is unchecked: loadClass does not confirm that the class extends GainGame.
			@SuppressWarnings("unchecked")
			Class<? extends GainGame> gameClass = (Class<? extends GainGame>) loader.loadClass(gameClassName);
			return gameClass;
		} catch (ClassNotFoundException  e1) {
			// The method then returns null, which main and checkGameClass turn into an
			// IllegalStateException.
			logger.error("failed to load game class . name:" + GainServer.getProperty(GainServer.SYSPROP_GAME_CLASSNAME));
		}
		return null;
	}
	
	/**
	 * gets a UserRecord record by name and returns it. throws if not found
	 * @return the UserRecord record matching the given user name
	 */
	public static UserRecord getUserRecord(String name) throws GainNameNotBoundException, IOException {
		// The name is passed through unchanged, unlike getUser, so the caller must supply the full
		// User: key.
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		return dataMgr.get(name, UserRecord.class);
	}

	/**
	 * gets a UserSessionHandler record by name and returns it. or null if not found
	 * @return the UserSessionHandler record matching the given user name or null if not found
	 */
	public static UserSessionHandler getUserSession(String name) {
		// Sessions are keyed by the prefixed form, so "foo" and "User:foo" both look up
		// "User:foo".
		String key = name.startsWith("User:") ? name : "User:" + name;
		return activeUserSessions.get(key);
	}

	public static void closeUserSession(String sessionName) { 
		// Removal uses the exact key given, with no prefix added, so callers must pass the User:
		// form.
		activeUserSessions.remove(sessionName);
	}

	/**
	 * evicts every cached game and server-side user session (cacheGames /
	 * activeUserSessions). The persisted data behind GainDataManager is untouched;
	 * games are reloaded on the next getGame.
	 */
	public static void resetRuntimeSessions() {
		// Only the in-memory maps are cleared; later getGame calls reload from the data manager.
		activeUserSessions.clear();
		cacheGames.clear();
	}

	/**
	 * evicts ONE game's cached instance so the next getGame(name) re-loads it from
	 * persistence (no-op when not cached or name is null).
	 */
	public static void evictGame(String name) {
		// ConcurrentHashMap rejects null keys, so the null check keeps this call from throwing.
		if (name != null) cacheGames.remove(name);
	}

	/**
	 * retrieves a game from cache, or from the store when not cached.
	 * Caution: may return an obsolete version of the GainGame instance if it was recently changed in DB and not refreshed.
	 * 
	 * @return the GainGame record matching the given name or null if not found
	 */
	public static GainGame getGame(String name) throws GainNameNotBoundException, IOException {
		// The cache is checked first, and a null name throws NullPointerException here because
		// ConcurrentHashMap rejects null keys.
		GainGame game = cacheGames.get(name);
		if (game != null)
			return game;// from cache
		GainDataManager dataMgr  = GainPersistenceContext.getDataManager();
		// The game is deserialized as the configured game class and cached only when the store
		// returned a non-null value.
		game = dataMgr.get(name, GainServer.getGameClass());
		if (game != null)
			cacheGames.put(name, game);
		return game; // from store
	}

	public static void close(String name, boolean archiveOnClose) {
		GainDataManager dataMgr  = GainPersistenceContext.getDataManager();
		try {
			// The game is loaded before any removal, since its player list is needed below. A name
			// that is not bound is logged and nothing is deleted.
			GainGame gg = getGame(name);
			if (!archiveOnClose) {
				dataMgr.remove(name);
			} else {
				// With archiving on, the game is handed to archive with the GameArchive: prefix
				// instead of being removed outright.
				dataMgr.archive(name, "GameArchive:");
			}
			// Each player name the game lists is removed as a key from the store, and its turn
			// stream is deleted.
			for (String pname : gg.getPlayers()) {
				dataMgr.remove(pname);
				PlayerTurnStream.deleteOfPlayer(pname);
			}
			// The closed status records the game's own finish reason when it has one, and a
			// generic closing text otherwise.
			GameTurnStatus.storeClosed(name, gg.getPlayers(),
					gg.getFinishReason() != null ? gg.getFinishReason() : "the game was closed");
			// The cache entry is evicted last, so the game stays readable through getGame while
			// the steps above run.
			if (cacheGames.remove(name) == null)
				logger.error("failed to remove game from cache:" + name);
		} catch (GainNameNotBoundException e) {
			logger.error("game to close not found:" + name);
		} catch (IOException e) {
			logger.error("failed to load game to close:" + name);
		}
	}

	public void trade(String item, String user1, String user2) {
	}

	public static GainGame createNewGame(UserSessionHandler creator, GameConfiguration config) {
		logger.info("creating game by " + creator);
		// The id is "Game:" plus the store's next id; for example, a next id of 42 gives
		// "Game:42", which getAllGameNames then lists.
		String gameId = "Game:" + GainPersistenceContext.getDataManager().nextId();
		GainGame newGame = null;
		try {
			// The creator is recorded in the configuration before the game constructor receives
			// it.
			config.setCreatedByUser(creator.getName());
			Class<?>[] argsClasses = { String.class, GameConfiguration.class };
			Object[] argsValues = { gameId, config };
			@SuppressWarnings("unchecked")
			Class<? extends GainGame> ggDef = (Class<? extends GainGame>) GainServer.getGameClass();
			// The constructor signature must match the one checkGameClass verifies at startup.
			Constructor<? extends GainGame> gameCtr = ggDef.getConstructor(argsClasses);
			newGame = gameCtr.newInstance(argsValues);
			// The game is persisted before it is cached and before its turn status is stored.
			GainPersistenceContext.getDataManager().set(gameId, newGame);
			cacheGames.put(gameId, newGame);
			// persist the new game's turn status
			newGame.storeTurnStatus();
			// New-game mail is queued for every creator except one fixed sample account. The queue
			// was created without a capacity, so put does not block in practice.
			if (!creator.getName().equals("User:sampleuser")) {
				GainMail newGameMail = new GainMail("games-admin@mail.example", "https://games.example/games/" + gameId, "new game");
				mailQueue.put(newGameMail);
			}

		} catch (Exception e) {
			// Any failure is logged with the classpath for diagnosis. newGame stays null if
			// construction failed, but a game that was constructed is still returned if a later
			// step threw.
			StringBuilder cpEntries = new StringBuilder();
			ClassLoader cl = ClassLoader.getSystemClassLoader();

			// On Java 9 and later the system loader is not a URLClassLoader, so the
			// java.class.path property is used instead.
			if (cl instanceof URLClassLoader) {
				URLClassLoader ucl = (URLClassLoader) cl;
				URL[] urls = ucl.getURLs();
				for (URL url : urls) {
					cpEntries.append(url.getFile()).append("\n");
				}
			} else {
				// fallback to system property
				cpEntries.append(System.getProperty("java.class.path"));
			}
			logger.error("failed to instantiate game class:" + GainServer.getProperty(GainServer.SYSPROP_GAME_CLASSNAME)
					+ " cp:" + cpEntries.toString(), e);
		}
		return newGame;
	}
 
	public static List<String> getAllUserNames() {
		// Users and games share one keyspace and are told apart only by the User: and Game:
		// prefixes.
		return GainPersistenceContext.getDataManager().getKeysByPrefix("User:");
	}

	public static List<String> getAllGameNames() {
		return GainPersistenceContext.getDataManager().getKeysByPrefix("Game:");
	}

	private static void setDefault(String key, String value) {
		// Only absent properties are filled, so values passed with -D on the command line take
		// precedence.
		if (getProperty(key) == null)
			System.setProperty(key, value);
	}
	
	public static void setDefaultProperties() {
		setDefault(SYSPROP_PERSISTENCE_TYPE, SYSPROP_PERSISTENCE_TYPE_VALUE_REDIS);
		setDefault(SYSPROP_REDIS_HOST, "localhost");
		setDefault(SYSPROP_REDIS_PORT, String.valueOf(32768));
		setDefault(SYSPROP_SERVER_USERHANDLETHREADPOOL, String.valueOf(DEFAULT_USERHANDLETHREADPOOL));
		setDefault("server.rest.port", String.valueOf(8080));
	}

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static UserRecord registerUser(String rawName, String pass) { 
		// Keys are built from colon-separated prefixes, so a raw name such as "a:b" is rejected
		// with null before anything is stored.
		if(rawName.contains(":")) {
			logger.warn("illegal name, failed to register");
			return null;
		}
		String name = "User:" + rawName;

		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		// The "users" lock surrounds the existence check and the write, and the finally block
		// releases it on every path, including the early return.
		NamedLock usersLock = dataMgr.lock("users");
		try {
			// A user counts as existing if either exists reports it or a prefix listing contains
			// the exact key.
			if (dataMgr.exists(name) || dataMgr.getKeysByPrefix(name).contains(name)) {
				logger.info("user:" + name + " exists, failed to register");
				return null;
			}
			UserRecord user = new UserRecord(name);
			// A null, empty or whitespace-only password leaves the record without a password hash.
			if(pass != null && !pass.trim().isEmpty())
				user.setPasswordHash(UserRecord.hashPassword(pass.trim()));
			dataMgr.set(name, user);
			logger.info("registered new user:" + name);
			return user;
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("failed to register new user:" + name, e);
		} finally {
			dataMgr.release(usersLock);
		}
		return null;
	}

	/**
	 * gets a user record by name (logical name e.g. "foo" or canonical "User:foo").
	 * returns null if not found (or on error)
	 */
	public static UserRecord getUser(String rawNameOrKey) {
		if (rawNameOrKey == null) return null;
		// For example, "foo" becomes "User:foo", while "User:foo" is used unchanged.
		String name = rawNameOrKey.startsWith("User:") ? rawNameOrKey : "User:" + rawNameOrKey;
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		try {
			// Every failure, including a key that is not bound or an I/O error, becomes null.
			return dataMgr.get(name, UserRecord.class);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lazy-init: looks up a user record by user string (either raw name or "User:..." key).
	 * If not found, creates & persists a minimal record and returns it. Returns null on error.
	 */
	public static UserRecord ensureUserRecord(String userKeyOrRawName) {
		// Unlike registerUser, there is no colon check here and the record is created with no
		// password.
		String name = userKeyOrRawName.startsWith("User:") ? userKeyOrRawName : "User:" + userKeyOrRawName;
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		try {
			return dataMgr.get(name, UserRecord.class);
		} catch (GainNameNotBoundException e) {
			// On a miss the lock is taken and the record read again, so if two callers race, the
			// second finds the record the first stored instead of overwriting it.
			NamedLock usersLock = dataMgr.lock("users");
			try {
				try {
					return dataMgr.get(name, UserRecord.class);
				} catch (GainNameNotBoundException ex) {
					UserRecord user = new UserRecord(name);
					dataMgr.set(name, user);
					logger.info("ensured new user record: " + name);
					return user;
				}
			} catch (IOException io) {
				// An I/O error during the locked re-read or write returns null, and the finally
				// block still releases the lock.
				logger.error("failed to ensure user record: " + name, io);
				return null;
			} finally {
				dataMgr.release(usersLock);
			}
		} catch (IOException e) {
			logger.error("failed to get user record: " + name, e);
			return null;
		}
	}

	/**
	 * gets user game status and returns a server response with the games this user if playing in
	 */
	public static GainServerControlResponse listGamesForUser(String userKey) {
		// A fresh UserSessionHandler is built for each call rather than taken from
		// activeUserSessions.
		return new UserSessionHandler(userKey).handleListSignal();
	}

	public static boolean isAdmin(String userName) {
		// This is a case-sensitive substring test: any name containing "Robot" returns true.
		return userName.contains("Robot");
	}

    /**
     * Utility: normalize users vs. games
     * - cleanUserId strips any "User:" prefix(es) and trims whitespace.
     */
    public static String cleanUserId(String userId) {
        // Null maps to the empty string. The string is trimmed once, and up to two leading User:
        // prefixes are stripped, so " User:User:foo " gives "foo" and "User:User:User:x" gives
        // "User:x".
        if (userId == null) return "";
        String clean = userId.trim();
        if (clean.startsWith("User:")) {
            clean = clean.substring("User:".length());
        }
        if(clean.startsWith("User:"))
            clean = clean.substring("User:".length());
        return clean;
    }

    /**
     * Key builders
     */
    public static String inviteInboxKey(String userId) {
        // These keys use a lowercase prefix and the cleaned id; for example,
        // inviteInboxKey("User:foo") gives "user:foo:invites".
        return "user:" + cleanUserId(userId) + ":invites";
    }
    public static String presenceKey(String userId) {
        return "user:" + cleanUserId(userId) + ":presence";
    }
    public static String chatKey(String gameId) {
        // A null game id gives "game::chat"; otherwise the id is only trimmed, keeping any Game:
        // prefix it carries.
        return "game:" + (gameId != null ? gameId.trim() : "") + ":chat";
    }

    // ==========================================
    // Notifications and Invitations Persistence
    // ==========================================

    public static void saveInvite(GainInviteInfo invite) {
        // Invites missing an invitee or a game id are dropped without logging.
        if (invite == null || invite.getInvitee() == null || invite.getGameId() == null) {
            return;
        }
        try {
            String json = jsonMapper.writeValueAsString(invite);
            // The hash field is the game id, so a second invite for the same user and game
            // replaces the first.
            GainPersistenceContext.getDataManager().hset(inviteInboxKey(invite.getInvitee()), invite.getGameId(), json);
            logger.info("Saved invite for user {} to game {}", invite.getInvitee(), invite.getGameId());
        } catch (Exception e) {
            logger.error("Failed to persist invite", e);
        }
    }

    public static List<GainInviteInfo> getInvitesForUser(String userId) {
        List<GainInviteInfo> invites = new ArrayList<>();
        if (userId == null) return invites;
        try {
            // Entries that fail to parse are skipped with a warning, and a query failure yields
            // the invites parsed so far.
            Map<String, String> map = GainPersistenceContext.getDataManager().hgetAll(inviteInboxKey(userId));
            if (map != null) {
                for (String json : map.values()) {
                    try {
                        invites.add(jsonMapper.readValue(json, GainInviteInfo.class));
                    } catch (Exception ex) {
                        logger.warn("Failed to parse invite json: {}", json, ex);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to query invites for user {}", userId, e);
        }
        return invites;
    }

    public static boolean deleteInvite(String userId, String gameId) {
        if (userId == null || gameId == null) return false;
        try {
            // The result is true only when hdel reports at least one field removed; null or zero
            // gives false.
            Long count = GainPersistenceContext.getDataManager().hdel(inviteInboxKey(userId), gameId);
            return count != null && count > 0L;
        } catch (Exception e) {
            logger.error("Failed to delete invite for user {} game {}", userId, gameId, e);
            return false;
        }
    }

    // ==========================================
    // Heartbeat and Presence Persistence
    // ==========================================

    public static void recordHeartbeat(String userId) {
        if (userId == null) return;
        try {
            long now = System.currentTimeMillis();
            // Presence is stored under the cleaned id, marked online, with the current time in
            // milliseconds.
            GainPresenceResponse presence = new GainPresenceResponse("OK", cleanUserId(userId), true, now);
            String json = jsonMapper.writeValueAsString(presence);
            // The third argument, 30, is the expiry passed to setString; once the entry is gone,
            // getUserPresence reports the user as offline.
            GainPersistenceContext.getDataManager().setString(presenceKey(userId), json, 30);
        } catch (Exception e) {
            logger.error("Failed to update heartbeat for user {}", userId, e);
        }
    }

    public static GainPresenceResponse getUserPresence(String userId) {
        String clean = cleanUserId(userId);
        try {
            // A missing, blank or unreadable entry falls through to an offline response with
            // timestamp 0.
            String json = GainPersistenceContext.getDataManager().getString(presenceKey(userId));
            if (json != null && !json.trim().isEmpty()) {
                return jsonMapper.readValue(json, GainPresenceResponse.class);
            }
        } catch (Exception e) {
            logger.error("Failed to query presence for user {}", userId, e);
        }
        return new GainPresenceResponse("OK", clean, false, 0L);
    }

    // ==========================================
    // In-Game Chat Persistence
    // ==========================================

    public static GainChatMessage saveChatMessage(String gameId, String sender, String text) {
        try {
            // The id is the current milliseconds, a dash, then the first 8 characters of a random
            // UUID. The clock is read again for the message time, so the two values may differ
            // slightly.
            String id = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
            GainChatMessage msg = new GainChatMessage(id, gameId, sender, text, System.currentTimeMillis());
            String json = jsonMapper.writeValueAsString(msg);
            // The message is pushed as JSON under the game's chat key, with 500 passed as the
            // limit argument.
            GainPersistenceContext.getDataManager().listPush(chatKey(gameId), json, 500);
            return msg;
        } catch (Exception e) {
            logger.error("Failed to save chat message", e);
            return null;
        }
    }

    public static List<GainChatMessage> getChatMessages(String gameId, String sinceId) {
        List<GainChatMessage> results = new ArrayList<>();
        try {
            // The range 0 to -1 asks for the whole stored list.
            List<String> raw = GainPersistenceContext.getDataManager().listRange(chatKey(gameId), 0, -1);
            if (raw != null) {
                // Messages strictly after the sinceId match are returned. For example, with stored
                // ids A, B, C, sinceId B gives [C], and sinceId C gives an empty list.
                boolean foundSince = (sinceId == null || sinceId.trim().isEmpty());
                for (String json : raw) {
                    try {
                        GainChatMessage msg = jsonMapper.readValue(json, GainChatMessage.class);
                        if (foundSince) {
                            results.add(msg);
                        } else if (msg.getId().equals(sinceId.trim())) {
                            foundSince = true;
                        }
                    } catch (Exception ex) {
                        logger.warn("Failed to parse chat message: {}", json, ex);
                    }
                }
                // sinceId not found: return the whole history
                if (!foundSince) {
                    for (String json : raw) {
                        try {
                            results.add(jsonMapper.readValue(json, GainChatMessage.class));
                        } catch (Exception e) {}
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to query chat for game {}", gameId, e);
        }
        return results;
    }

	public static void exit(String string) {
		// Logs the message, then exits the JVM with status 1.
		logger.error("!!!! fatal !!!! " + string);
		System.exit(1);
	}
}
