/*
 * Drives one single-player goal from start to a started game against the shared test server. A
 * robot client is started and the user is logged in through a GUI-style lobby client. A
 * SinglePlayerReconciler then runs the goal while the test keeps refreshing the lobby's game list,
 * which feeds the attached squad committer. Once the reconciler reports it is no longer active,
 * the test checks three things: the last reported status is READY, the server phase is STARTED,
 * and the user's player was activated once. The game is then terminated with the admin key.
 */
package com.elnezo.gain.client.lobby.singleplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.SimpleLobby;
import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gbd.client.ai.GbdSimpleAIPlayer;
import com.elnezo.gbd.client.ai.TestRobots;
import com.elnezo.gbd.client.lobby.GbdSquadCommitter;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A single player goal against a robot client, reconciled against the running server. */
class SinglePlayerReconcilerTest {

	@Test
	void bringsTheGoalFromOpenToStartedWithTheInvitedRobot() throws Exception {
		String user = "sp-user", robot = "RobotSp";
		// The robot client named as the goal's opponent is running before the goal invites it.
		TestRobots.start(robot, GbdSimpleAIPlayer.class);
		TestRobots.seedGoblins(user);
		SimpleLobby lobby = new SimpleLobby();
		lobby.setUser(user);
		lobby.setPassword(TestRobots.PASSWORD);
		GainLobbyClient lobbyClient = new GainLobbyClient(lobby);
		lobbyClient.connect();
		// the GUI lobby's squad commit, fed by its game list refresh below
		GbdSquadCommitter.attach(lobbyClient, null);

		// CopyOnWriteArrayList lets the callbacks add entries while the test thread reads or
		// prints the lists.
		List<SinglePlayerStatus> statuses = new CopyOnWriteArrayList<>();
		List<String> activated = new CopyOnWriteArrayList<>();
		// activate is overridden to record the player id instead of opening a game window; the
		// list must end up holding the single id Player:User:<user>:<gameId>.
		RestSinglePlayerServer server = new RestSinglePlayerServer(lobbyClient, null) {
			@Override
			public void activate(String gameId, String playerId) {
				activated.add(playerId); // entering the game window is the GUI's part
			}
		};
		SinglePlayerReconciler reconciler = new SinglePlayerReconciler(server, statuses::add,
				System::currentTimeMillis, 250, 30000);
		SinglePlayerGoal goal = reconciler.start(user, robot, "single ", "scenario8_7x7");
		try {
			// Each poll calls listGames first, because the squad commit is fed by that refresh;
			// the failure message shows every status reported so far.
			assertTrue(TestRobots.await(40, () -> {
				lobbyClient.listGames();
				return !reconciler.isActive();
			}), "goal still active: " + statuses);
		} finally {
			// The reconciler is shut down even when the wait fails or times out.
			reconciler.shutdown();
		}

		// The final state is read from the last reported status, with the whole status list as the
		// failure message.
		SinglePlayerStatus last = statuses.get(statuses.size() - 1);
		assertEquals(SinglePlayerStatus.State.READY, last.getState(), statuses.toString());
		String gameId = goal.getGameId();
		assertEquals("STARTED", lobbyClient.getRestClient().getTurnStatus(gameId).getPhase());
		assertEquals(List.of("Player:User:" + user + ":" + gameId), activated);
		lobbyClient.getRestClient().terminateAdminGame(gameId, "test over", TestGameServer.ADMIN_KEY);
	}
}
