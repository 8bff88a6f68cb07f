/*
 * Exercises the server's REST routes through GainRestClient against the shared test server. It
 * covers registration and login, presence, the lobby (create, list, invite, chat, join, leave,
 * close), joining a game until it is full, and reading state. It also covers the admin routes
 * guarded by the admin key, and the refusals for a missing token, another user and a wrong key.
 * Each test uses its own user-name prefix. Refused calls become their HTTP status through code,
 * which expects GainRestRejectedException; chat and online reduce responses to plain values for
 * comparison.
 */
package com.elnezo.gain.server.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.client.rest.GainRestRejectedException;
import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.rest.GainChatMessage;
import com.elnezo.gain.shared.rest.GainInviteInfo;
import com.elnezo.gain.shared.rest.GainPresenceResponse;
import com.elnezo.gain.shared.rest.GainTurnStatus;
import com.elnezo.gain.shared.wire.GainJsonMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.List;

/** The game server's REST routes, through the running server and the project's own client. */
class GameServiceRoutesTest {

	private static final String KEY = TestGameServer.ADMIN_KEY;

	/**
	 * Every test game uses the same scenario; false here, while the private game below passes
	 * true.
	 */
	private static GameConfiguration config(String title) {
		return new GameConfiguration(title, "scenario8_7x7", false);
	}

	@Test
	void usersRegisterLogInAndSeeEachOthersPresence() throws Exception {
		GainRestClient ann = new GainRestClient(TestGameServer.baseUrl());
		assertEquals("OK", ann.registerUser("usr-ann", "pw").getStatus());
		// Registering an existing name again reports ALREADY_EXISTS instead of OK.
		assertEquals("ALREADY_EXISTS", ann.registerUser("usr-ann", "other").getStatus());
		// A wrong password gives a response without a token instead of an error.
		assertNull(ann.login("usr-ann", "wrong").getToken());
		assertNotNull(ann.login("usr-ann", "pw").getToken());
		GainRestClient ben = TestGameServer.login("usr-ben", "pw");

		// After ann's heartbeat ben sees her online; an unknown user is reported offline, not
		// refused.
		ann.sendHeartbeat("usr-ann");
		assertTrue(online(ben.getUserPresence("usr-ann")));
		assertFalse(online(ben.getUserPresence("usr-nobody")));
		assertEquals("OK", ben.getUser("usr-ann").getStatus());
		// getUser reports ERROR for a name that was never registered.
		assertEquals("ERROR", ben.getUser("usr-nobody").getStatus());
	}

	@Test
	void lobbyCreatesListsInvitesChatsAndCloses() throws Exception {
		GainRestClient ann = TestGameServer.login("lob-ann", "pw");
		GainRestClient ben = TestGameServer.login("lob-ben", "pw");
		String gameId = ann.createGame("lob-ann", config("lobby game"));
		assertTrue(ben.listGames().contains(gameId));
		assertEquals(List.of(gameId), ben.listGamesDetailed("lob-ben", "lobby").stream()
				.map(g -> g.getGameId()).toList());
		// with auth on, the detailed listing is the token's user's: her private game without naming her
		String secret = ann.createGame("lob-ann", new GameConfiguration("private game", "scenario8_7x7", true));
		assertEquals(List.of(secret), ann.listGamesDetailed(null, "private").stream()
				.map(g -> g.getGameId()).toList());

		ann.sendInvite(gameId, "lob-ann", "lob-ben");
		// The second identical invite must still leave exactly one invite for ben.
		ann.sendInvite(gameId, "lob-ann", "lob-ben"); // repeating it does nothing
		assertEquals(List.of(gameId), ben.getUserInvites("lob-ben").stream().map(GainInviteInfo::getGameId).toList());
		ben.deleteUserInvite("lob-ben", gameId);
		assertTrue(ben.getUserInvites("lob-ben").isEmpty());

		GainChatMessage first = ann.sendChatMessage(gameId, "lob-ann", "hello");
		ben.sendChatMessage(gameId, "lob-ben", "hi");
		assertEquals(List.of("lob-ann:hello", "lob-ben:hi"), chat(ann.getChatMessages(gameId, null)));
		// Passing the first message's id returns only the messages after it.
		assertEquals(List.of("lob-ben:hi"), chat(ann.getChatMessages(gameId, first.getId())));

		ben.joinGame(gameId, "lob-ben", "?");
		ben.leaveGame(gameId, "lob-ben");
		// get(0) is this game, which the earlier lobby listing showed to be ben's only one; after
		// his leave it has no players.
		assertTrue(ben.listGamesDetailed("lob-ben", "lobby").get(0).getPlayers().isEmpty());
		ann.closeGame(gameId);
		// A closed game drops out of the plain listing.
		assertFalse(ben.listGames().contains(gameId));
	}

	@Test
	void playersJoinUntilFullAndReadTheirState() throws Exception {
		GainRestClient ann = TestGameServer.login("ply-ann", "pw");
		GainRestClient ben = TestGameServer.login("ply-ben", "pw");
		GainRestClient cid = TestGameServer.login("ply-cid", "pw");
		String gameId = ann.createGame("ply-ann", config("play game"));
		// joinGame returns the player name, which getState must report back for ann.
		String annPlayer = ann.joinGame(gameId, "ply-ann", "?");
		ben.joinGame(gameId, "ply-ben", "?");
		// With two players already in, a third join is refused with 409.
		assertEquals(409, code(() -> cid.joinGame(gameId, "ply-cid", "?")));

		assertEquals(annPlayer, ann.getState(gameId, "ply-ann").getPlayerName());
		// The phase stays CANT_START while no squad is ready.
		assertEquals(GamePhase.CANT_START, ann.getState(gameId, "ply-ann").getPhase());
		// After keepAlive, the turn status lists ann's player as connected.
		ann.keepAlive(gameId, "ply-ann");
		GainTurnStatus status = ben.getTurnStatus(gameId);
		assertEquals(2, status.getPlayers().size());
		assertTrue(status.isPlayerConnected(annPlayer));
		// no squad is ready, so the game cannot start
		assertEquals(400, code(() -> ann.startGame(gameId, "ply-ann")));
	}

	@Test
	void adminSeesGamesUsersConnectionsAndTerminates() throws Exception {
		GainRestClient ann = TestGameServer.login("adm-ann", "pw");
		String gameId = ann.createGame("adm-ann", config("admin game"));
		ann.joinGame(gameId, "adm-ann", "?");
		ann.sendHeartbeat("adm-ann");
		// The admin client has no login; the admin routes are reached with the key alone.
		GainRestClient admin = new GainRestClient(TestGameServer.baseUrl());

		assertTrue(admin.listAdminGames(KEY).getGames().stream().anyMatch(g -> g.getGameId().equals(gameId)));
		// Players are listed as User:<name>.
		assertEquals(List.of("User:adm-ann"), admin.getAdminGame(gameId, KEY).getPlayers());
		assertTrue(admin.listAdminUsers(KEY).getUsers().stream().anyMatch(u -> u.getUsername().equals("adm-ann")));
		assertEquals("adm-ann", admin.getAdminUser("adm-ann", KEY).getUsername());
		// The heartbeat above gives ann at least one connection.
		assertFalse(admin.getUserAdminConnections("adm-ann", KEY).getConnections().isEmpty());
		assertTrue(admin.terminateAdminGame(gameId, "stop", KEY).isSuccess());
		// The reason given to terminate comes back as the turn status's finish reason.
		assertEquals("stop", ann.getTurnStatus(gameId).getFinishReason());
	}

	@Test
	void securityRefusesNoTokenAnotherUserAndAWrongAdminKey() throws Exception {
		GainRestClient ann = TestGameServer.login("sec-ann", "pw");
		GainRestClient ben = TestGameServer.login("sec-ben", "pw");
		String gameId = ann.createGame("sec-ann", config("security game"));
		ann.joinGame(gameId, "sec-ann", "?");
		GainRestClient anonymous = new GainRestClient(TestGameServer.baseUrl());

		// Without a token the server refuses with 401; with another user's name or a wrong or
		// missing admin key, it refuses with 403.
		assertEquals(401, code(() -> anonymous.listGames()));
		assertEquals(401, code(() -> anonymous.getUserPresence("sec-ann")));
		assertEquals(403, code(() -> ben.getUserInvites("sec-ann")));
		assertEquals(403, code(() -> ben.joinGame(gameId, "sec-ann", "?")));
		assertEquals(403, code(() -> ben.getState(gameId, "sec-ann")));
		assertEquals(403, code(() -> ann.listAdminGames("wrong-key")));
		assertEquals(403, code(() -> ann.listAdminUsers(null)));
	}

	private static int code(Executable call) {
		// assertThrows returns the thrown exception, whose code is the HTTP status of the refusal.
		return assertThrows(GainRestRejectedException.class, call).getCode();
	}

	private static List<String> chat(List<GainChatMessage> messages) {
		// Each message becomes sender:text, for example lob-ann:hello.
		return messages.stream().map(m -> m.getSender() + ":" + m.getText()).toList();
	}

	private static boolean online(GainPresenceResponse presence) {
		// Reads the online field of the response's JSON form as GainJsonMapper writes it.
		return GainJsonMapper.create().valueToTree(presence).get("online").asBoolean();
	}
}
