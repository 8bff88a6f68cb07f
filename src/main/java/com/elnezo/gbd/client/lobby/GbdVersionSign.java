package com.elnezo.gbd.client.lobby;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The version sign: pure presentation helpers - when server and app versions mismatch it tells
 * which side to update, and when the server link is lost it says so. No live connections here:
 * the caller feeds the versions and the {@link Link} state.
 */
public final class GbdVersionSign {

	/** system property naming the client file in the server's downloads; unset -> no download link. */
	public static final String SYSPROP_DOWNLOAD_FILE = "gbd.client.download";

	/** outcome of comparing the server's protocols with the app's **/
	public enum Verdict { MATCH, UPDATE_APP,UPDATE_SERVER, UNKNOWN }

	/** state of the server link **/
	public enum Link { CONNECTED, CONNECTING, RETRYING, DISCONNECTED }

	/** gbd wire protocol names, e.g. gbd-wire-v14 **/
	private static final Pattern WIRE = Pattern.compile("gbd-wire-v(\\d+)");

	/** longest reason text shown before it is cut **/
	private static final int MAX_REASON = 34;

	/**
	 * Static helpers only; never instantiated.
	 */
	private GbdVersionSign() {}

	/** a differing gain protocol decides on its own; otherwise the gbd wire numbers are compared **/
	public static Verdict compare(int serverGainProtocol, String serverGameProtocol) {
		if (serverGainProtocol != 4) // engine problem
			return serverGainProtocol > 4 ? Verdict.UPDATE_APP
					                      : Verdict.UPDATE_SERVER;
		if ("gbd-wire-v14".equals(serverGameProtocol)) return Verdict.MATCH;
		Integer wireServer = wireNumber(serverGameProtocol);
		Integer wireApp = wireNumber("gbd-wire-v14");
		if (wireServer != null && wireApp != null)
			return wireServer > wireApp ? Verdict.UPDATE_APP : Verdict.UPDATE_SERVER;
		return Verdict.UNKNOWN;
	}

	/** link to the client file on the server's downloads; null when none is configured **/
	public static String downloadUrl(String serverHost) {
		String file = System.getProperty(SYSPROP_DOWNLOAD_FILE);
		return file == null ? null : "http://" + serverHost + "/" + file;
	}

	/** host, port and both protocol versions; the gain versions are shown only when they differ **/
	public static String info(String serverHost, int serverPort, int serverGainProtocol, String serverGameProtocol) {
		// Gain numbers appear only when the game protocol is known and the gain versions differ.
		// For example info("h", 80, 5, "gbd-wire-v14") gives "h:80\nserver v14 g5  app v14 g4".
		boolean shifted = serverGameProtocol != null && serverGainProtocol != 4;
		StringBuilder text = new StringBuilder();
		text.append(serverHost).append(':').append(serverPort).append('\n');
		text.append("server ").append(serverGameProtocol == null ? "?" : shortProtocol(serverGameProtocol));
		if (shifted) text.append(" g").append(serverGainProtocol);
		text.append("  app ").append(shortProtocol("gbd-wire-v14"));
		if (shifted) text.append(" g").append(4);
		return text.toString();
	}

	/** the sign's resting words - null when versions match and nothing needs saying **/
	public static String notice(Verdict verdict, boolean downloadable) {
		// A null verdict is treated like a match.
		if (verdict == null || verdict == Verdict.MATCH) return null;
		switch (verdict) {
			case UPDATE_APP:    return downloadable ? "update" : "update the app";
			case UPDATE_SERVER: return "server is old";
			default:            return "versions differ";
		}
	}

	/** the live-link sentence - null when connected: the sign stays quiet **/
	public static String linkNotice(Link link, String dropReason) {
		switch (link) {
			case CONNECTED: return null; // silence
			case CONNECTING:
				return "connecting...";
			case RETRYING:
				return "retrying...";
			default: // DISCONNECTED
				return dropReason == null ? "disconnected" : "disconnected\n" + dropReason;
		}
	}

	/** short message of the root cause, cut to MAX_REASON characters **/
	public static String reason(Throwable cause) {
		Throwable root = cause;
		while (root.getCause() != null && root.getCause() != root) root = root.getCause();
		String message = root.getMessage();
		// A null or blank message falls back to the exception's simple class name.
		String reason = message == null || message.trim().isEmpty() ? root.getClass().getSimpleName()
				                                                     : message.trim();
		// Long text keeps 31 characters plus "...", 34 in total.
		return reason.length() > MAX_REASON ? reason.substring(0, MAX_REASON - 3) + "..." : reason;
	}

	private static String shortProtocol(String protocol) {
		Integer number = wireNumber(protocol);
		return number == null ? protocol : "v" + number;
	}

	private static Integer wireNumber(String protocol) {
		if (protocol == null) return null;
		Matcher matcher = WIRE.matcher(protocol);
		// matches() needs the whole string to fit, so "gbd-wire-v14-beta" gives null.
		return matcher.matches() ? Integer.valueOf(matcher.group(1)) : null;
	}
}
