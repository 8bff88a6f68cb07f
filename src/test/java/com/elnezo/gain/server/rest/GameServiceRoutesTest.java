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

	private static GameConfiguration config(String title) {
		return new GameConfiguration(title, "scenario8_7x7", false);
	}

	@Test
	void usersRegisterLogInAndSeeEachOthersPresence() throws Exception {
		GainRestClient ann = new GainRestClient(TestGameServer.baseUrl());
		assertEquals("OK", ann.registerUser("h8usr-ann", "pw").getStatus());
		assertEquals("ALREADY_EXISTS", ann.registerUser("h8usr-ann", "other").getStatus());
		assertNull(ann.login("h8usr-ann", "wrong").getToken());
		assertNotNull(ann.login("h8usr-ann", "pw").getToken());
		GainRestClient ben = TestGameServer.login("h8usr-ben", "pw");

		ann.sendHeartbeat("h8usr-ann");
		assertTrue(online(ben.getUserPresence("h8usr-ann")));
		assertFalse(online(ben.getUserPresence("h8usr-nobody")));
		assertEquals("OK", ben.getUser("h8usr-ann").getStatus());
		assertEquals("ERROR", ben.getUser("h8usr-nobody").getStatus());
	}

	@Test
	void lobbyCreatesListsInvitesChatsAndCloses() throws Exception {
		GainRestClient ann = TestGameServer.login("h8lob-ann", "pw");
		GainRestClient ben = TestGameServer.login("h8lob-ben", "pw");
		String gameId = ann.createGame("h8lob-ann", config("h8 lobby game"));
		assertTrue(ben.listGames().contains(gameId));
		assertEquals(List.of(gameId), ben.listGamesDetailed("h8lob-ben", "h8 lobby").stream()
				.map(g -> g.getGameId()).toList());
		// with auth on, the detailed listing is the token's user's: her private game without naming her
		String secret = ann.createGame("h8lob-ann", new GameConfiguration("h8 private game", "scenario8_7x7", true));
		assertEquals(List.of(secret), ann.listGamesDetailed(null, "h8 private").stream()
				.map(g -> g.getGameId()).toList());

		ann.sendInvite(gameId, "h8lob-ann", "h8lob-ben");
		ann.sendInvite(gameId, "h8lob-ann", "h8lob-ben"); // repeating it does nothing
		assertEquals(List.of(gameId), ben.getUserInvites("h8lob-ben").stream().map(GainInviteInfo::getGameId).toList());
		ben.deleteUserInvite("h8lob-ben", gameId);
		assertTrue(ben.getUserInvites("h8lob-ben").isEmpty());

		GainChatMessage first = ann.sendChatMessage(gameId, "h8lob-ann", "hello");
		ben.sendChatMessage(gameId, "h8lob-ben", "hi");
		assertEquals(List.of("h8lob-ann:hello", "h8lob-ben:hi"), chat(ann.getChatMessages(gameId, null)));
		assertEquals(List.of("h8lob-ben:hi"), chat(ann.getChatMessages(gameId, first.getId())));

		ben.joinGame(gameId, "h8lob-ben", "?");
		ben.leaveGame(gameId, "h8lob-ben");
		assertTrue(ben.listGamesDetailed("h8lob-ben", "h8 lobby").get(0).getPlayers().isEmpty());
		ann.closeGame(gameId);
		assertFalse(ben.listGames().contains(gameId));
	}

	@Test
	void playersJoinUntilFullAndReadTheirState() throws Exception {
		GainRestClient ann = TestGameServer.login("h8ply-ann", "pw");
		GainRestClient ben = TestGameServer.login("h8ply-ben", "pw");
		GainRestClient cid = TestGameServer.login("h8ply-cid", "pw");
		String gameId = ann.createGame("h8ply-ann", config("h8 play game"));
		String annPlayer = ann.joinGame(gameId, "h8ply-ann", "?");
		ben.joinGame(gameId, "h8ply-ben", "?");
		assertEquals(409, code(() -> cid.joinGame(gameId, "h8ply-cid", "?")));

		assertEquals(annPlayer, ann.getState(gameId, "h8ply-ann").getPlayerName());
		assertEquals(GamePhase.CANT_START, ann.getState(gameId, "h8ply-ann").getPhase());
		ann.keepAlive(gameId, "h8ply-ann");
		GainTurnStatus status = ben.getTurnStatus(gameId);
		assertEquals(2, status.getPlayers().size());
		assertTrue(status.isPlayerConnected(annPlayer));
		// no squad is ready, so the game cannot start
		assertEquals(400, code(() -> ann.startGame(gameId, "h8ply-ann")));
	}

	@Test
	void adminSeesGamesUsersConnectionsAndTerminates() throws Exception {
		GainRestClient ann = TestGameServer.login("h8adm-ann", "pw");
		String gameId = ann.createGame("h8adm-ann", config("h8 admin game"));
		ann.joinGame(gameId, "h8adm-ann", "?");
		ann.sendHeartbeat("h8adm-ann");
		GainRestClient admin = new GainRestClient(TestGameServer.baseUrl());

		assertTrue(admin.listAdminGames(KEY).getGames().stream().anyMatch(g -> g.getGameId().equals(gameId)));
		assertEquals(List.of("User:h8adm-ann"), admin.getAdminGame(gameId, KEY).getPlayers());
		assertTrue(admin.listAdminUsers(KEY).getUsers().stream().anyMatch(u -> u.getUsername().equals("h8adm-ann")));
		assertEquals("h8adm-ann", admin.getAdminUser("h8adm-ann", KEY).getUsername());
		assertFalse(admin.getUserAdminConnections("h8adm-ann", KEY).getConnections().isEmpty());
		assertTrue(admin.terminateAdminGame(gameId, "h8 stop", KEY).isSuccess());
		assertEquals("h8 stop", ann.getTurnStatus(gameId).getFinishReason());
	}

	@Test
	void securityRefusesNoTokenAnotherUserAndAWrongAdminKey() throws Exception {
		GainRestClient ann = TestGameServer.login("h8sec-ann", "pw");
		GainRestClient ben = TestGameServer.login("h8sec-ben", "pw");
		String gameId = ann.createGame("h8sec-ann", config("h8 security game"));
		ann.joinGame(gameId, "h8sec-ann", "?");
		GainRestClient anonymous = new GainRestClient(TestGameServer.baseUrl());

		assertEquals(401, code(() -> anonymous.listGames()));
		assertEquals(401, code(() -> anonymous.getUserPresence("h8sec-ann")));
		assertEquals(403, code(() -> ben.getUserInvites("h8sec-ann")));
		assertEquals(403, code(() -> ben.joinGame(gameId, "h8sec-ann", "?")));
		assertEquals(403, code(() -> ben.getState(gameId, "h8sec-ann")));
		assertEquals(403, code(() -> ann.listAdminGames("wrong-key")));
		assertEquals(403, code(() -> ann.listAdminUsers(null)));
	}

	private static int code(Executable call) {
		return assertThrows(GainRestRejectedException.class, call).getCode();
	}

	private static List<String> chat(List<GainChatMessage> messages) {
		return messages.stream().map(m -> m.getSender() + ":" + m.getText()).toList();
	}

	private static boolean online(GainPresenceResponse presence) {
		return GainJsonMapper.create().valueToTree(presence).get("online").asBoolean();
	}
}
