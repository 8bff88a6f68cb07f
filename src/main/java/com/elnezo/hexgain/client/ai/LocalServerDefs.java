/*
 * Supplies the AI player class name and robot names for a local server.
 */
package com.elnezo.hexgain.client.ai;

import java.util.List;

public interface LocalServerDefs {

	String getAiClassName();

	List<String> getRobotNames();

}
