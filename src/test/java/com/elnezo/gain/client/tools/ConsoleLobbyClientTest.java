/*
 * Runs the console lobby tool's main on a daemon thread, with System.in, System.out and System.err
 * swapped for a pipe and two in-memory buffers, then types commands and reads the replies. The
 * type helper notes how much of a buffer was printed already, writes one line into the pipe and
 * matches a regex only against the newer output, so each check sees only what followed its own
 * command. The sequence opens, lists, joins, rejects a second join, leaves, closes and rejects a
 * second close. The JVM-wide streams and the host and port properties are restored in finally.
 */
package com.elnezo.gain.client.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.elnezo.gain.client.lobby.ILobby;
import com.elnezo.gain.server.TestGameServer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The console lobby typed at, line by line, against the running server (it logs in as user 'console'). */
class ConsoleLobbyClientTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * Write end of the pipe that becomes System.in; it is created before the console thread
	 * starts.
	 */
	private PipedOutputStream keys;
	/**
	 * Offset in the watched buffer where the current command's output begins.
	 */
	private int seen;

	/** Types a line, then waits for the pattern in what the tool prints after it; returns the match. */
	private Matcher type(String line, ByteArrayOutputStream from, String regex) throws Exception {
		seen = from.size();
		keys.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		keys.flush();
		// Up to 100 tries 100 ms apart, about ten seconds, matching the whole new tail each time
		// because output may arrive in pieces.
		for (int i = 0; i < 100; i++) {
			Matcher m = Pattern.compile(regex).matcher(from.toString().substring(seen));
			if (m.find())
				return m;
			Thread.sleep(100);
		}
		// fail throws, so the return below only completes the method.
		fail("after '" + line + "' no /" + regex + "/ in: " + from.toString().substring(seen));
		return null;
	}

	@Test
	void opensJoinsLeavesAndClosesGames() throws Exception {
		// The tool takes its server address from these properties; the port is the one the shared
		// test server listens on.
		System.setProperty(ILobby.SYSPROP_DEFAULT_CLIENT_HOST, "127.0.0.1");
		System.setProperty(ILobby.SYSPROP_DEFAULT_CLIENT_PORT, String.valueOf(URI.create(TestGameServer.baseUrl()).getPort()));
		InputStream in = System.in;
		PrintStream stdout = System.out, stderr = System.err;
		keys = new PipedOutputStream();
		try {
			// The streams are swapped before main starts, so the tool reads and prints through
			// them.
			System.setIn(new PipedInputStream(keys));
			System.setOut(new PrintStream(out, true));
			System.setErr(new PrintStream(err, true));
			Thread console = new Thread(() -> {
				try {
					ConsoleLobbyClient.main(new String[0]);
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
			});
			// Daemon, so a console still blocked on input cannot keep the JVM alive; the empty
			// handler drops any uncaught exception from it.
			console.setDaemon(true);
			console.setUncaughtExceptionHandler((t, e) -> { });
			console.start();

			// The reply to open is printed on stderr, and the new game id is taken from it.
			String id = type("open scenario8_7x7", err, "game opened : (\\S+)").group(1);
			// Pattern.quote keeps any regex characters in the id literal; the pattern matches the
			// rest of that game's line.
			String game = "gameId='" + Pattern.quote(id) + "'[^\\n]*";
			type("list", out, game + "players=\\[\\], description='a game'");
			type("join " + id + " 0", out, ">>");
			type("list", out, game + "players=\\[[^\\]]*console");
			// A second join of a game the user is already in must print a general error on stderr.
			type("join " + id, err, "E>general error");
			type("leave " + id, out, ">>");
			type("list", out, game + "players=\\[\\]");
			type("start", out, ">>");
			type("close " + id, out, ">>");
			// Closing an already closed game must report the server's 404.
			type("close " + id, err, "L> failed to send close:HTTP 404");
			// Only the two failures above may appear as E> or L> lines on stderr; any other error
			// line raises the count.
			assertEquals(2, err.toString().lines().filter(l -> l.startsWith("E>") || l.startsWith("L>")).count(), err.toString());
			// Closing the write end gives the console end of input.
			keys.close();
		} finally {
			System.setIn(in);
			System.setOut(stdout);
			System.setErr(stderr);
			System.clearProperty(ILobby.SYSPROP_DEFAULT_CLIENT_HOST);
			System.clearProperty(ILobby.SYSPROP_DEFAULT_CLIENT_PORT);
		}
	}
}
