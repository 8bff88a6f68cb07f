/*
 * Starts a DesktopFilesWatcher on a temporary folder with two handlers. A LinksHandler feeds a
 * lobby made as a dynamic proxy that queues each openGameLink argument, and a TweaksHandler serves
 * the tweaks group watchertest. A link written to links.txt must reach the lobby, and the file
 * must be emptied afterwards. An edit to the tweaks file written at start must change the live
 * tweak value.
 */
package com.elnezo.hexgain.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.client.lobby.GuiLobby;
import com.elnezo.gain.infra.GainTweaks;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The desktop settings folder: a deep link written to links.txt and an edited tweaks file reach the game. */
class DesktopFilesWatcherTest {

	@Test
	void deepLinkOpensTheGameAndEditedTweaksAreReadBack(@TempDir Path dir) throws Exception {
		BlockingQueue<String> links = new LinkedBlockingQueue<>();
		// The proxy answers every call with null, and openGameLink is the only call whose argument
		// it records.
		GuiLobby lobby = (GuiLobby) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GuiLobby.class},
				(p, m, a) -> {
					if ("openGameLink".equals(m.getName()))
						links.add((String) a[0]);
					return null;
				});
		DesktopFilesWatcher watcher = new DesktopFilesWatcher();
		watcher.startWatcher(dir);
		watcher.registerHandler("links.txt", new LinksHandler(lobby));
		// The tweak is set before its handler is registered, and the file written at start is
		// expected to carry it with value 1.
		GainTweaks.getSafe("watchertest").put("speed", "1");
		watcher.registerHandler("watchertest.tweaks.xml", new TweaksHandler(dir.resolve("watchertest.tweaks.xml").toString(), "watchertest"));

		Files.writeString(dir.resolve("links.txt"), "shmadzk://host/games/Game:7\n");
		assertEquals("shmadzk://host/games/Game:7", links.poll(20, TimeUnit.SECONDS));
		// The watcher empties links.txt on its own thread, so its size is polled for up to 5
		// seconds (50 × 100 ms).
		for (int i = 0; i < 50 && Files.size(dir.resolve("links.txt")) > 0; i++)
			Thread.sleep(100);
		assertEquals(0, Files.size(dir.resolve("links.txt")), "a link is read once");

		Path tweaks = dir.resolve("watchertest.tweaks.xml");
		assertTrue(Files.readString(tweaks).contains("speed"), "the tweaks in use are written at start");
		// Only the value attribute changes, from 1 to 2, and the loop then waits up to 20 seconds
		// (200 × 100 ms) for the tweak to be read back.
		Files.writeString(tweaks, Files.readString(tweaks).replace("value=\"1\"", "value=\"2\""));
		for (int i = 0; i < 200 && !"2".equals(GainTweaks.getSafe("watchertest").getProperty("speed")); i++)
			Thread.sleep(100);
		assertEquals("2", GainTweaks.getSafe("watchertest").getProperty("speed"));
	}
}
