/*
 * Gives command-line and programmatic access to the server's REST admin endpoints for games,
 * connections, users and generic actions, passing the stored admin key on each call. connect
 * normalises the host and port, builds an http base URL and replaces any earlier GainRestClient.
 * Each wrapper first calls ensureConnected, which reconnects lazily with the last host and port,
 * for example after close. main reads the --host, --port and --key options, treats the remaining
 * arguments as a command and prints the results. It runs inside try-with-resources, so close
 * always runs at the end.
 */
package com.elnezo.gain.client.lobby;

import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.shared.rest.GainRegisterUserResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminActionResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminConnectionInfo;
import com.elnezo.gain.shared.rest.admin.GainAdminConnectionsResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminGameSummary;
import com.elnezo.gain.shared.rest.admin.GainAdminGamesListResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminUserInfo;
import com.elnezo.gain.shared.rest.admin.GainAdminUsersListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dedicated client for managing a Gain Server.
 * Uses RESTful APIs provided via GainRestClient.
 */
@SuppressWarnings("PMD.CommentRequired")
public class GainAdminClient implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(GainAdminClient.class.getSimpleName());

	/**
	 * connect reads these system properties only when the port equals DEFAULT_SOCKETS_PORT; the
	 * client property takes precedence over the server property.
	 */
	public static final String SYSPROP_CLIENT_REST_PORT = "client.rest.port";
	public static final String SYSPROP_SERVER_REST_PORT = "server.rest.port";
	public static final int    DEFAULT_REST_PORT        = 8080;

	/**
	 * Null until connect or the URL constructor runs; close sets it back to null, and
	 * ensureConnected tests that null to decide whether to reconnect.
	 */
	private GainRestClient restClient;
	/**
	 * connect overwrites host and port with the normalised values, and ensureConnected reuses
	 * them.
	 */
	private String host = "localhost";
	private int port = DEFAULT_REST_PORT;
	/**
	 * True after connect or the URL constructor and false after close; isConnected also requires a
	 * non-null restClient.
	 */
	private boolean connected = false;

	/**
	 * Leaves restClient null, so the first wrapper call connects to the default host and port, and
	 * register connects to localhost on the default port.
	 */
	@SuppressWarnings("nls")
	public GainAdminClient() {
	}
	
	
	public GainAdminClient(String host, int port) {
		super();
		// Connects right away, so the same host and port normalisation as connect applies.
		connect(host, port);
	}
	
	public GainAdminClient(String baseUrl) {
		super();
		// Here host holds the whole base URL rather than a host name, and port keeps its default
		// value.
		this.host = baseUrl;
		this.restClient = new GainRestClient(baseUrl);
		this.connected = true;
	}
	
	public void register(String name,String pass) throws IOException {
		if (restClient == null) {
			// Falls back to the loopback host on the default REST port, not to the stored host and
			// port fields.
			connect("localhost", DEFAULT_REST_PORT);
		}
		
		logger.info("Registering user via REST: {} at {}:{}", name, host, port);
		GainRegisterUserResponse resp = restClient.registerUser(name, pass);
		// A response that is not a success becomes an IOException that carries the server's
		// message.
		if (!resp.isSuccess()) {
			throw new IOException("Failed to register user " + name + ": " + resp.getMessage());
		}
		logger.info("Successfully registered/ensured user via REST: {} (status: {})", name, resp.getStatus());
	}
	@Override
	public void close() {
		// Calling close twice is harmless, because the second call finds restClient already null.
		if (restClient != null) {
			restClient.close();
			restClient = null;
		}
		connected = false;
	}
	public boolean isConnected() {
		return connected && restClient != null;
	}
	
	public void connect(String hostName, Integer portNum){
        String targetHost = hostName;
        // A null, empty or blank host name becomes the IPv4 loopback address; any other value is
        // trimmed first.
        if (targetHost == null || targetHost.trim().isEmpty()) {
            targetHost = "127.0.0.1"; // IPv4 loopback when no host is given
        } else {
            targetHost = targetHost.trim();
        }
        		
        // Handle "localhost" explicitly to prefer 127.0.0.1
        if ("localhost".equalsIgnoreCase(targetHost)) {
            targetHost = "127.0.0.1";
        }
        
        host = targetHost;
        
        // Use provided port or default
        int targetPort = (portNum != null && portNum > 0) ? portNum : DEFAULT_REST_PORT;
        
        // If the port looks like the wrong (socket) port, check if we have a client-side override
        final int DEFAULT_SOCKETS_PORT = 4789;
        if (targetPort == DEFAULT_SOCKETS_PORT || targetPort <= 0) {
            String configured = System.getProperty(SYSPROP_CLIENT_REST_PORT, 
                                System.getProperty(SYSPROP_SERVER_REST_PORT, String.valueOf(DEFAULT_REST_PORT)));
            try {
                targetPort = Integer.parseInt(configured);
            } catch (NumberFormatException e) {
                // A property value that is not a number falls back to the default REST port
                // instead of failing.
                targetPort = DEFAULT_REST_PORT;
            }
        }
        
        port = targetPort;
        String baseUrl = "http://" + host + ":" + port;
		
		// The old client is closed before it is replaced, so its resources are not left open.
		if (restClient != null) {
			restClient.close();
		}
		
		restClient = new GainRestClient(baseUrl);
		connected = true;
		logger.info("GainAdminClient configured for REST endpoint: {}", baseUrl);
	}
	/**
	 * Sent with every admin wrapper call; main overwrites it with the value of --key.
	 */
	private String adminKey = "ADMIN_KEY_PLACEHOLDER";

	public String getAdminKey() { return adminKey; }
	public void setAdminKey(String adminKey) { this.adminKey = adminKey; }

	// --- REST API Wrappers ---
	
	@SuppressWarnings("nls")
	public GainAdminGamesListResponse listGames() throws IOException {
		// Every wrapper follows this pattern: connect lazily if needed, then forward the call with
		// adminKey and let any IOException from the REST client propagate.
		ensureConnected();
		return restClient.listAdminGames(adminKey);
	}
	
	@SuppressWarnings("nls")
	public GainAdminGameSummary getGame(String gameId) throws IOException {
		ensureConnected();
		return restClient.getAdminGame(gameId, adminKey);
	}

	@SuppressWarnings("nls")
	public GainAdminActionResponse terminateGame(String gameId, String reason) throws IOException {
		ensureConnected();
		return restClient.terminateAdminGame(gameId, reason, adminKey);
	}

	@SuppressWarnings("nls")
	public GainAdminActionResponse advanceGame(String gameId) throws IOException {
		ensureConnected();
		return restClient.advanceAdminGame(gameId, adminKey);
	}

	@SuppressWarnings("nls")
	public GainAdminConnectionsResponse listConnections() throws IOException {
		ensureConnected();
		return restClient.listAdminConnections(adminKey);
	}

	@SuppressWarnings("nls")
	public GainAdminConnectionsResponse getUserConnections(String username) throws IOException {
		ensureConnected();
		return restClient.getUserAdminConnections(username, adminKey);
	}

	@SuppressWarnings("nls")
	public GainAdminUsersListResponse listUsers() throws IOException {
		ensureConnected();
		return restClient.listAdminUsers(adminKey);
	}

	@SuppressWarnings("nls")
	public GainAdminUserInfo getUser(String username) throws IOException {
		ensureConnected();
		return restClient.getAdminUser(username, adminKey);
	}
	
	@SuppressWarnings("nls")
	public GainAdminActionResponse executeAdminAction(String action, Map<String, Object> params) throws IOException {
		ensureConnected();
		return restClient.executeAdminAction(action, params, adminKey);
	}
	
	@SuppressWarnings("nls")
	public GainAdminActionResponse executeGameAction(String gameId, String action, Map<String, Object> params) throws IOException {
		ensureConnected();
		return restClient.executeAdminGameAction(gameId, action, params, adminKey);
	}
	
	/**
	 * Tests only restClient and not the connected flag; after close it rebuilds the client from
	 * the stored host and port.
	 */
	private void ensureConnected() {
		if (restClient == null) {
			connect(host, port);
		}
	}

	public GainRestClient getRestClient() {
		return restClient;
	}

	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	public static void main(String[] args) {
		String host = "127.0.0.1";
		int port = DEFAULT_REST_PORT;
		String key = "ADMIN_KEY_PLACEHOLDER";
		List<String> cmdArgs = new ArrayList<>();
		
		// Parse CLI for global options
		for (int i=0; i<args.length; i++) {
			// Each option takes the argument after it through ++i; a flag given last with no value
			// is treated as a command argument. Example: --port 9000 games sets port 9000 and
			// leaves cmdArgs as [games].
			if ("--host".equals(args[i]) && i+1 < args.length) {
				host = args[++i];
			} else if ("--port".equals(args[i]) && i+1 < args.length) {
				// A port that is not a number throws NumberFormatException here, before the try
				// block, so the catch below does not report it.
				port = Integer.parseInt(args[++i]);
			} else if ("--key".equals(args[i]) && i+1 < args.length) {
				key = args[++i];
			} else {
				cmdArgs.add(args[i]);
			}
		}
		
		// When no command is given, the usage text is printed and main returns without connecting.
		if (cmdArgs.isEmpty()) {
			System.out.println("Gain Server Control Tool");
			System.out.println("Usage: GainAdminClient [--host <host>] [--port <port>] [--key <adminKey>] <command> [args...]");
			System.out.println("Commands:");
			System.out.println("  games                     List games and their state");
			System.out.println("  game <gameId>             Inspect specific game details");
			System.out.println("  terminate <gameId> [why]  Terminate/abort a game");
			System.out.println("  advance <gameId>          Force advance turn");
			System.out.println("  connections               List active connections and origins");
			System.out.println("  users                     List users and asset counts");
			System.out.println("  user <username>           Inspect user profile and assets");
			return;
		}
		
		String cmd = cmdArgs.get(0);
		// The constructor connects, so a port given as 4789 is remapped by connect's override
		// logic.
		try (GainAdminClient client = new GainAdminClient(host, port)) {
			client.setAdminKey(key);
			
			// Commands are matched regardless of case; a command that needs an id but has none
			// falls through to "Unknown command".
			if ("games".equalsIgnoreCase(cmd)) {
				GainAdminGamesListResponse resp = client.listGames();
				System.out.println(String.format("Total Games: %d", resp.getTotalCount()));
				for (GainAdminGameSummary g : resp.getGames()) {
					System.out.println(String.format("  [%s] '%s' Phase:%s Turn:%d Players:%s Waiting:%s Pieces:%s",
						g.getGameId(), g.getTitle(), g.getPhase(), g.getTurn(), g.getPlayers(), g.getWaitingFor(), g.getCommittedPieceCounts()));
				}
			} else if ("game".equalsIgnoreCase(cmd) && cmdArgs.size() > 1) {
				GainAdminGameSummary g = client.getGame(cmdArgs.get(1));
				System.out.println(String.format("Game: %s (%s)", g.getGameId(), g.getTitle()));
				System.out.println(String.format("Phase: %s, Turn: %d", g.getPhase(), g.getTurn()));
				System.out.println(String.format("Players: %s", g.getPlayers()));
				System.out.println(String.format("Committed Pieces: %s", g.getCommittedPieceCounts()));
				System.out.println(String.format("Extension Data: %s", g.getGameExtensionData()));
			} else if ("terminate".equalsIgnoreCase(cmd) && cmdArgs.size() > 1) {
				// The optional third argument is a single word; without it a fixed reason string
				// is sent.
				String reason = cmdArgs.size() > 2 ? cmdArgs.get(2) : "CLI admin terminated";
				GainAdminActionResponse resp = client.terminateGame(cmdArgs.get(1), reason);
				System.out.println(String.format("Result: %s - %s", resp.getStatus(), resp.getMessage()));
			} else if ("advance".equalsIgnoreCase(cmd) && cmdArgs.size() > 1) {
				GainAdminActionResponse resp = client.advanceGame(cmdArgs.get(1));
				System.out.println(String.format("Result: %s - %s", resp.getStatus(), resp.getMessage()));
			} else if ("connections".equalsIgnoreCase(cmd)) {
				GainAdminConnectionsResponse resp = client.listConnections();
				System.out.println(String.format("Active Connections: %d (Total: %d)", resp.getActiveCount(), resp.getConnections().size()));
				for (GainAdminConnectionInfo c : resp.getConnections()) {
					System.out.println(String.format("  User: %-15s IP: %-15s Platform: %-15s Seen: %-10s Connected: %s",
						c.getUser(), c.getRemoteAddress(), c.getClientPlatform(), c.getLastSeenFormatted(), c.isConnected()));
				}
			} else if ("users".equalsIgnoreCase(cmd)) {
				GainAdminUsersListResponse resp = client.listUsers();
				System.out.println(String.format("Total Users: %d", resp.getTotalCount()));
				for (GainAdminUserInfo u : resp.getUsers()) {
					System.out.println(String.format("  User: %-15s Status: %-8s Assets: %d Connections: %d",
						u.getUsername(), u.getStatus(), u.getAssetCount(), u.getConnections().size()));
				}
			} else if ("user".equalsIgnoreCase(cmd) && cmdArgs.size() > 1) {
				GainAdminUserInfo u = client.getUser(cmdArgs.get(1));
				System.out.println(String.format("User: %s (Status: %s, Assets: %d)", u.getUsername(), u.getStatus(), u.getAssetCount()));
				System.out.println(String.format("Custom Summary: %s", u.getCustomMetagameSummary()));
			} else {
				System.err.println("Unknown command: " + cmd);
			}
		} catch (Exception e) {
			// Any failure, including an IOException from the REST calls, is printed to stderr with
			// its stack trace.
			System.err.println("Error executing command: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
