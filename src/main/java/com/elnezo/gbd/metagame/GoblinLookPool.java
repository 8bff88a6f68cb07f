package com.elnezo.gbd.metagame;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnezo.gain.infra.platform.persistence.GainDataManager;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.infra.platform.persistence.NamedLock;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gbd.shared.entities.GbdValueException;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pool of goblin looks. A goblin holds one look until it is given back to the pool. A goblin's
 * displayed <b>code</b> (its bracketed stats) is derived from its look.
 * <p>
 * The <b>catalog</b> of looks ships as a server-data file, {@code looks/pool.json} (built by
 * {@code gen/goblins/goblins.py}). The in-use state lives in a hash {@value #KEY}, field = look id,
 * value = {@value #FREE} or the holder {@code goblin:<user>#<id>}. Catalog changes are handled so:
 * <ul>
 * <li>looks in the catalog but missing from the hash are kept free (catalog grew);</li>
 * <li>held looks that are not in the catalog cause a clear startup failure (catalog shrank).</li>
 * </ul>
 */
public class GoblinLookPool {

    private static final Logger logger = LoggerFactory.getLogger(GoblinLookPool.class);

    /** The catalog: {@code {"format":1,"looks":{"gob-0001":{"stats":{"eyes":50,"size":40,...},...},...}}}. */
    static final String CATALOG = "looks/pool.json";

    /** Hash: field = look id, value = {@value #FREE} or the holder. */
    static final String KEY = "gbd:goblin_looks";

    /** The lock under which changes to the pool never interleave. */
    static final String LOCK = "gbd:goblin_looks";

    /** The stored value of an unused look. */
    static final String FREE = "free";

    /** When at most this many free looks remain for a taken code, {@link #take} warns to refill. */
    static final int LOW_WATERMARK = 1;

    /** The server catalog (look id → code), loaded once. */
    private static Map<String, String> serverCatalog;

    /** Whether {@link #checkHeldLooks} already ran at startup. */
    private static boolean serverChecked;

    private final GainDataManager data;

    /** Look id → code, for the lifetime of this instance. */
    private final Map<String, String> catalog;

    private final Random rand;

    public GoblinLookPool(GainDataManager data, Map<String, String> catalog, Random rand) {
        this.data = data;
        this.catalog = catalog;
        this.rand = rand;
    }

    /**
     * The server-wide pool over the database and the look catalog.
     *
     * @throws IllegalStateException if the catalog is missing/bad or goblins hold looks that are not in it
     */
    public static GoblinLookPool forServer() {
        // The catalog loads before the lock check, so a missing or bad catalog fails here without
        // marking the check done. The held-look check runs once per process; if it throws,
        // serverChecked stays false and the next call checks again.
        GoblinLookPool pool = new GoblinLookPool(GainPersistenceContext.getDataManager(), serverCatalog(), new Random());
        synchronized (GoblinLookPool.class) {
            if (!serverChecked) {
                pool.checkHeldLooks();
                serverChecked = true;
            }
        }
        return pool;
    }

    /** Forgets the loaded server catalog and the startup check. */
    static synchronized void resetServer() {
        // The next forServer rereads the catalog file and reruns the held-look check.
        serverCatalog = null;
        serverChecked = false;
    }

    /**
     * Loads at most once. A failed load leaves serverCatalog null, so the next call tries the file
     * again.
     */
    private static synchronized Map<String, String> serverCatalog() {
        if (serverCatalog == null) {
            File file = new File(GainServer.getServerDataDir(), CATALOG);
            if (!file.isFile()) {
                throw new IllegalStateException("the goblin look catalog is missing: " + file.getAbsolutePath()
                    + " (gen/goblins/goblins.py upload writes it)");
            }
            try (InputStream in = new FileInputStream(file)) {
                serverCatalog = parse(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the goblin look catalog " + file.getAbsolutePath(), e);
            }
            logger.info("goblin look catalog: {} looks from {}", serverCatalog.size(), file.getAbsolutePath());
        }
        return serverCatalog;
    }

    /**
     * Parses the catalog JSON the look generator writes: {@code {"format":1,"looks":{id:{"stats":{...}}}}}.
     * Anything that does not describe a valid look fails loudly.
     *
     * @param in JSON
     * @return look id → look code
     * @throws IOException if the stream cannot be read
     * @throws IllegalStateException if the content does not describe a valid catalog
     */
    public static Map<String, String> parse(InputStream in) throws IOException {
        JsonNode root = new ObjectMapper().readTree(in);
        JsonNode format = root.get("format");
        // Only an integer 1 passes; a string "1" or 1.0 is rejected because isInt is false for
        // them.
        if (format == null || !format.isInt() || format.asInt() != 1) {
            throw new IllegalStateException("the goblin look catalog has format " + format
                + ", this server reads 1 (gen/goblins/goblins.py upload writes the catalog)");
        }
        JsonNode looks = root.get("looks");
        if (looks == null || !looks.isObject()) {
            throw new IllegalStateException("the goblin look catalog has no \"looks\" object");
        }
        Map<String, String> catalog = new LinkedHashMap<String, String>();
        for (Iterator<Entry<String, JsonNode>> it = looks.fields(); it.hasNext();) {
            Entry<String, JsonNode> e = it.next();
            String lookId = e.getKey();
            // The whole id must match: gob-0001 passes, gob-12 or GOB-0001 fails.
            if (!lookId.matches("gob-\\d{4}")) {
                throw new IllegalStateException("bad look id in the goblin look catalog: '" + lookId + "'");
            }
            // A look without stats reaches stat with null and fails on its first stat, eyes.
            JsonNode stats = e.getValue().get("stats");
            try {
                // Stats go in the order eyes, size, ears, nose; the properties check the values
                // and derive the code, and one rejected value stops the whole load.
                GoblinVisibleProperties props = new GoblinVisibleProperties(stat(stats, "eyes", lookId),
                        stat(stats, "size", lookId), stat(stats, "ears", lookId), stat(stats, "nose", lookId));
                catalog.put(lookId, props.code());
            } catch (GbdValueException ex) {
                throw new IllegalStateException("bad stats of look " + lookId + ": " + ex.getMessage(), ex);
            }
        }
        // An empty looks object is refused, so a server never starts with no looks at all.
        if (catalog.isEmpty()) {
            throw new IllegalStateException("the goblin look catalog is empty");
        }
        return catalog;
    }

    private static int stat(JsonNode stats, String name, String lookId) {
        JsonNode v = stats == null ? null : stats.get(name);
        // Strings, decimals and numbers outside int range are not int nodes and count as a missing
        // stat.
        if (v == null || !v.isInt()) {
            throw new IllegalStateException("look " + lookId + " has no stat " + name);
        }
        return v.asInt();
    }

    /**
     * Takes a free look of the given code for the goblin, and marks it held by it.
     *
     * @param user the owner
     * @param goblinId the goblin id
     * @param code the goblin's code
     * @return the look id, or null if no free look of that code is left
     */
    public String take(String user, int goblinId, String code) {
        NamedLock lock = data.lock(LOCK);
        try {
            // Syncing first makes looks added to the catalog since the last call eligible right
            // away.
            Map<String, String> state = syncWithCatalog();
            List<String> free = new ArrayList<String>();
            // Candidates come from the catalog, not the hash, so a free entry in the hash whose
            // look left the catalog is never handed out.
            for (Entry<String, String> e : catalog.entrySet()) {
                if (e.getValue().equals(code) && FREE.equals(state.get(e.getKey()))) {
                    free.add(e.getKey());
                }
            }
            // Running out is a null result here, not an exception.
            if (free.isEmpty()) {
                logger.warn("no free goblin look for code {}: refill the pool (gen/goblins/goblins.py refill)", code);
                return null;
            }
            Collections.sort(free); // stable order, so the pick depends only on rand
            String lookId = free.get(rand.nextInt(free.size()));
            data.hset(KEY, lookId, holder(user, goblinId));
            // Counts the looks left after this take: 2 free before leaves 1 and warns; 3 free
            // before leaves 2 and stays quiet.
            if (free.size() - 1 <= LOW_WATERMARK) {
                logger.warn("goblin look pool: {} free looks left for code {}: refill (gen/goblins/goblins.py refill)",
                        free.size() - 1, code);
            }
            return lookId;
        } finally {
            data.release(lock);
        }
    }

    /**
     * Gives back every look held by the goblin.
     *
     * @param user the owner
     * @param goblinId the goblin id
     */
    public void giveBack(String user, int goblinId) {
        // Scans the whole hash without syncing, so a goblin holding no look is a no-op, and a look
        // it holds that left the catalog is freed too.
        NamedLock lock = data.lock(LOCK);
        try {
            String holder = holder(user, goblinId);
            for (Entry<String, String> e : data.hgetAll(KEY).entrySet()) {
                if (holder.equals(e.getValue())) {
                    data.hset(KEY, e.getKey(), FREE);
                }
            }
        } finally {
            data.release(lock);
        }
    }

    /**
     * The number of still-free looks of the given code (0 when no look has that code). Reconciles with the
     * catalog like {@link #take}.
     */
    public int freeCount(String code) {
        // Takes the lock even though it only counts, because the sync may write new free fields.
        NamedLock lock = data.lock(LOCK);
        try {
            Map<String, String> state = syncWithCatalog();
            int n = 0;
            for (Entry<String, String> e : catalog.entrySet()) {
                if (e.getValue().equals(code) && FREE.equals(state.get(e.getKey()))) {
                    n++;
                }
            }
            return n;
        } finally {
            data.release(lock);
        }
    }

    /**
     * Startup check: a look held by a goblin but absent from the catalog means the catalog shrank — fail
     * loudly rather than serve. A free look absent from the catalog is just dropped.
     */
    void checkHeldLooks() {
        NamedLock lock = data.lock(LOCK);
        try {
            List<String> held = new ArrayList<String>();
            // Free looks missing from the catalog are deleted as the loop goes, so they are gone
            // even when the check then fails on held ones.
            for (Entry<String, String> e : data.hgetAll(KEY).entrySet()) {
                if (catalog.containsKey(e.getKey())) {
                    continue;
                }
                if (FREE.equals(e.getValue())) {
                    data.hdel(KEY, e.getKey());
                } else {
                    held.add(e.getKey() + " (" + e.getValue() + ")");
                }
            }
            if (!held.isEmpty()) {
                // Sorted so the failure message lists the same looks in the same order on every
                // start.
                Collections.sort(held);
                throw new IllegalStateException("goblins hold looks that are not in the look catalog " + CATALOG
                    + ": " + held + ". Remove these goblins, or reset the data (python3 tools/gbd.py reset-data --confirm)");
            }
        } finally {
            data.release(lock);
        }
    }

    /** Merges catalog changes into the hash: new looks start free. */
    private Map<String, String> syncWithCatalog() {
        // New looks are written to the hash and put into state, so the caller sees them as free
        // without reading the hash again.
        Map<String, String> state = data.hgetAll(KEY);
        for (String lookId : catalog.keySet()) {
            if (!state.containsKey(lookId)) {
                data.hset(KEY, lookId, FREE);
                state.put(lookId, FREE);
            }
        }
        return state;
    }

    /**
     * take and giveBack must build the same string, e.g. user u1 and goblin 7 give goblin:u1#7;
     * giveBack frees only exact matches.
     */
    private static String holder(String user, int goblinId) {
        return "goblin:" + user + "#" + goblinId;
    }
}
