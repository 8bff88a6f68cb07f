/*
 * Reads AI options from the command line and blocks until the lobby client connects. It then
 * starts a named thread that runs AIUser's endless lobby loop. attachAI later builds the
 * configured AIPlayer by class name through its no-argument constructor. It attaches that player
 * to a game's controller and model, along with the script list and output file.
 */
package com.elnezo.hexgain.client.ai;

import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.ILobby;
import com.elnezo.gain.infra.GainRuntimeException;
import com.elnezo.hexgain.client.controller.Controller;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.client.model.ModelListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AiLauncher {
	private static Logger logger = LoggerFactory.getLogger(AiLauncher.class.getSimpleName());

	// minimum number of unfinished games the ai user keeps; 0 disables creating "bored" games.
	private static final String SYSPROP_CLIENT_AI_MINGAMES = "client.ai.mingames";
	/**
	 * Value of option "a"; it is null when the option is absent, which hasAI reports.
	 */
	private String aiClass;
	/**
	 * Option "c" split on commas, so "x,y" gives ["x","y"]; it is null without the option.
	 */
	private String[] aiScripts;
	private String outfile;
	private AIUser aiUser;

	protected boolean hasAI() {
		return aiClass != null;
	}

	/**
	 * Each call creates a new AI instance for the given controller and model.
	 */
	public void attachAI(Controller controller, Model model) {
		AIPlayer ai = createAI(aiClass);
		try {
			ai.attach(controller, model, aiScripts, outfile);
		} catch (FileNotFoundException e) {
			logger.error("ai file missing:", e);
		}
	}

	private Class<?> getAIClass(String aiClassName) {

		try {
			logger.info("loading :" + aiClassName);
			// The class is resolved through the system class loader, so it must be on the
			// application classpath.
			return ClassLoader.getSystemClassLoader().loadClass(aiClassName);
		} catch (ClassNotFoundException e) {
			logger.error("failed to load ai class . name:" + aiClassName);
		}
		return null;
	}

	private AIPlayer createAI(String aiClassName) {
		// Empty type and value arrays select the public no-argument constructor.
		Class argsClasses[] = new Class[] {};
		Object argsValues[] = new Object[] {};
		Class acDef = getAIClass(aiClassName);
		Constructor<ModelListener> aiCtr;
		try {
			aiCtr = acDef.getConstructor(argsClasses);
			return (AIPlayer) aiCtr.newInstance(argsValues);
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			// Any reflection failure is printed and rethrown unchecked, so attachAI does not
			// return normally.
			throw new GainRuntimeException("failed to openGame AI");
		}
	}

	/**
	 * Returns false on a connect exception, and otherwise returns whatever isConnected reports
	 * after the attempt.
	 */
	private boolean ensureUserExistsAndConnected(GainLobbyClient lobbyClient, ILobby lobby) {
		// TODO: create user if missing
		logger.info("AI connecting robot:" + lobby.getUser() + " at " + lobby.getServer());
		try {
			lobbyClient.connect();
		} catch (IOException e) {
			logger.warn("failed to connect lobby client:" + lobbyClient, e.getMessage());
			return false;
		} catch (InterruptedException e) {
			logger.warn("failed to connect lobby client:" + lobbyClient, e.getMessage());
			return false;
		}
		return lobbyClient.isConnected();
	}

	public AiLauncher(CommandLine cmd, ILobby lobby, GainLobbyClient lobbyClient) {
		if (cmd.hasOption("c")) {
			aiScripts = cmd.getOptionValue("c").split(",");
		}

		if (cmd.hasOption("o")) {
			outfile = cmd.getOptionValue("o");
		}
		aiClass = cmd.getOptionValue("a");
		logger.info("AI player class created:" + aiClass);

		// Retries once a second with no limit, so the constructor does not return until the lobby
		// client is connected.
		while (!ensureUserExistsAndConnected(lobbyClient, lobby)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		String minGamesStr = System.getProperty(SYSPROP_CLIENT_AI_MINGAMES);
		// An absent property gives 0. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		int minGames = minGamesStr == null ? 0 : Integer.valueOf(minGamesStr);

		// create ai driver.
		aiUser = new AIUser(lobbyClient, minGames);

		logger.info("launching thread to restart existing clients");
		// userAiLoop never returns, so it runs on its own thread and the constructor can finish.
		Thread userAiThread = new Thread() {
			public void run() {
				aiUser.userAiLoop();

			};
		};
		userAiThread.setName("userAi_" + lobby.getUser());
		userAiThread.start();
	}

}
