/*
 * Starts robot clients and invites them to private games opened by a host user who never joins,
 * then watches the games through the host's REST client. In the first test, two simple robots play
 * until the turn counter reaches 4; the game is then terminated and must read FINISHED. The second
 * test pairs a simple robot with the bridge player, which writes its turn state and status as
 * files under a temporary playtests folder and reads orders from a file. The test parses the
 * state, writes orders, and checks both the result file for each order and that the turn moves on.
 */
package com.elnezo.gbd.client.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gain.shared.game.GameConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Robot clients invited to a private game: they join, commit their squads, start it and play. */
class GbdRobotsTest {

	private static final String HOST = "rob-host";

	/** A private game opened by a user who does not play, with the given robots invited. */
	private static String inviteRobots(GainRestClient host, String... robots) throws Exception {
		// Private game by the host; the host only invites and never joins.
		String game = host.createGame(HOST, new GameConfiguration("robots", "scenario8_7x7", true));
		for (String robot : robots) {
			// Robots are invited by their User: key.
			host.sendInvite(game, HOST, "User:" + robot);
		}
		return game;
	}

	@Test
	void invitedSimpleRobotsPlayTurnsUntilTheGameIsTerminated() throws Exception {
		TestRobots.start("RobotA", GbdSimpleAIPlayer.class);
		TestRobots.start("RobotB", GbdSimpleAIPlayer.class);
		GainRestClient host = TestGameServer.login(HOST, TestRobots.PASSWORD);
		String game = inviteRobots(host, "RobotA", "RobotB");

		// the turn number moves on only when both robots have submitted
		assertTrue(TestRobots.await(90, () -> host.getTurnStatus(game).getTurn() >= 4), "robots did not play 3 turns");
		host.terminateAdminGame(game, "test over", TestGameServer.ADMIN_KEY);
		assertEquals("FINISHED", host.getAdminGame(game, TestGameServer.ADMIN_KEY).getPhase());
	}

	@Test
	void sparringBridgeExecutesTheOrdersFileAndRejectsBadOrders(@TempDir Path playtests) throws Exception {
		// The bridge reads these properties to locate its playtests folder and brain.
		System.setProperty("gbd.playtests.dir", playtests.toString());
		System.setProperty("gbd.robot.brain", "sparring_bot");
		TestRobots.start("RobotA", GbdSimpleAIPlayer.class);
		TestRobots.start("RobotBridge", GbdLlmBridgePlayer.class);
		GainRestClient host = TestGameServer.login(HOST, TestRobots.PASSWORD);
		String game = inviteRobots(host, "RobotA", "RobotBridge");
		// Game id with colons turned into underscores and lowercased, then the robot name;
		// Game:AB12 gives matches/game_ab12/RobotBridge.
		Path dir = playtests.resolve("matches").resolve(game.replace(":", "_").toLowerCase()).resolve("RobotBridge");
		Path status = dir.resolve("status.json");
		// Waits until status.json exists and reports the bridge waiting for orders.
		assertTrue(TestRobots.await(60, () -> Files.exists(status) && read(status).contains("\"waiting_for_orders\": true")),
				"no turn state written");
		String state = read(dir.resolve("turn_1_state.txt"));
		assertTrue(state.contains("AWAITING TURN 1 DEPLOYMENT ORDERS"), state);

		// two reserve goblins to the first two deployment cells that are not our chalk circle
		List<String> goblins = all(Pattern.compile("Goblin ID:(\\d+)"), state);
		// Captures the comma-separated cell list inside the deployment zone's brackets.
		Matcher dz = Pattern.compile("Deployment Zone Cells \\(\\d+ cells available\\):\\s*\\[([^\\]]*)\\]").matcher(state);
		assertTrue(dz.find());
		// The first friendly chalk circle cell is left out of the candidate cells.
		String circle = all(Pattern.compile("FRIENDLY Chalk Circle at Cell:(\\d+)"), state).get(0);
		List<String> cells = new ArrayList<>();
		for (String c : dz.group(1).split(",\\s*")) {
			if (!c.equals(circle)) {
				cells.add(c);
			}
		}
		// A header comment, two DEPLOY orders, a MOVE for goblin 99999, which must be rejected,
		// and the unknown order BURN.
		String orders = "# turn 1\n\nDEPLOY " + goblins.get(0) + " " + cells.get(0) + "\nDEPLOY " + goblins.get(1) + " "
				+ cells.get(1) + "\nMOVE 99999 3\nBURN\n";
		Files.write(dir.resolve("turn_1_orders.txt"), orders.getBytes(StandardCharsets.UTF_8));

		Path result = dir.resolve("turn_1_result.txt");
		// The result file appears once the bridge has run the orders.
		assertTrue(TestRobots.await(30, () -> Files.exists(result)), "orders not executed");
		String executed = read(result);
		assertTrue(executed.contains("DEPLOY " + goblins.get(0) + " -> " + cells.get(0) + " : MoveResponseLegal"), executed);
		assertTrue(executed.contains("DEPLOY " + goblins.get(1) + " -> " + cells.get(1) + " : MoveResponseLegal"), executed);
		// The bad MOVE and BURN lines are each reported and rejected.
		assertTrue(executed.contains("ORDER REJECTED: Goblin 99999 is DEAD or not on board! (MOVE 99999 3)"), executed);
		assertTrue(executed.contains("UNKNOWN / MALFORMED ORDER: BURN"), executed);
		// The turn moves past 1 only after the bridge has submitted.
		assertTrue(TestRobots.await(30, () -> host.getTurnStatus(game).getTurn() >= 2), "turn 1 not submitted");
		// The bridge's status then shows turn 2.
		assertTrue(TestRobots.await(30, () -> read(status).contains("\"turn\": 2")), "turn 2 state not written");
		host.terminateAdminGame(game, "test over", TestGameServer.ADMIN_KEY);
	}

	private static String read(Path p) throws Exception {
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}

	private static List<String> all(Pattern p, String text) {
		// Collects group 1 of every match, in text order.
		List<String> found = new ArrayList<>();
		Matcher m = p.matcher(text);
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}
}
