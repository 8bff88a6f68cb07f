/*
 * Serves the assets-looks folder from a JDK HttpServer on a free port and points GoblinLookCache
 * at it. The served pool.json has its bundleBase rewritten to that port. The test checks that
 * every look named in the server's pool yields a folder with rig.json, that an unknown look is
 * refused, that refreshIndex removes a folder the index doesn't name, and that a bundle with one
 * flipped bit is refused without leaving anything behind.
 */
package com.elnezo.gbd.client.looks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The look cache against the look store folder served over HTTP, as any static file server serves it. */
class GoblinLookCacheTest {

	@Test
	void fetchesEveryLookOfTheServerPoolAndRefusesBadOrStaleBundles(@TempDir Path dir) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		http.createContext("/", exchange -> {
			// The request path, minus its leading slash, is resolved against the working
			// directory's assets-looks folder.
			Path file = Paths.get("assets-looks", exchange.getRequestURI().getPath().substring(1));
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			if (body != null && file.endsWith("pool.json")) // the store's index names the port this server got
				body = new String(body, StandardCharsets.UTF_8).replaceFirst("\"bundleBase\":\"[^\"]*\"", "\"bundleBase\":\"" + base + "\"")
						.getBytes(StandardCharsets.UTF_8);
			// Length -1 sends a 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			GoblinLookCache.Fetcher web = new GoblinLookCache.HttpFetcher();
			GoblinLookCache cache = new GoblinLookCache(dir.toFile(), base + "pool.json", web);
			JsonValue pool = new JsonReader().parse(Files.readString(Paths.get("gbd-server/server_data/looks/pool.json")));
			for (JsonValue look = pool.get("looks").child; look != null; look = look.next)
				assertTrue(new File(cache.ensure(look.name), "rig.json").isFile(), look.name);
			assertThrows(IOException.class, () -> cache.ensure("gob-9999"));

			// A folder beside the fetched ones that the refreshed index does not keep.
			File stale = new File(dir.toFile(), "gob-0001-0000000000000000");
			assertTrue(stale.mkdir());
			cache.refreshIndex();
			assertFalse(stale.exists());

			// Wraps the real fetcher and flips the low bit of the last byte of every .zip
			// response, leaving the index untouched.
			GoblinLookCache tampered = new GoblinLookCache(Files.createDirectory(dir.resolve("other")).toFile(), base + "pool.json", url -> {
				byte[] body = web.get(url);
				if (url.endsWith(".zip"))
					body[body.length - 1] ^= 1;
				return body;
			});
			IOException refused = assertThrows(IOException.class, () -> tampered.ensure("gob-0001"));
			assertTrue(refused.getMessage().contains("wrong content"), refused.getMessage());
			// The refused bundle leaves the second cache directory empty.
			assertEquals(0, dir.resolve("other").toFile().list().length);
		} finally {
			http.stop(0);
		}
	}
}
