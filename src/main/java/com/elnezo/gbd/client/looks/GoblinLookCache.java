package com.elnezo.gbd.client.looks;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The on-disk store of looks. Looks are content-addressed bundles: the index at
 * {@code gbd.looks.index} maps a look id to its bundle's file name, which carries a 16-hex
 * content-hash suffix, so "already cached" is "the bundle's directory exists" and a changed look
 * is a new name. Bundles are fetched lazily, on demand.
 *
 * A bundle unpacks into {@code <dir>/<bundle-stem>.part} and only a complete unpack is renamed
 * into place. A leftover {@code .part} directory is not in the index, so the next index refresh
 * removes it.
 */
public class GoblinLookCache {

	/**
	 * Named by the simple class name, not the fully qualified one.
	 */
	private static final Logger logger = LoggerFactory.getLogger(GoblinLookCache.class.getSimpleName());

	/** The local look cache directory, set by the launcher. */
	public static final String SYSPROP_DIR = "gbd.looks.dir";
	/** The look index URL, set by the launcher; when absent the public store. */
	public static final String SYSPROP_INDEX_URL = "gbd.looks.index";
	/** The public look store's index. */
	public static final String INDEX_URL = "https://looks.example/pool.json";

	/**
	 * Created once by get(); the first call's system properties win and later changes are ignored.
	 */
	private static GoblinLookCache instance;

	private final File dir;
	private final String indexUrl;
	private final Fetcher fetcher;
	/** look id to bundle file name, null until refreshIndex succeeds. */
	private Map<String, String> bundles;
	private String bundleBase;

	/** Fetches the bytes behind a URL. */
	public interface Fetcher {
		byte[] get(String url) throws IOException;
	}

	public GoblinLookCache(final File dir, final String indexUrl, final Fetcher fetcher) {
		this.dir = dir;
		this.indexUrl = indexUrl;
		this.fetcher = fetcher;
	}

	/** The process-wide cache, built from the launcher's system properties on first use. */
	public static synchronized GoblinLookCache get() {
		if (instance == null) {
			final String path = System.getProperty(SYSPROP_DIR);
			if (path == null || path.isEmpty()) {
				throw new IllegalStateException("the launcher did not set the look cache directory (" + SYSPROP_DIR + ")");
			}
			final String url = System.getProperty(SYSPROP_INDEX_URL);
			instance = new GoblinLookCache(
					new File(path),
					url == null || url.isEmpty() ? INDEX_URL : url,
					new HttpFetcher());
		}
		return instance;
	}

	/** Fetches the index and deletes cached bundles it no longer lists. */
	public synchronized void refreshIndex() throws IOException {
		final JsonValue root;
		try {
			root = new JsonReader().parse(new String(fetcher.get(indexUrl), "UTF-8"));
		} catch (final RuntimeException e) {
			throw new IOException("the look index " + indexUrl + " is not valid JSON: " + e.getMessage(), e);
		}
		// Any format other than 1, including a missing one (-1), is rejected rather than
		// half-read.
		final int format = root.getInt("format", -1);
		if (format != 1) {
			throw new IOException("the look index has format " + format
					+ ", this client reads 1: update the client");
		}
		// bundleBase is joined to the bundle name with no separator, so it has to end with its
		// own.
		final String base = root.getString("bundleBase", null);
		final JsonValue looks = root.get("looks");
		if (base == null || looks == null) {
			throw new IOException("the look index " + indexUrl + " has no bundleBase or looks");
		}
		final Map<String, String> map = new HashMap<String, String>();
		for (JsonValue look = looks.child; look != null; look = look.next) {
			final String bundle = look.getString("bundle", null);
			// The bundle must be the look's own name plus a content hash.
			if (bundle == null || !bundle.matches(Pattern.quote(look.name) + "-[0-9a-f]{16}\\.zip")
					|| look.name.indexOf('/') >= 0 || look.name.indexOf('\\') >= 0) {
				throw new IOException("the look index has a bad bundle for " + look.name + ": " + bundle);
			}
			map.put(look.name, bundle);
		}
		bundles = map;
		bundleBase = base;
		// Needs the new bundles map, so it runs after the assignment.
		deleteStale();
		logger.info("look index: " + map.size() + " looks from " + indexUrl);
	}

	/**
	 * Returns the unpacked directory of one look, downloading it on first need.
	 * Fetches the index first if it has not been loaded yet.
	 */
	public synchronized File ensure(final String lookId) throws IOException {
		if (bundles == null) {
			// refreshIndex either sets bundles or throws, so bundles is not null below.
			refreshIndex();
		}
		final String bundle = bundles.get(lookId);
		if (bundle == null) {
			throw new IOException("look " + lookId + " is not in the look index " + indexUrl);
		}
		final File target = new File(dir, stem(bundle));
		// Content addressing makes the existing directory sufficient; it is never revalidated.
		if (target.isDirectory()) {
			return target;
		}
		final byte[] zip = fetcher.get(bundleBase + bundle);
		// The bundle name carries the start of its own content hash.
		final String hash = sha256(zip).substring(0, 16);
		if (!bundle.endsWith("-" + hash + ".zip")) {
			throw new IOException("bundle " + bundle + " has the wrong content (hash " + hash + ")");
		}
		final File tmp = new File(dir, stem(bundle) + ".part");
		// unzip's mkdirs fails on an existing directory, so a leftover from an interrupted unpack
		// is cleared first.
		deleteTree(tmp);
		unzip(zip, tmp, bundle);
		// Only a complete unpack gets the final name; on failure nothing is left under either
		// name.
		if (!tmp.renameTo(target)) {
			deleteTree(tmp);
			throw new IOException("cannot move the bundle " + bundle + " into " + target);
		}
		logger.info("look " + lookId + " cached: " + target);
		return target;
	}

	/**
	 * Makes sure every goblin among the pieces has its look on disk. Best effort only: failures
	 * are logged, not thrown.
	 */
	public void prefetch(final Collection<Entity> pieces) {
		for (final Entity piece : pieces) {
			if (!PieceGbdShared.isGoblin(piece)) {
				continue;
			}
			final GoblinVisibleProperties vis = PieceGbdShared.getGoblinVis(piece);
			if (vis == null || vis.getLookId() == null) {
				continue;
			}
			try {
				ensure(vis.getLookId());
			} catch (final IOException | RuntimeException e) {
				// RuntimeException: a bad bundle is as nonfatal as a network error.
				logger.error("cannot cache look " + vis.getLookId() + ": " + e.getMessage());
			}
		}
	}

	/** Removes cached looks whose bundle is no longer in the index. */
	private void deleteStale() {
		// null when the directory does not exist yet; there is then nothing to delete.
		final File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		final Set<String> keep = new HashSet<String>();
		for (final String bundle : bundles.values()) {
			keep.add(stem(bundle));
		}
		for (final File f : files) {
			// Anything whose name is not a current stem goes, including .part directories and
			// plain files.
			if (!keep.contains(f.getName())) {
				logger.info("look cache: deleting " + f.getName() + " (not in the index)");
				deleteTree(f);
			}
		}
	}

	private static void unzip(final byte[] zip, final File into, final String bundle) throws IOException {
		if (!into.mkdirs()) {
			throw new IOException("cannot create " + into);
		}
		final ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		try {
			int files = 0;
			final byte[] buf = new byte[65536];
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				// Only flat, non-hidden file names are accepted; anything else is a path-traversal
				// attempt or corruption.
				if (e.isDirectory() || !e.getName().matches("[A-Za-z0-9_.-]+") || e.getName().startsWith(".")) {
					throw new IOException("bundle " + bundle + " has a bad entry: " + e.getName());
				}
				final OutputStream out = new FileOutputStream(new File(into, e.getName()));
				try {
					for (int n = in.read(buf); n > 0; n = in.read(buf)) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
				files++;
			}
			// rig.json is what RigGoblin reads first; a bundle without it is rejected.
			if (files == 0 || !new File(into, "rig.json").isFile()) {
				throw new IOException("bundle " + bundle + " has no rig.json");
			}
		} catch (final IOException e) {
			// The partial directory is removed before the error reaches ensure.
			deleteTree(into);
			throw e;
		} finally {
			in.close();
		}
	}

	/**
	 * "goblin-0123456789abcdef.zip" becomes "goblin-0123456789abcdef", the directory name.
	 */
	private static String stem(final String bundle) {
		return bundle.substring(0, bundle.length() - ".zip".length());
	}

	private static String sha256(final byte[] data) {
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
			final StringBuilder sb = new StringBuilder();
			for (final byte b : digest) {
				// Masked to 0..255 so every byte is exactly two hex digits, 64 in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException("no SHA-256", e);
		}
	}

	private static void deleteTree(final File f) {
		final File[] children = f.listFiles();
		if (children != null) {
			for (final File c : children) {
				deleteTree(c);
			}
		}
		if (f.exists() && !f.delete()) {
			logger.warn("look cache: cannot delete " + f);
		}
	}

	/** The real fetcher, plain java HttpURLConnection. */
	static class HttpFetcher implements Fetcher {
		@Override
		public byte[] get(final String url) throws IOException {
			final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect, 60 s between reads; only a 200 answer is accepted.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			try {
				final int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("GET " + url + ": HTTP " + code);
				}
				final InputStream in = conn.getInputStream();
				try {
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					final byte[] buf = new byte[65536];
					for (int n = in.read(buf); n > 0; n = in.read(buf)) {
						out.write(buf, 0, n);
					}
					return out.toByteArray();
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		}
	}
}
