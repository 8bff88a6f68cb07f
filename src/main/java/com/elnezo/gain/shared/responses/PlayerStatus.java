package com.elnezo.gain.shared.responses;

import java.io.Serializable;

/**
 * sub classes are used for turn-based vs timed games. view this as an
 * abstract/virtual class
 * 
 */
public abstract class PlayerStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	private long latencyMs;
	private long lastServerKeepAliveTimeStampMs;

	/**
	 * Overwrites the previous value; only the latest roundtrip is kept.
	 */
	public void setLatencyMs(long clientReportedRoundtrip) {
		this.latencyMs = clientReportedRoundtrip;
	}

	public long getLatencyMs() {
		return latencyMs;
	}

	/**
	 * the *latest* roundtrip latency info
	 * 
	 * @param latency
	 */
	public PlayerStatus(long latency) {
		this.latencyMs = latency;
	}

	/**
	 * Stays 0 until first set, because the constructor only takes latency.
	 */
	public void setLastKeepAlive(long lastServerKeepAliveTimeStampMs) {
		this.lastServerKeepAliveTimeStampMs = lastServerKeepAliveTimeStampMs;
	}

	public long getLastKeepAlive() {
		return lastServerKeepAliveTimeStampMs;
	}
}
