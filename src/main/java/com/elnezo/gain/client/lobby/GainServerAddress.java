/*
 * Immutable value pairing a host name with a port; two instances are equal when both port and host
 * name match, and a null host name equals only another null one.
 */
package com.elnezo.gain.client.lobby;

import java.util.Objects;

/*
 * host and port of a game server
 */
public class GainServerAddress {

	private final String hostName;
	private final int port;

	public GainServerAddress(String hostName, int port) {
		this.hostName = hostName;
		this.port = port;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof GainServerAddress))
			return false;
		GainServerAddress other = (GainServerAddress) o;
		return port == other.port && Objects.equals(hostName, other.hostName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(hostName, port);
	}

	@Override
	public String toString() {
		// Formats as host:port, e.g. "localhost:8080"; a null host name prints as "null:8080".
		return hostName + ":" + port;
	}
}
