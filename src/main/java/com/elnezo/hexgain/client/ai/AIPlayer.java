/*
 * Contract for a pluggable AI player: a model listener that attach wires to a game's controller,
 * model, script file names and output file.
 */
package com.elnezo.hexgain.client.ai;

import com.elnezo.hexgain.client.controller.Controller;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.client.model.ModelListener;

import java.io.FileNotFoundException;

public interface AIPlayer extends ModelListener {

	void attach(Controller controller, Model model, String[] aiScripts, String outFile) throws FileNotFoundException;

}
