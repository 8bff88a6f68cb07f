/*
 * Consumes a one-line link file: on each change, the first line is opened as a game link in the
 * GUI lobby, and the file is then truncated so that the link is acted on once.
 */
package com.elnezo.hexgain.client;

import com.elnezo.gain.client.lobby.GuiLobby;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinksHandler implements FileChangeHandler {
	private static final Logger logger = LoggerFactory.getLogger(LinksHandler.class.getSimpleName());
	private Object lock = new Object();
	
	private final GuiLobby guiLobby;

	public LinksHandler(GuiLobby guiLobby) {
		this.guiLobby = guiLobby;
	}

	@Override
	public void run(String fileName) {
		// Serialises runs on this instance.
		synchronized (lock) {
			File f = null;
			String ap = null;
			try {
				f=new File(fileName);
				Scanner sc = new Scanner(f);
				// An empty file returns early; truncation below may itself raise a modify event,
				// which then ends here.
				if (!sc.hasNextLine()){
					logger.info("link file empty");
					return;
				}
				guiLobby.openGameLink(sc.nextLine());
				logger.info("link updated from "+ fileName + " abs:" + f.getAbsolutePath() + " content:");
				if (sc.hasNextLine()){
					logger.warn("link file has more than one line. ignored.");
				}
				// A FileWriter opened without append truncates the file to zero length.
				new FileWriter(f).close();
			}
			catch(Exception ioe){
				logger.error("failed to load/trunc links from " + fileName + " abs:" + ap,  ioe);
			}
		}
	}
}
