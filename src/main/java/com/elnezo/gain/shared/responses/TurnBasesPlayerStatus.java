package com.elnezo.gain.shared.responses;

/**
 * status of a single player in turns based games
 */
public class TurnBasesPlayerStatus extends PlayerStatus {
	private static final long serialVersionUID = 1L;
	private final boolean played;

	private final long lastKeepAliveAge;

	public long getLastKeepAliveAge() {
		return lastKeepAliveAge;
	}

	/**
	 * this ctor takes all known state
	 * 
	 * @param latency
	 * @param lastKeepAliveAge
	 * @param played
	 */
	public TurnBasesPlayerStatus(long latency, long lastKeepAliveAge, boolean played) {
		// played and lastKeepAliveAge are final, so reflecting a new turn or keep-alive needs a
		// new instance.
		super(latency);
		this.played = played;
		this.lastKeepAliveAge = lastKeepAliveAge;
	}

	public boolean isPlayed() {
		return played;
	}
}
