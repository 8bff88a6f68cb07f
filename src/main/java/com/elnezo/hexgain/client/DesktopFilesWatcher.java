/*
 * Watches one directory for file modifications and dispatches each changed file to a handler
 * registered under its bare file name. startWatcher registers the directory and starts a thread
 * that blocks for watch keys forever. For each event it looks up the handler by name and calls it
 * with the directory-qualified path. Lookups happen per event, so only the handler registered at
 * event time runs.
 */
package com.elnezo.hexgain.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopFilesWatcher {
	private static final Logger logger = LoggerFactory.getLogger(DesktopFilesWatcher.class.getSimpleName());
	
	/**
	 * Keys are bare names, matched against the event context; registering a name again replaces
	 * the earlier handler.
	 */
	private Map<String, FileChangeHandler>fileHandlers = new HashMap<>();
	
	public void registerHandler(String fileName, FileChangeHandler handler){
		fileHandlers.put(fileName, handler);
		logger.info("registerewd handler for:" + fileName);
	}
	
	
	public void startWatcher(final Path dir) {
		try {
			final WatchService watchService = dir.getFileSystem().newWatchService();
			// Only modifications are reported; files created or deleted in the directory produce
			// no events.
			dir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
			Runnable watcherMethod = new Runnable() {
				
				@Override
				public void run(){
					WatchKey watchKey = null;
					while (true) {
						try {
							watchKey = watchService.take();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
						if (watchKey != null) {
							for (WatchEvent<?> event : watchKey.pollEvents()){
								// The context is relative, so the path is rebuilt: dir "conf" and
								// file "tweaks.xml" give "conf/tweaks.xml" on Unix.
								String fileName = event.context().toString();
								FileChangeHandler handler = fileHandlers.get(fileName);
								if (handler == null){
									logger.info("skipping, no handler for " + fileName);
								}
								else{
									// Handlers run on the watcher thread, so a slow handler delays
									// every later event.
									handler.run(String.valueOf(dir) + File.separator
											+ fileName);
									logger.info("executed handler for " + fileName );
								}
							}
							// Without reset the key stays signalled-but-inactive and no further
							// events for this directory arrive.
							watchKey.reset();
						}
					}
				} 
			};
			Thread watcherThread = new Thread(watcherMethod);
			watcherThread.setName("watcher for " + dir);
			watcherThread.start();
			logger.info("watching " + dir);
		} catch (IOException e) {
			// On failure no watcher thread is started.
			e.printStackTrace();
		}		
	}
}
