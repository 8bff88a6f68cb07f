/*
 * Holds the single-letter option names and their descriptions, and parses an argument array into a
 * CommandLine. parseCommandLine registers every option, marking which ones take a value, and
 * parses with PosixParser. Any parse error prints the trace and ends the process with status -1.
 */
package com.elnezo.hexgain.client;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class CmdLineArgs {

	/**
	 * Short option names; launchLocalRobots also uses them to build the argument strings for robot
	 * clients.
	 */
	public static final String OptScale = "x";
	public static final String OptX = "w";
	public static final String OptY = "h";
	public static final String OptLocalServer = "l";
	public static final String OptDefaultScenario = "s";
	public static final String OptAppID = "i";
	public static final String OptUser = "u";
	public static final String OptPass = "p";
	public static final String OptGUI = "g";
	
	public static final String OptScripts = "c";
	public static final String OptAI = "a";	
	public static final String OptFile = "o";
	
	/**
	 * Used as each option's description text in addOption.
	 */
	public static final String OptScaleDesc = "scale";
	public static final String OptXDesc = "width";
	public static final String OptYDesc = "height";
	public static final String OptLocalServerDesc = "local_server";
	public static final String OptDefaultScenarioDesc = "default_scenario";
	public static final String OptAppIDDesc = "application_id";
	public static final String OptUserDesc = "user";
	public static final String OptPassDesc = "password";
	public static final String OptGUIDesc = "gui";
	
	public static final String OptScriptsDesc = "scripts";
	public static final String OptAIDesc = "ai_class";
	public static final String OptFileDesc = "output_file";

	

	public static CommandLine parseCommandLine(String[] args) {
		Options options = new Options();

		options.addOption(OptScale, true, OptScaleDesc);
		options.addOption(OptX, true, OptXDesc);
		options.addOption(OptY, true, OptYDesc);
		options.addOption(OptDefaultScenario, true, OptDefaultScenarioDesc);
		options.addOption(OptAppID, true, OptAppIDDesc);
		options.addOption(OptUser, true, OptUserDesc);
		options.addOption(OptPass, true, OptPassDesc);
		// -g and -l are plain flags; every other option requires a value.
		options.addOption(OptGUI, false, OptGUIDesc);
		options.addOption(OptLocalServer, false, OptLocalServerDesc);
		options.addOption(OptScripts, true, OptScriptsDesc);
		options.addOption(OptAI, true, OptAIDesc);
		options.addOption(OptFile, true, OptFileDesc);

		CommandLineParser parser = new PosixParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse( options, args);
		} catch (ParseException e) {
			e.printStackTrace();
			// On a parse error the process exits, so the method never returns null to a caller.
			System.exit(-1);
		}
		return cmd;
	}
}
