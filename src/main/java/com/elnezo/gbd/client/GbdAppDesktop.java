/*
 * Desktop entry point for the game client. main sets process-wide system properties, makes sure a
 * per-user settings directory exists and starts a file watcher on it with a tweaks handler, then
 * run picks the player handle and launches the client. The overridden factory methods build the
 * lobby, controller, viewer, local-server definitions and game-service client. The lobby factory
 * registers a links.txt handler on the static watcher that main creates.
 */
package com.elnezo.gbd.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.elnezo.gain.client.GameClientArgs;
import com.elnezo.gain.client.lobby.GuiLobby;
import com.elnezo.gain.infra.GainTweaks;
import com.elnezo.gain.infra.platform.comm.rest.client.RestClientSession;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gbd.client.lobby.GbdLobby;
import com.elnezo.gbd.client.lobby.GbdSquadCommitter;
import com.elnezo.gbd.client.viewer.GbdViewer;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.shared.GbdAiDefs;
import com.elnezo.gbd.shared.wire.GbdSharedWireModule;
import com.elnezo.hexgain.client.AppTemplate;
import com.elnezo.hexgain.client.AppTemplateDesktop;
import com.elnezo.hexgain.client.CmdLineArgs;
import com.elnezo.hexgain.client.DesktopFilesWatcher;
import com.elnezo.hexgain.client.LinksHandler;
import com.elnezo.hexgain.client.TweaksHandler;
import com.elnezo.hexgain.client.ai.LocalServerDefs;
import com.elnezo.hexgain.client.controller.Controller;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.client.viewer.ViewerConfig;

import de.golfgl.gdxgamesvcs.GpgsClient;
import de.golfgl.gdxgamesvcs.IGameServiceClient;
import de.golfgl.gdxgamesvcs.NoGameServiceClient;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GbdAppDesktop extends AppTemplateDesktop {

	private static final Logger logger = LoggerFactory.getLogger(GbdAppDesktop.class.getSimpleName());
	/**
	 * Static so that the instance method createLobbyGui can register handlers on the watcher built
	 * in main.
	 */
	private static DesktopFilesWatcher filesWatcher;

	private Path dir;

	public GbdAppDesktop(String appID, ViewerConfig viewerConfig) {
		super(appID, viewerConfig);
	}

	public static void main(String[] _args) {
		GbdSharedWireModule.verifyLoaded(false);
		RestClientSession.setExpectedGameProtocol("gbd-wire-v14");

		// Default download file name based on OS
		String os = System.getProperty("os.name").toLowerCase();
		String download = "";
		// Compares prefixes of the lower-cased os.name, so any system not starting with "mac" or
		// "windows", for example "linux", gets the jar.
		if (os.startsWith("mac")) download = "shmadzk-macos.zip";
		else if (os.startsWith("windows")) download = "shmadzk-windows.zip";
		else download = "shmadzk.jar";
		System.setProperty("gbd.client.download", download);
		
		// Check for default client host in sysprop
		String host = System.getProperty("client.host");
		// A default is set only when the property is absent, so a value given with -D on the
		// command line wins.
		if (host == null) {
			logger.warn("SYSPROP_DEFAULT_CLIENT_HOST not set, setting default");
			System.setProperty("client.host", "game-server1.example");
		}
			
		// watch the settings directory for files
		filesWatcher = new DesktopFilesWatcher();
		// Prefer APPDATA when set, otherwise use user.home
		String appData = System.getenv("APPDATA");
		String dirName;
		// With APPDATA set, the folder is shmadzk under it; otherwise it is the hidden .shmadzk in
		// the home directory, for example /home/u/.shmadzk.
		if (appData != null) {
			dirName = appData + File.separator + "shmadzk";
		} else {
			dirName = System.getProperty("user.home") + File.separator + ".shmadzk";
		}

		Path dir = Paths.get(dirName);
		// A failure to create the directory is only printed, and the watcher is still started on
		// that path.
		if (!Files.exists(dir)) {
			try {
				Files.createDirectories(dir);
				logger.info("created:" + dir);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		filesWatcher.startWatcher(dir);
		// put test values
		String scope = "common";
		// Seeds a value in the common scope before the tweaks file handler is registered.
		GainTweaks.getSafe(scope).put("testKey", "testVal");

		String tweaksFileName = scope + ".tweaks.xml";
		logger.info("tweak file at:" + tweaksFileName);
		// The handler is registered under the bare file name relative to the watched directory,
		// while the handler itself is given the full path.
		filesWatcher.registerHandler(tweaksFileName, new TweaksHandler(dir + File.separator + tweaksFileName, scope));

		run(_args);
	}

	private static void run(String[] _args) {
		// set assets path
		String assetRoot = System.getProperty(GainSharedResources.SYSPROP_ASSETSROOT);
		// The default is relative to the working directory and ends with a separator, so later
		// paths can be appended to it directly.
		if (assetRoot == null) {
			assetRoot = ".." + File.separator + "android" + File.separator + "assets" + File.separator;
		}
		logger.info("setting asset root : " + assetRoot);
		GainSharedResources.AssetsRoot = assetRoot;
		
		// parse arguments
		CommandLine cmd = CmdLineArgs.parseCommandLine(_args);

		// create viewer config
		ViewerConfig config = AppTemplateDesktop.createConfig(cmd);
		config.setIcon(GainSharedResources.getCoreUIeDir(false) + File.separator + "icon.png");

		String appID = "";
		// Check command line first
		if (cmd.hasOption("i")) {
			appID = cmd.getOptionValue("i");
		}

		// Check local config file
		String appData = System.getenv("APPDATA");
		// Must resolve to the same directory as main, since player_handle.txt and the looks folder
		// live there.
		String dirName = (appData != null) ? (appData + File.separator + "shmadzk") : (System.getProperty("user.home") + File.separator + ".shmadzk");
		Path profilePath = Paths.get(dirName, "player_handle.txt");

		System.setProperty("gbd.looks.dir", dirName + File.separator + "looks");

		// Order of precedence: the -i option, then the saved file, then the dialog, and finally
		// "player1".
		if (appID != null && !appID.trim().isEmpty()) {
			// Save the command line ID for the future (not a robot's: it is the human's handle)
			if (!cmd.hasOption(CmdLineArgs.OptAI)) try {
				Files.write(profilePath, appID.trim().getBytes());
			} catch (Exception e) {}
		} else {
			// Try to load from file
			if (Files.exists(profilePath)) {
				try {
					appID = new String(Files.readAllBytes(profilePath)).trim();
				} catch (Exception e) {}
			}
			
			// Ask for ID only if still null/empty and not headless
			if ((appID == null || appID.trim().isEmpty()) && !GraphicsEnvironment.isHeadless()) {
				try {
					String entered = JOptionPane.showInputDialog(null, 
						"Enter your Playtester Name:\n(Letters, numbers, and underscores only)", 
						"Shmadz'k Alpha Registration", 
						JOptionPane.QUESTION_MESSAGE);
					
					if (entered != null && !entered.trim().isEmpty()) {
						// Sanitize input
						appID = entered.replaceAll("[^a-zA-Z0-9_]", "").trim();
						if (!appID.isEmpty()) {
							try {
								Files.write(profilePath, appID.getBytes());
							} catch (Exception e) {}
						}
					}
				} catch (Exception e) {
					logger.warn("Could not display registration dialog", e);
				}
			}
		}
		
		if (appID == null || appID.trim().isEmpty()) {
			appID = "player1";
		}

		// Update window title
		config.setTitle("Shmadz'k " + appID);

		AppTemplateDesktop client = new GbdAppDesktop(appID, config);

		// launch client
		logger.info("launching desktop application:" + cmd.toString());
		client.launch(cmd);
	}

	@Override
	protected GuiLobby createLobbyGui() {
		// Each lobby built registers links.txt on the shared watcher, so incoming links are passed
		// to this lobby.
		GuiLobby lobbyClient = new GbdLobby(appID);
		// add incoming links callback
		filesWatcher.registerHandler("links.txt", new LinksHandler(lobbyClient));
		logger.info("lobby listening to incoming links at links.txt");
		return lobbyClient;
	}

	@Override
	protected Controller createController(GameClientArgs clientArgs, Model model) {
		GbdSquadCommitter.attach(lobbyClient, null);
		return new GbdController(clientArgs, model);
	}

	@Override
	protected Viewer createViewer(Controller controller, Model model, AppTemplate.GUI gui) {
		// The cast requires that the controller came from createController.
		return new GbdViewer((GbdController) controller, model, viewerConfig, gui);
	}

	@Override
	public LocalServerDefs getLocalServerDefs() {
		return new LocalServerDefs() {

			@Override
			public String getAiClassName() {
				return "com.elnezo.gbd.client.ai.GbdSimpleAIPlayer";
			}

			@Override
			public List<String> getRobotNames() {
				return GbdAiDefs.AIUserNames;
			}

		};
	}

	@Override
	protected void launchLocalServer() {
		logger.info("starting local server");
		// Set before the server thread starts, so the property is in place when GainServer.main
		// runs.
		System.setProperty("server.gameclass", GbdGame.class.getName());
		// The server runs in the same JVM on its own named thread, so startup does not block the
		// client.
		Thread serverThread = new Thread() {

			@Override
			public void run() {
				try {
					// Splitting "-r" on a space gives the one-element argument array {"-r"}.
					GainServer.main("-r".split(" "));
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		serverThread.setName("local server");
		serverThread.start();
	}

	@Override
	protected void fork(String[] args) {
		// Re-enters the same setup as main's run, without recreating the watcher or the settings
		// directory.
		run(args);
	}

	// Minimal desktop implementation of a Game Services client that keeps identity local.
	public static class GbdDesktopGameServiceClient extends NoGameServiceClient {
		private final String appId;
		public GbdDesktopGameServiceClient(String appId) {
			// A null or blank id falls back to "player1", the same default run uses.
			this.appId = (appId == null || appId.trim().isEmpty()) ? "player1" : appId;
		}

		@Override
		public String getPlayerDisplayName() {
			return appId;
		}

		@Override
		public boolean resumeSession() {
			// Both session methods go through connect: resumeSession passes true and logIn passes
			// false.
			return connect(true);
		}

		@Override
		public boolean logIn() {
			return connect(false);
		}
	}

	// --- Desktop GPGS client ---
	public class GbdGpgsDesktopClient extends GpgsClient {
		private final String appId;
		GbdGpgsDesktopClient(String appId) { this.appId = appId; }
		@Override protected String getUserId() { return appId; }
	}

	@Override
	public IGameServiceClient createGameServiceClient() {
		// Boolean.getBoolean is true only when the property gbd.auth.gpgs equals "true", ignoring
		// case; any exception during setup falls back to the local client below.
		if (Boolean.getBoolean("gbd.auth.gpgs")) { // opt-in via system property
			try {
				GpgsClient desktopClient = new GbdGpgsDesktopClient(appID);
				FileHandle secretFile = Gdx.files.internal(
					GainSharedResources.getSecretsDir() + File.separator +
					"client_secret_YOUR_CLIENT_ID.apps.googleusercontent.com.json");
				desktopClient.initialize("Shmadz'k_" + appID, secretFile, false);
				return desktopClient;
			} catch (Exception e) {
				logger.warn("Failed to initialize GPGS client, falling back to desktop client", e);
			}
		}
		logger.info("Using local desktop game service client for appId: " + appID);
		return new GbdDesktopGameServiceClient(appID);
	}
}
