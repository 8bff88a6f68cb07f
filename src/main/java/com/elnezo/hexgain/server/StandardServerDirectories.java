package com.elnezo.hexgain.server;

import com.elnezo.gain.server.GainServer;

import java.io.File;

/**
 * used as a convention and the code that runs the server/client needs to adhere to the
 * names dictated here.
 *
 */
public class StandardServerDirectories {

    /**
     * directory containing *ALL* scenarios the server knows about. each scenario has its own
     * sub-dir named after the scenario, holding a single scenario source file (xml/xstream).
     */
    public static String getScenariosDir() {
	return GainServer.getServerDataDir() + File.separator + "scenarios";
    }

    public static String getScenarioDir(String scenarioName) {
	// scenarioName is used as-is as a path segment.
	return getScenariosDir() + File.separator + scenarioName;
    }

    public static String getScenarioFile(String scenarioName) {
	// For scenario "demo" this gives <serverDataDir>/scenarios/demo/scenario.xml.
	return getScenarioDir(scenarioName) + File.separator + "scenario.xml";
    }

}
