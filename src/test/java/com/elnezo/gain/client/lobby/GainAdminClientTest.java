/*
 * Tests the admin command-line client against the test game server. Each check runs the client's
 * main with a port, a key and a command, captures everything it prints, and searches that text.
 * One test creates a game, then lists, inspects and terminates it and lists users. The other
 * checks the error output for an unknown game, a command missing its argument and a wrong key.
 */
package com.elnezo.gain.client.lobby;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gain.shared.game.GameConfiguration;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;

/** The admin command line against the running server, as its user types it. */
class GainAdminClientTest {

	private static String admin(String key, String... cmd) {
		// Four fixed slots hold --port, its value, --key and the key, and the command words
		// follow. For example, cmd {game, id} gives six arguments.
		String[] args = new String[4 + cmd.length];
		args[0] = "--port";
		args[1] = String.valueOf(URI.create(TestGameServer.baseUrl()).getPort());
		args[2] = "--key";
		args[3] = key;
		System.arraycopy(cmd, 0, args, 4, cmd.length);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output and standard error both go to one buffer and are restored in finally, so
		// later code prints normally even if main throws.
		PrintStream out = System.out, err = System.err;
		try (PrintStream capture = new PrintStream(buf, true)) {
			System.setOut(capture);
			System.setErr(capture);
			GainAdminClient.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	@Test
	void listsInspectsAndTerminatesGamesAndUsers() throws Exception {
		String id = TestGameServer.login("adm-owner", "pw").createGame("adm-owner",
				new GameConfiguration("admin game", "scenario8_7x7", false));
		String key = TestGameServer.ADMIN_KEY;

		assertTrue(admin(key, "games").contains("[" + id + "] 'admin game' Phase:CANT_START"));
		assertTrue(admin(key, "game", id).contains("Game: " + id + " (admin game)"));
		assertTrue(admin(key, "terminate", id, "test").contains("Result: OK - Terminated game: " + id));
		assertTrue(admin(key, "game", id).contains("Phase: FINISHED"));
		assertTrue(admin(key, "users").contains("User: adm-owner"));
		assertTrue(admin(key, "user", "adm-owner").contains("User: adm-owner (Status: active"));
	}

	@Test
	void reportsUnknownGamesMissingArgumentsAndWrongKeys() {
		assertTrue(admin(TestGameServer.ADMIN_KEY, "game", "Game:none").contains("Error executing command: HTTP 404"));
		assertTrue(admin(TestGameServer.ADMIN_KEY, "terminate").contains("Unknown command: terminate"));
		assertTrue(admin("wrong-key", "games").contains("Error executing command: HTTP 403"));
	}
}
