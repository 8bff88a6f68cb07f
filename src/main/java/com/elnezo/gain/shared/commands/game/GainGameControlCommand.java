/*
 * Immutable game-control command carrying one action plus two client-supplied timing values: a
 * send timestamp and a previously measured roundtrip, readable through getters and toString.
 */
package com.elnezo.gain.shared.commands.game;

/**
 * Game control commands - used to control an ongoing game
 */
public class GainGameControlCommand implements com.elnezo.gain.shared.commands.Command {
	/**
	 * This nested enum hides the imported Command interface name, so the implements clause spells
	 * out the interface's full name.
	 */
	public enum Command { START, STOP, SYNC, PAUSE, RESUME, REQUEST_KEEPALIVE }

	private final Command command;
	private final long clientSendTimeStamp;
	private final long clientReportedRoundtrip;
	
	/**
	 * sendTimestamp is stored as clientSendTimeStamp and previousRoundTrip as
	 * clientReportedRoundtrip.
	 */
	public GainGameControlCommand(Command command, long sendTimestamp, long previousRoundTrip) {
		this.command = command;
		this.clientReportedRoundtrip = previousRoundTrip;
		this.clientSendTimeStamp = sendTimestamp;
	}

	public Command getCommand() { return command; };

	@Override
	public String toString() {
		return "GainGameControlCommand [command=" + command + ", clientSendTimeStamp=" + clientSendTimeStamp
				+ ", clientReportedRoundtrip=" + clientReportedRoundtrip + "]";
	}

	private static final long serialVersionUID = 1L;
	public long getClientSendTimeStamp() { return this.clientSendTimeStamp; };
	public long getClientReportedRoundtrip() { return this.clientReportedRoundtrip; };
}
