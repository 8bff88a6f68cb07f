package com.elnezo.gain.shared.responses;

/**
 * status of a single player in non-turns based games
 */
public class BasicPlayerStatus extends PlayerStatus {
	private static final long serialVersionUID = 1L;

	/**
	 * @param latency
	 */
	public BasicPlayerStatus(long latency) {
		// Only latency is set; the keep-alive timestamp stays 0 until set.
		super(latency);
	}

}
