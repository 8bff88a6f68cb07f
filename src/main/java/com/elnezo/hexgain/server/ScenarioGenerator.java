/*
 * Static helpers that build a fresh scenario state with one flat cell per hex, save that state as
 * XStream XML under the standard scenario directory, and copy a scenario file into the server's
 * scenario directory. The save step creates the directory first, and failures are reported through
 * stack traces or the log rather than thrown.
 */
package com.elnezo.hexgain.server;

import com.thoughtworks.xstream.XStream;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.utils.Misc;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.GameParams;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.space.BoardParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UTIL Class for creating basic scenarios from scratch
 */
public class ScenarioGenerator {

    public static final String GENERIC_PLAYER_1 = "1";
    public static final String GENERIC_PLAYER_2 = "2";

    protected static final Logger logger = LoggerFactory.getLogger(ScenarioGenerator.class.getSimpleName());

    /**
     * Returns true when the directory already exists or was created with its parents; on a
     * creation error it prints the stack trace and returns false.
     */
    protected static boolean mkdirIfNeeded(String dirName) {
	Path dir = Paths.get(dirName);
	if (!Files.exists(dir))// directory doesn't exist
	    try {
		Files.createDirectories(dir);
	    } catch (IOException e) {
		e.printStackTrace();
		return false;
	    }
	return true;
    }

    public static boolean saveScenarioToXML(String scenarioName, GainHTGGameView state) {
	// If the scenario directory cannot be created, nothing is written and false is returned.
	if (!mkdirIfNeeded(StandardServerDirectories.getScenarioDir(scenarioName)))
	    return false;
	String scenarioFileName = StandardServerDirectories.getScenarioFile(scenarioName);
	FileOutputStream fileStream;
	try {
	    // The state is checked for serializability before any file is opened or written.
	    Misc.testSerialize(state);
	    XStream xStream = new XStream();
	    fileStream = new FileOutputStream(scenarioFileName);
	    try {
		// The inner finally closes the stream even when writing fails; an IOException from
		// opening, writing or closing makes the method return false.
		xStream.toXML(state, fileStream);
	    } finally {
		fileStream.close();
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	    return false;
	}

	return true;
    }

    public static GainHTGGameView createScenarioState(GameParams gameParams, BoardParams boardParams) {
	// New states start in GamePhase.UNKNOWN, and their cells are filled in right after.
	GainHTGGameView newState = new GainHTGGameView(GamePhase.UNKNOWN, gameParams, boardParams);
	// add a flat cell for every hex of the board
	setHexContents(newState);
	return newState;
    }

    private static void setHexContents(GainHTGGameView newState) {
	// The array is sized by the cell space size cast to int, and each slot gets its own entity
	// with ground height 0.
	Entity[] cellEntities = new Entity[(int) newState.getCellSpace().size()];
	for (int hexnumber = 0; hexnumber < cellEntities.length; hexnumber++) {
	    Entity cell = new Entity();
	    CellShared.setGroundHeight(cell, 0);
	    cellEntities[hexnumber] = cell;
	}
	newState.setCells(cellEntities);
    }

    public static void createCoreImages(URI rawImgURI) throws URISyntaxException, IOException {
    }

    public static void copyScenarioFileToClientAndServer(boolean copyToServer, String clientAssetsDir, Path source,
	    String scenarioName) throws IOException {
	// Only the server copy is made, and only when copyToServer is true; otherwise nothing happens.
	if (copyToServer)
	    copyScenarioFileToServer(source, scenarioName);
    }

    public static void copyScenarioFileToServer(Path source, String scenarioName) throws IOException {
	// The target keeps the source file name inside the scenario directory, which is not created
	// here. If that directory is missing, Files.copy fails, and that failure, like any other
	// IOException, is only logged and not rethrown.
	Path serverTarget = Paths
		.get(StandardServerDirectories.getScenarioDir(scenarioName) + File.separator + source.getFileName());
	try {
	    Files.copy(source, serverTarget, StandardCopyOption.REPLACE_EXISTING);
	    logger.info("copied " + source + " to server : " + serverTarget);
	} catch (IOException e) {
	    logger.error("failed to copy : " + serverTarget);
	}
    }

}
