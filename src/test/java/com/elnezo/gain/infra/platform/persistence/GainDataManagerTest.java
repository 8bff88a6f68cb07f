/*
 * Runs the same three scenarios against each GainDataManager implementation: one in memory, and
 * one backed by Redis on the test port. Keys carry a random UUID so that one run's keys do not
 * clash with other data in a shared store. The scenarios cover stored objects with prefix listing,
 * removal and archiving; hashes, expiring strings, capped lists and counters; and the exclusion of
 * named locks. The first two scenarios remove the keys they wrote.
 */
package com.elnezo.gain.infra.platform.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.infra.platform.persistence.jedis.GainDataManagerJedis;
import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gain.server.UserRecord;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gbd.server.GbdGame;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Both stores the server runs on: in memory, and a real Redis (server.redis.port, default 6390). */
class GainDataManagerTest {

	/**
	 * Builds a new instance of each implementation on every call, so each parameterized run gets
	 * its own manager.
	 */
	static Stream<GainDataManager> managers() {
		return Stream.of(new GainDataManagerInMemory(),
				new GainDataManagerJedis("127.0.0.1", TestGameServer.REDIS_PORT));
	}

	/**
	 * For example, unique("User:") gives User:store-<uuid>.
	 */
	private static String unique(String prefix) {
		return prefix + "store-" + UUID.randomUUID();
	}

	@ParameterizedTest
	@MethodSource("managers")
	void storesUsersAndGamesAndArchivesThem(GainDataManager store) throws Exception {
		String prefix = unique("User:");
		String userKey = prefix + "-ann";
		UserRecord user = new UserRecord(userKey);
		user.setPasswordHash(UserRecord.hashPassword("pw"));
		store.set(userKey, user);
		assertTrue(store.get(userKey, UserRecord.class).checkPassword("pw"));
		// Only this one user key starts with the unique prefix, so the listing is exactly that
		// key.
		assertEquals(List.of(userKey), store.getKeysByPrefix(prefix));
		// remove returns the number of keys it removed, 1 here.
		assertEquals(1L, store.remove(userKey));
		// Reading a missing key throws GainNameNotBoundException instead of returning null.
		assertThrows(GainNameNotBoundException.class, () -> store.get(userKey, UserRecord.class));

		// a game as the server creates it, under a name of its own (the store may be shared)
		TestGameServer.baseUrl(); // game class and server data folder
		String gameId = unique("Game:");
		GbdGame game = new GbdGame(gameId, new GameConfiguration("stored", "scenario8_7x7", false));
		// With one player added, the players comparison below is not between two empty lists.
		game.addPlayer("store-ann", "?");
		try {
			store.set(gameId, game);
			GbdGame back = store.get(gameId, GbdGame.class);
			assertEquals(game.getPlayers(), back.getPlayers());
			assertEquals(game.getPhase(), back.getPhase());
			// After archive, the key is gone under its own name and exists under the archive
			// prefix.
			store.archive(gameId, "GameArchive:");
			assertFalse(store.exists(gameId));
			assertTrue(store.exists("GameArchive:" + gameId));
		} finally {
			// Only the archived copy needs removing; the original name was already moved.
			store.remove("GameArchive:" + gameId);
		}
	}

	@ParameterizedTest
	@MethodSource("managers")
	void keepsInvitesTokensChatAndCounters(GainDataManager store) throws Exception {
		String key = unique("");
		// Two fields are set, so deleting one returns 1 and leaves only Game:2.
		store.hset(key + ":invites", "Game:1", "a");
		store.hset(key + ":invites", "Game:2", "b");
		assertEquals(1L, store.hdel(key + ":invites", "Game:1"));
		assertEquals(Map.of("Game:2", "b"), store.hgetAll(key + ":invites"));

		// The token expires after one second, so after the 1.5 s sleep below it reads as null.
		store.setString(key + ":token", "ann", 1);
		assertEquals("ann", store.getString(key + ":token"));
		// Five pushes with a cap of 3 keep only the last three, in push order: m2, m3, m4.
		for (int i = 0; i < 5; i++) {
			store.listPush(key + ":chat", "m" + i, 3);
		}
		// The range 0 to -1 returns the whole list.
		assertEquals(List.of("m2", "m3", "m4"), store.listRange(key + ":chat", 0, -1));
		// A counter that does not exist yet increments to 1, then to 2.
		assertEquals(1L, store.increment(key + ":seq"));
		assertEquals(2L, store.increment(key + ":seq"));
		Thread.sleep(1500);
		assertNull(store.getString(key + ":token"));
		// The expired token needs no removal.
		for (String k : List.of(":invites", ":chat", ":seq")) {
			store.remove(key + k);
		}
	}

	@ParameterizedTest
	@MethodSource("managers")
	void aLockIsExclusiveUntilReleased(GainDataManager store) throws Exception {
		String name = unique("");
		// held is taken first, so the async task blocks inside lock(name) until held is released.
		NamedLock held = store.lock(name);
		CompletableFuture<Boolean> other = CompletableFuture.supplyAsync(() -> {
			store.release(store.lock(name));
			return true;
		});
		// After 300 ms the other task must still be waiting, which shows the lock is exclusive.
		Thread.sleep(300);
		assertFalse(other.isDone());
		store.release(held);
		// Once held is released, the other task must take and release the lock within 5 seconds.
		assertTrue(other.get(5, TimeUnit.SECONDS));
	}
}
