/*
 * Sets up and starts the game's mobile client by filling the AppTemplate hooks. The constructor
 * clears the assets root, checks that the shared wire module is loaded, sets the expected wire
 * protocol, then parses a fixed argument string and launches with it. The overridden hooks supply
 * the lobby GUI, controller, viewer and local server definitions. createViewer casts its
 * controller to GbdController, so it depends on createController having built that controller. The
 * nested LocalGameServiceClient is a game-service client that reports the name it was given.
 */
package com.elnezo.gbd.client;

import com.badlogic.gdx.Gdx;
import com.elnezo.gain.client.GameClientArgs;
import com.elnezo.gain.client.lobby.GuiLobby;
import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.platform.comm.rest.client.RestClientSession;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gbd.client.lobby.GbdLobby;
import com.elnezo.gbd.client.lobby.GbdSquadCommitter;
import com.elnezo.gbd.client.viewer.GbdViewer;
import com.elnezo.gbd.shared.GbdAiDefs;
import com.elnezo.gbd.shared.wire.GbdSharedWireModule;
import com.elnezo.hexgain.client.AppTemplate;
import com.elnezo.hexgain.client.CmdLineArgs;
import com.elnezo.hexgain.client.ai.LocalServerDefs;
import com.elnezo.hexgain.client.controller.Controller;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.client.viewer.Viewer;

import de.golfgl.gdxgamesvcs.NoGameServiceClient;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GbdMobileApp extends AppTemplate{
	static Logger logger = LoggerFactory.getLogger(GbdMobileApp.class.getSimpleName());
	
	public GbdMobileApp() {
		super("",null);
		
		GainSharedResources.AssetsRoot = "";
		
		GbdSharedWireModule.verifyLoaded(false);
		RestClientSession.setExpectedGameProtocol("gbd-wire-v14");
		
		// The string is split on single spaces, so it yields four tokens, and an extra space would
		// add an empty token.
		String _args = "-g -s scenario7_11x11";
		
		CommandLine cmd = CmdLineArgs.parseCommandLine(_args.split(" "));
		logger.info("launching mobile application:"+_args);
		// launch runs inside the constructor, so the asset root and protocol settings above must
		// already be in place.
		launch(cmd);
		
	}
		
	@Override
	protected void platformCreate(){		
		logger.info("width:"+Gdx.graphics.getWidth());
		logger.info("height:"+Gdx.graphics.getHeight());
		 
	}
	
	@Override
	protected GuiLobby createLobbyGui() {
		return new GbdLobby(appID);
	}
	
	
	@Override
	protected Controller createController(GameClientArgs args, Model model) {
		// The squad committer is attached to the lobby client before the controller exists, once
		// for each controller created.
		GbdSquadCommitter.attach(lobbyClient, null);	
		return new GbdController(args, model);
	}

	@Override
	protected Viewer createViewer(Controller controller,Model model,GUI gui) {
		// The cast works only for controllers from createController; any other Controller type
		// would throw ClassCastException.
		return new GbdViewer((GbdController)controller,model, viewerConfig, gui);
	}

	
	public static class LocalGameServiceClient extends NoGameServiceClient{
		private final String playerId;
		
		public LocalGameServiceClient(String playerId) {
			// Null, empty and whitespace-only names are rejected, but an accepted name is stored
			// untrimmed.
			if (playerId==null || playerId.trim().isEmpty())
				throw new IllegalArgumentException("LocalGameServiceClient needs a user name");
			this.playerId=playerId;
		}

		@Override
		public String getPlayerDisplayName() {
			return playerId;
		}

		@Override
		public boolean resumeSession() {
			// Both session methods delegate to the inherited connect and differ only in the flag
			// passed.
			return connect(true);
		}

		@Override
		public boolean logIn() {
			return connect(false);
		}
		
	}
	
	@Override
	protected void fork(String[] _args) {
		// Forked runs parse their arguments the same way as the constructor but use the caller's
		// array.
		CommandLine cmd = CmdLineArgs.parseCommandLine(_args);
		logger.info("launching forked application:"+Arrays.toString(_args));
		launch(cmd);
	}

	
	@Override
	protected LocalServerDefs getLocalServerDefs() {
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
		throw new RuntimeException("not implemented");
	}


	@Override
	public GainDimension getPreferredAppSize() {		
		return null;
	}

}
