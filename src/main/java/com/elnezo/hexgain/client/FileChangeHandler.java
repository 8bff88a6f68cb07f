/*
 * Callback that receives the path of a modified watched file.
 */
package com.elnezo.hexgain.client;

public interface FileChangeHandler {
	
	public void run(String fileName);
}
