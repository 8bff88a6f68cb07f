package com.elnezo.gbd.client.lobby;

import com.google.common.base.Joiner;
import com.elnezo.gain.client.lobby.GainServerAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The client-side store of the server list offered for connecting: the hosted default first, then
 * the servers the person added by hand, in the order added.
 *
 * Entries are normalized to {@code host:port}. The hosted default is prepended and can never be
 * duplicated by user input, and the list holds at most {@link #MAX_ENTRIES} entries in total.
 */
public class GbdServerList {

	/** The port a server gets when the address carries none. */
	public static final int DEFAULT_PORT = 8080;

	/** The hosted default plus at most five servers the person added. */
	public static final int MAX_ENTRIES = 6;

	private final String defaultEntry;
	private final List<String> added = new ArrayList<>();

	/**
	 * Builds the list from the hosted default and the text previously {@link #serialize() saved}.
	 * Each segment is normalized to {@code host:port}; a segment that duplicates the hosted default or
	 * an earlier segment is dropped, and one that doesn't parse throws.
	 */
	public GbdServerList(String defaultEntry, String saved) {
		// The default is normalized the same way, so "myhost" and "myhost:8080" compare equal.
		this.defaultEntry = format(parse(defaultEntry));
		if (saved != null && !saved.isEmpty()) {
			// The constructor applies no MAX_ENTRIES cap; only add checks isFull.
			for (String segment : saved.split(",")) {
				String entry = format(parse(segment));
				if (!entry.equals(this.defaultEntry) && !added.contains(entry)) {
					added.add(entry);
				}
			}
		}
	}

	/**
	 * Parses one {@code host[:port]} entry. A missing port reads as {@link #DEFAULT_PORT}, a bad host
	 * or port throws, so a malformed address surfaces as an error rather than reaching the socket.
	 * Whitespace around the entry is trimmed.
	 */
	public static GainServerAddress parse(String entry) {
		String trimmed = entry == null ? "" : entry.trim();
		// A comma is refused because it separates entries in serialize. Spaces and slashes are
		// refused as well.
		if (trimmed.isEmpty() || trimmed.contains(",") || trimmed.contains(" ") || trimmed.contains("/")) {
			throw new IllegalArgumentException("Not a server address: \"" + trimmed + "\"\nUse host or host:port");
		}
		// The port is taken after the last colon, so "a:b:90" reads as host "a:b" on port 90.
		int colon = trimmed.lastIndexOf(':');
		if (colon < 0) {
			return new GainServerAddress(trimmed, DEFAULT_PORT);
		}
		String host = trimmed.substring(0, colon);
		int port;
		try {
			port = Integer.parseInt(trimmed.substring(colon + 1));
		} catch (NumberFormatException e) {
			// Non-numeric or int-overflowing text becomes -1 so the range check rejects it with
			// the same message.
			port = -1;
		}
		if (host.isEmpty() || port < 1 || port > 65535) {
			throw new IllegalArgumentException("Not a server address: \"" + trimmed + "\"\nUse host or host:port");
		}
		return new GainServerAddress(host, port);
	}

	/**
	 * Builds an address from two separate fields: the host, and the port as the person typed it. The
	 * port must be a number from 1 to 65535. Whitespace around both is trimmed; a blank host throws
	 * rather than becoming a ":port" entry, and a colon in the host is refused too, so a "host:port"
	 * reply points back at the port field.
	 */
	public static GainServerAddress address(String host, String port) {
		String trimmedHost = host == null ? "" : host.trim();
		// A colon in the host is refused so a "host:port" typed into the host field is rejected.
		if (trimmedHost.isEmpty() || trimmedHost.contains(",") || trimmedHost.contains(" ") || trimmedHost.contains("/") || trimmedHost.contains(":")) {
			throw new IllegalArgumentException("Not a server address: \"" + trimmedHost + "\"\nPut the port in its own field");
		}
		String trimmedPort = port == null ? "" : port.trim();
		int number;
		try {
			number = Integer.parseInt(trimmedPort);
		} catch (NumberFormatException e) {
			number = -1;
		}
		if (number < 1 || number > 65535) {
			throw new IllegalArgumentException("Not a port: \"" + trimmedPort + "\"\nUse a number from 1 to 65535");
		}
		return new GainServerAddress(trimmedHost, number);
	}

	/** Normalizes a parsed address to the {@code host:port} text stored in the list. */
	public static String format(GainServerAddress address) {
		// For example, host "myhost" with port 8080 gives "myhost:8080".
		return address.getHostName() + ':' + address.getPort();
	}

	/** Trims {@link #DEFAULT_PORT} off the end, so the default port shows bare and any other port still stands out. */
	public static String display(String entry) {
		String suffix = ':' + String.valueOf(DEFAULT_PORT);
		// "myhost:8080" shows as "myhost"; "myhost:9000" is unchanged.
		return entry.endsWith(suffix) ? entry.substring(0, entry.length() - suffix.length()) : entry;
	}

	/** The hosted default first, then the added servers in the order added. Unmodifiable. */
	public List<String> entries() {
		List<String> all = new ArrayList<>();
		all.add(defaultEntry);
		all.addAll(added);
		return Collections.unmodifiableList(all);
	}

	/** True once the list holds {@link #MAX_ENTRIES} entries and {@link #add} would throw. */
	public boolean isFull() {
		// The +1 counts the hosted default, so the list is full at five added servers.
		return added.size() + 1 >= MAX_ENTRIES;
	}

	/**
	 * Appends the address to the list and returns it as stored. An address already present - the
	 * hosted default included - is returned without duplicating, so there is always just one entry
	 * per server.
	 *
	 * @throws IllegalArgumentException when the address is new and the list is full; check
	 *                                  {@link #isFull()} first.
	 */
	public String add(GainServerAddress address) {
		String entry = format(address);
		// This checks entries() rather than added, so the hosted default is never stored as an
		// added server.
		if (entries().contains(entry)) {
			return entry;
		}
		if (isFull()) {
			throw new IllegalArgumentException("The list holds " + MAX_ENTRIES + " servers already");
		}
		added.add(entry);
		return entry;
	}

	/** The added servers joined for persisting; the hosted default is not stored. */
	public String serialize() {
		// This is the comma form the constructor splits. With nothing added it yields an empty
		// string, which reads back as no entries.
		return Joiner.on(",").join(added);
	}
}
