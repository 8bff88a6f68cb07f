/*
 * Sets up a game client from parsed command-line options and builds game clients on demand. launch
 * must run first: it builds a lobby (a lobby GUI or a SimpleLobby, filled from the options), wraps
 * it in a GainLobbyClient with this object as the client factory, and may create the libGDX GUI
 * listener, start a local server with robot threads, or prepare an AiLauncher. When the lobby
 * client later calls createGameClient, a Model and Controller are built, a viewer is posted to the
 * GDX thread if a GUI exists, and AI is attached if prepared. Subclasses supply the platform parts
 * through the abstract methods, and exit wakes a thread waiting on this object's monitor.
 */
package com.elnezo.hexgain.client;

import com.badlogic.gdx.Gdx;
import com.elnezo.gain.client.GameClient;
import com.elnezo.gain.client.GameClientArgs;
import com.elnezo.gain.client.GameClientFactory;
import com.elnezo.gain.client.gdx.GainGdxGuiListener;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.GuiLobby;
import com.elnezo.gain.client.lobby.ILobby;
import com.elnezo.gain.client.lobby.SimpleLobby;
import com.elnezo.hexgain.client.ai.AiLauncher;
import com.elnezo.hexgain.client.ai.LocalServerDefs;
import com.elnezo.hexgain.client.controller.Controller;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.client.viewer.ViewerConfig;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppTemplate implements GameClientFactory {
	private static final Logger logger = LoggerFactory.getLogger(AppTemplate.class.getSimpleName());
	protected final String appID;
	/**
	 * Assigned in launch; createGameClient relies on launch having run first.
	 */
	protected GainLobbyClient lobbyClient; 
	/**
	 * Stays null unless the -g option was given; hasGui tests exactly this.
	 */
	protected GUI gui = null;
	/**
	 * Set only when -a is given without -l, so createGameClient attaches AI only in that case.
	 */
	private AiLauncher aiLauncher;
	protected final ViewerConfig viewerConfig;

	public GainGdxGuiListener getGuiApp(){
		return gui;
	}

	public GuiLobby getGuiLobby() {
		// Needs a GUI: with gui null this throws NullPointerException, and lobbyPane itself is
		// null when the lobby was a SimpleLobby.
		return gui.lobbyPane;
	}

	/**
	 * libGDX listener whose create first runs the base setup, then the subclass platformCreate
	 * hook, then binds the lobby pane to the lobby client.
	 */
	public class GUI extends GainGdxGuiListener{
		private final GuiLobby lobbyPane;
		private final GainLobbyClient lobbyClient;
		private final CommandLine cmd;
		public GUI(CommandLine cmd, GuiLobby lobbyPane, GainLobbyClient lobby){
			this.lobbyPane = lobbyPane;
			this.cmd = cmd;
			this.lobbyClient = lobby;
		}
		@Override
		public void create() {
			super.create();
			platformCreate();
			// lobbyPane is null when -a was given alongside -g, because createLobby then builds a
			// SimpleLobby, so no lobby screen is initialised.
			if (lobbyPane != null)
				lobbyPane.initLobby(this, lobbyClient);
		}
	}

	public void launchLocalRobots(List<String> robotsUserNames, String robotsAiClassName, String password){
		for (String aiUser: robotsUserNames){
			// For user "bob", class "Bot" and password "pw" this yields "-i appId_for_bob -a Bot
			// -u bob -p pw"; since it is later split on single spaces, a value containing a space
			// would become extra tokens.
			final String aiArgs = String.format("-%s %s%s -%s %s -%s %s -%s %s", 
					CmdLineArgs.OptAppID, "appId_for_", aiUser, CmdLineArgs.OptAI, 
					robotsAiClassName, CmdLineArgs.OptUser, aiUser, CmdLineArgs.OptPass, password);
			logger.info("starting local ai thread : " + aiArgs);
			// One thread per robot, so every fork call runs concurrently and the caller returns
			// without waiting for any robot.
			Thread aiThread = new Thread(){
				public void run() {
					logger.info("launching robot application:" + aiArgs);
					fork(aiArgs.split(" "));
				};
			};
			aiThread.setName("ai " + aiUser);
			aiThread.start();
		}
	}	

	public void launch(CommandLine cmd){
		// Builds a single log line of every option with its value, followed by the positional
		// args.
		StringBuffer cmdDesc = new StringBuffer();

		cmdDesc.append("[ CommandLine: [ options: ");
		for(Option opt : cmd.getOptions()){
			cmdDesc.append(opt.getOpt() + "=" + opt.getValue()+" ");
		}
		cmdDesc.append("] Args:");
		for(String arg : cmd.getArgs()){
			cmdDesc.append(arg+" ");
		}
		cmdDesc.append("]");

		logger.info("launching:" + cmdDesc.toString());

		// The GUI receives the lobby only when it is a GuiLobby, which createLobby returns just
		// for -g without -a.
		ILobby lobby = createLobby(cmd);
		lobbyClient = new GainLobbyClient(this, lobby);
		if (cmd.hasOption(CmdLineArgs.OptGUI))
			gui = new GUI(cmd, lobby instanceof GuiLobby ? (GuiLobby)lobby : null, lobbyClient);


		// -l takes precedence: with both -l and -a, the AiLauncher is never created.
		if (cmd.hasOption(CmdLineArgs.OptLocalServer)) {
			launchLocalServer();
			LocalServerDefs lsd = getLocalServerDefs(); 
			// Robots reuse the lobby password, taken from -p or the client.password system
			// property.
			launchLocalRobots(lsd.getRobotNames(), lsd.getAiClassName(), lobby.getPassword());
		} else if (cmd.hasOption(CmdLineArgs.OptAI)) {
			aiLauncher = new AiLauncher(cmd, lobby, lobbyClient);
		}
	}

	protected boolean hasGui() {
		return gui != null;
	}

	@Override
	public GameClient createGameClient(GameClientArgs args) {
		Model model = new Model(args.getPlayerID());
		final Controller controller = createController(args, model);
		if (hasGui()){
			logger.info("creating GUI for game client");
			// The viewer is built later on the GDX render thread, so it may not exist yet when
			// this method returns; the model gains it as a listener only then.
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Viewer v = createViewer(controller, model, gui); 
					model.addListener(v);
				}
			});
		}
		if (aiLauncher != null){
			logger.info("attaching AI player to game client");
			// The AI drives the same controller and model that the lobby client receives.
			aiLauncher.attachAI(controller, model);
		}

		logger.info("created game client:" + controller);

		return controller;
	}

	public AppTemplate(String appID, ViewerConfig viewerConfig){
		this.viewerConfig = viewerConfig;
		this.appID=appID;
	}

	/**
	 * notify wakes one thread blocked in wait() on this object, such as AppTemplateDesktop.launch
	 * in non-GUI mode.
	 */
	protected void exit(){
		logger.info("exit - notifying");
		synchronized (this) {
			notify();
		}
	}

	protected ILobby createLobby(CommandLine cmd){
		boolean createGui = cmd.hasOption(CmdLineArgs.OptGUI);
		// A lobby GUI is built only for -g without -a; every other case gets a SimpleLobby.
		boolean createLobbyGui = createGui && !cmd.hasOption(CmdLineArgs.OptAI);

		ILobby lobby;
		if (createLobbyGui)
			lobby = createLobbyGui();
		else
			lobby = new SimpleLobby();

		fillModelDataFromArgs(lobby, cmd);
		return lobby;

	}

	private void fillModelDataFromArgs(ILobby model, CommandLine cmd){
		if (cmd.hasOption(CmdLineArgs.OptUser))
			model.setUser(cmd.getOptionValue(CmdLineArgs.OptUser));
		// -p wins over the client.password system property; with neither, the lobby password is
		// left unset.
		String password = cmd.hasOption(CmdLineArgs.OptPass) ? cmd.getOptionValue(CmdLineArgs.OptPass) : System.getProperty("client.password");
		if (password != null)
			model.setPassword(password);
		if (cmd.hasOption(CmdLineArgs.OptDefaultScenario)){
			model.setScenario(cmd.getOptionValue(CmdLineArgs.OptDefaultScenario));
		}
	}

	//platform specific implementations:

	/**
	 * create a possibly platform specific lobby gui, if not using ai running on platform
	 */
	protected abstract GuiLobby createLobbyGui();

	/**
	 * do any platform specific initializations in a sub type method, called within the gui creation
	 */
	protected abstract void platformCreate();


	/**
	 * create the controller required for the running game.
	 */
	protected abstract Controller createController(GameClientArgs args, Model model);

	/**
	 * Called on the GDX render thread from createGameClient, with the GUI listener created in
	 * launch.
	 */
	protected abstract Viewer createViewer(Controller controller, Model model, GUI gui);


	/**
	 * robot names and ai class for the local server setup.
	 */
	protected abstract LocalServerDefs getLocalServerDefs();

	/**
	 * Called before getLocalServerDefs when -l is given.
	 */
	protected abstract void launchLocalServer();


	/**
	 * Receives one robot's argument array, as built by launchLocalRobots, on that robot's own
	 * thread.
	 */
	protected abstract void fork(String[] args);
}
