/*
 * Exercises the lobby's non-visual jobs against the running test server. A background refresh loop
 * is built around a proxied lobby model; its connection callbacks and opened game ids go into one
 * shared queue, and its latest game list goes into a volatile field. The first test opens, joins,
 * leaves and closes a game between two users and checks the join/leave sign each one sees. The
 * second points the loop at a port with no server and checks version verdicts. The third covers
 * the server list's parsing and limits, and the fourth reads the friends board text. Tests read
 * the queue with ten-second polls, so each expected event must arrive before that poll times out.
 */
package com.elnezo.gbd.client.lobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.client.GainContext;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.GainServerAddress;
import com.elnezo.gain.client.lobby.GuiLobby;
import com.elnezo.gain.client.lobby.ILobbyClientListener;
import com.elnezo.gain.client.lobby.SimpleLobby;
import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gain.shared.commands.lobby.GainInviteMessage;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;
import com.elnezo.gain.shared.rest.GainProtocolResponse;
import com.elnezo.hexgain.client.lobby.LobbyRefresh;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The lobby's jobs that rest on code rather than pixels, against the running server. */
class GbdLobbyJobsTest {

	/**
	 * Filled by the lobby proxy with the callback names "onConnected" and "onConnectionFailed",
	 * and by the client listener with opened game ids, in arrival order; a poll that times out
	 * returns null and fails the assertEquals that reads it.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	/**
	 * Replaced whole by onSetGames each time the refresh loop lists games, while the test thread
	 * reads it, hence volatile; stays null until the first listing.
	 */
	private volatile List<GainGameInfoMessage> games;

	/** The lobby refresh loop on a lobby model for the user, reporting its connection events. */
	private GainLobbyClient refreshed(String user, int port) {
		SimpleLobby model = new SimpleLobby();
		model.setUser(user);
		model.setPassword("pw");
		model.setServer(new GainServerAddress("localhost", port));
		// The proxy answers the flag methods so the loop authenticates and polls games without a
		// window, and records the two connection callbacks. Other methods declared on GuiLobby
		// itself return null, and inherited methods are forwarded to the SimpleLobby model, which
		// supplies user, password and server.
		GuiLobby lobby = (GuiLobby) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GuiLobby.class}, (p, m, a) -> {
			switch (m.getName()) {
			case "authenticated": case "canPollGames": return true;
			case "shouldSelfActivate": return false;
			case "onConnected": case "onConnectionFailed": events.add(m.getName()); return null;
			default: return m.getDeclaringClass() == GuiLobby.class ? null : m.invoke(model, a);
			}
		});
		GainLobbyClient client = new GainLobbyClient(lobby);
		client.addListener(new ILobbyClientListener() {
			@Override public void onInvite(GainInviteMessage msg) { }
			@Override public void onSetGames(List<GainGameInfoMessage> list) { games = list; }
			@Override public void onGameOpened(String gameId) { events.add(gameId); }
		});
		// Every boolean method of this context answers true and everything else answers null, so
		// each boolean check the refresh loop makes on it passes.
		GainContext active = (GainContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GainContext.class},
				(p, m, a) -> m.getReturnType() == boolean.class ? true : null);
		// The loop is never stopped, so the thread is a daemon and does not keep the JVM alive
		// after the tests.
		Thread refresh = new Thread(new LobbyRefresh(lobby, active, client), "LobbyRefresh " + user);
		refresh.setDaemon(true);
		refresh.start();
		return client;
	}

	private static GainGameInfoMessage find(List<GainGameInfoMessage> list, String gameId) {
		// A null list, as before the first refresh, gives null just like a missing game, so
		// callers can poll without a separate check.
		return list == null ? null : list.stream().filter(g -> g.getGameId().equals(gameId)).findFirst().orElse(null);
	}

	private static String sign(GainGameInfoMessage game, String user) {
		// Only the text after the last newline is kept, that is the sign's last line, such as
		// "join" or "leave".
		String text = GbdLobby.formatGameSignText(game, game.getPlayerIdFromGame(user), user);
		return text.substring(text.lastIndexOf('\n') + 1);
	}

	@Test
	void connectsChecksVersionsOpensJoinsLeavesAndCloses() throws Exception {
		int port = URI.create(TestGameServer.baseUrl()).getPort();
		GainLobbyClient ann = refreshed("lobbyAnn", port);
		assertEquals("onConnected", events.poll(10, TimeUnit.SECONDS));
		GainProtocolResponse protocol = ann.getRestClient().getProtocol();
		// Checks the server's protocol number and game protocol string against the app's own; this
		// server gives MATCH.
		assertEquals(GbdVersionSign.Verdict.MATCH, GbdVersionSign.compare(protocol.getProtocol(), protocol.getGameProtocol()));

		ann.openGame(new GameConfiguration("lobbyAnn's Game", "scenario8_7x7", false));
		// The id of the game just opened arrives through onGameOpened on the same queue.
		String gameId = events.poll(10, TimeUnit.SECONDS);
		ann.sendJoinSignal(gameId, "?");
		// Ben uses a plain SimpleLobby set up in an instance initializer and connects directly,
		// with no refresh loop, so his game list is fetched by hand.
		GainLobbyClient ben = new GainLobbyClient(new SimpleLobby() {{ setUser("lobbyBen"); setPassword("pw");
			setServer(new GainServerAddress("localhost", port)); }});
		ben.connect();
		GainGameInfoMessage seen = find(ben.getRestClient().listGamesDetailed("lobbyBen"), gameId);
		assertEquals("join", sign(seen, "lobbyBen"));
		ben.sendJoinSignal(gameId, "?");
		// Waits up to 50 × 100 ms = 5 s until the refreshed list holds the game with both players;
		// only then does Ann's sign read "leave".
		for (int i = 0; i < 50 && (find(games, gameId) == null || find(games, gameId).getPlayers().size() < 2); i++)
			Thread.sleep(100); // the refresh loop lists the games every second
		assertEquals("leave", sign(find(games, gameId), "lobbyAnn"));
		ben.leaveGame(gameId);
		// After Ben leaves, only Ann remains in the game.
		assertEquals(1, find(ann.getRestClient().listGamesDetailed("lobbyAnn"), gameId).getPlayers().size());
		ann.closeGame(gameId);
		assertEquals(null, find(ann.getRestClient().listGamesDetailed("lobbyAnn"), gameId));
	}

	@Test
	void aDeadServerFailsTheConnectionAndOtherVersionsAreNamed() throws Exception {
		// Nothing listens on port 1, so the loop reports onConnectionFailed.
		refreshed("lobbyNobody", 1);
		assertEquals("onConnectionFailed", events.poll(10, TimeUnit.SECONDS));
		// Worked verdicts: protocol 5 against "gbd-wire-v14" asks to update the app, 4 against v13
		// to update the server, 4 against v15 to update the app, and a string not of the wire form
		// is UNKNOWN.
		assertEquals(GbdVersionSign.Verdict.UPDATE_APP, GbdVersionSign.compare(5, "gbd-wire-v14"));
		assertEquals(GbdVersionSign.Verdict.UPDATE_SERVER, GbdVersionSign.compare(4, "gbd-wire-v13"));
		assertEquals(GbdVersionSign.Verdict.UPDATE_APP, GbdVersionSign.compare(4, "gbd-wire-v15"));
		assertEquals(GbdVersionSign.Verdict.UNKNOWN, GbdVersionSign.compare(4, "chess-1"));
	}

	@Test
	void serverListKeepsTheDefaultFirstAndRefusesBadOrTooManyServers() {
		// The default comes first; its duplicate in the saved text is dropped, and " b " is
		// trimmed and given port 8080.
		GbdServerList list = new GbdServerList("localhost:18110", "a:1,localhost:18110, b ");
		assertEquals(List.of("localhost:18110", "a:1", "b:8080"), list.entries());
		// Adding an address already listed returns it without a second copy, as the serialized
		// text below shows.
		assertEquals("a:1", list.add(GbdServerList.address("a", "1")));
		assertEquals("c:9", list.add(GbdServerList.address(" c ", "9")));
		// The serialized form leaves out the default.
		assertEquals("a:1,b:8080,c:9", list.serialize());
		assertEquals("b:8080", GbdServerList.format(GbdServerList.parse(new GbdServerList("localhost:18110", list.serialize()).entries().get(2))));
		// A host that already has a port, a port above 65535 and a URL-like entry are all refused.
		assertThrows(IllegalArgumentException.class, () -> GbdServerList.address("d:1", "8080"));
		assertThrows(IllegalArgumentException.class, () -> GbdServerList.address("d", "70000"));
		assertThrows(IllegalArgumentException.class, () -> GbdServerList.parse("http://d"));
		list.add(GbdServerList.address("d", "1"));
		list.add(GbdServerList.address("e", "1"));
		// With the default, a, b, c, d and e the list holds six entries, and adding a seventh
		// throws.
		assertThrows(IllegalArgumentException.class, () -> list.add(GbdServerList.address("f", "1")));
	}

	@Test
	void friendsBoardTellsWhoPlaysWhoIsOnlineInvitesAndChat() throws Exception {
		GainRestClient eve = TestGameServer.login("friendEve", "pw"), fay = TestGameServer.login("friendFay", "pw");
		GainRestClient gus = TestGameServer.login("friendGus", "pw");
		// Before Eve shares any game or has friends, the board opens with the "Play with friends"
		// text.
		assertTrue(GbdFriendsDialog.describe("host", eve, "friendEve").startsWith("Play with friends"));
		String shared = eve.createGame("friendEve", new GameConfiguration("friends game", "scenario8_7x7", false));
		eve.joinGame(shared, "friendEve", "?");
		fay.joinGame(shared, "friendFay", "?");
		fay.sendHeartbeat("friendFay");
		fay.sendChatMessage(shared, "friendFay", "hi eve");
		String other = gus.createGame("friendGus", new GameConfiguration("gus game", "scenario8_7x7", true));
		gus.sendInvite(other, "friendGus", "friendEve");
		String board = GbdFriendsDialog.describe("host", eve, "friendEve");
		// Fay shows as online after her heartbeat, Gus's invite names his game id, and Fay's chat
		// line comes last.
		assertEquals("Friends on host:\nfriendFay (online)\nfriendGus invites you to " + other + "\nfriendFay: hi eve", board);
		assertTrue(eve.getUserPresence("friendEve").isOnline(), "the board sends the user's heartbeat");
	}
}
