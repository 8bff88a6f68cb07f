package com.elnezo.gbd.metagame;

import com.elnezo.gain.infra.platform.persistence.GainDataManager;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.infra.platform.persistence.NamedLock;
import com.elnezo.gain.server.game.GainServerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pool of goblin names. A goblin holds one name until it is given back to the pool.
 * <p>
 * The <b>catalog</b> of names ships with the metagame, one name per line in the classpath resource
 * {@value #RESOURCE}. The <b>in-use state</b> lives in a hash {@value #KEY}, field = name,
 * value = {@value #FREE} or the holder {@code goblin:<user>#<id>}.
 * <p>
 * Names that are in the catalog but absent from the hash are marked free (the catalog grew).
 */
public class GoblinNamePool {

    private static final Logger logger = LoggerFactory.getLogger(GoblinNamePool.class);

    /** The catalog resource — one name per line. */
    static final String RESOURCE = "/goblin-names.txt";

    /** Hash: field = name, value = {@value #FREE} or the holder. */
    static final String KEY = "gbd:goblin_names";

    /** The lock under which changes to the pool never interleave. */
    static final String LOCK = "gbd:goblin_names";

    /** The stored value of an unused name. */
    static final String FREE = "free";

    /** When fewer than this many free names remain, {@link #take} warns to refill the catalog. */
    static final int LOW_WATERMARK = 100;

    /** The server catalog, loaded once. */
    private static List<String> serverCatalog;

    private final GainDataManager data;

    /** The catalog this instance works with (in order, no duplicates). */
    private final List<String> catalog;

    private final Random rand;

    public GoblinNamePool(GainDataManager data, List<String> catalog, Random rand) {
        this.data = data;
        this.catalog = catalog;
        this.rand = rand;
    }

    /**
     * The server-wide pool over the database and the catalog resource.
     *
     * @throws IllegalStateException if the catalog is missing or bad
     */
    public static GoblinNamePool forServer() {
        // Unlike the look pool, no startup check runs: names dropped from the catalog stay in the
        // hash with whatever value they had.
        return new GoblinNamePool(GainPersistenceContext.getDataManager(), serverCatalog(), new Random());
    }

    /**
     * Loads at most once; a failed load leaves serverCatalog null and is retried on the next call.
     */
    private static synchronized List<String> serverCatalog() {
        if (serverCatalog == null) {
            // The leading slash makes the path absolute on the classpath; a null stream means the
            // resource is absent.
            try (InputStream in = GoblinNamePool.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException("the goblin name catalog is missing: " + RESOURCE);
                }
                serverCatalog = parse(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the goblin name catalog", e);
            }
        }
        return serverCatalog;
    }

    /**
     * Parses a catalog: one name per line, names are letters separated by single spaces/hyphens, at most
     * 16 characters; duplicates (ignoring case) are an error. Anything that does not describe a valid
     * catalog fails loudly.
     *
     * @param in UTF-8 text
     * @return the names, in file order
     * @throws IOException if the stream cannot be read
     * @throws IllegalStateException if the content does not describe a valid catalog
     */
    public static List<String> parse(InputStream in) throws IOException {
        List<String> names = new ArrayList<String>();
        Set<String> seen = new HashSet<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int lineNo = 0;
        while ((line = reader.readLine()) != null) {
            lineNo++;
            // Blank or whitespace-only lines are skipped but still counted, so error line numbers
            // match the file.
            if (line.trim().isEmpty()) {
                continue;
            }
            // The line is not trimmed: a leading or trailing space, a double space, a separator at
            // either end or a non-ASCII letter fails the pattern. Grub-Nose passes; the
            // 16-character limit counts spaces and hyphens.
            if (line.length() > 16 || !line.matches("[A-Za-z]+([ -][A-Za-z]+)*")) {
                throw new IllegalStateException("bad goblin name at line " + lineNo + ": '" + line + "'");
            }
            // Names differing only in case count as duplicates, e.g. Grub and grub; the first
            // spelling is kept.
            if (!seen.add(line.toLowerCase())) {
                throw new IllegalStateException("duplicate goblin name at line " + lineNo + ": '" + line + "'");
            }
            names.add(line);
        }
        if (names.isEmpty()) {
            throw new IllegalStateException("the goblin name catalog is empty");
        }
        return names;
    }

    /**
     * Takes a free name for the goblin.
     *
     * @param user the owner
     * @param goblinId the goblin id
     * @return the name
     * @throws GainServerException if no free name is left
     */
    public String take(String user, int goblinId) throws GainServerException {
        NamedLock lock = data.lock(LOCK);
        try {
            Map<String, String> state = syncWithCatalog();
            List<String> free = new ArrayList<String>();
            // Candidates are every free field in the hash, including names that have left the
            // catalog.
            for (Entry<String, String> e : state.entrySet()) {
                if (FREE.equals(e.getValue())) {
                    free.add(e.getKey());
                }
            }
            if (free.isEmpty()) {
                // Running out is an exception here, not a null result as in the look pool.
                throw new GainServerException("the goblin name pool is empty. add names to " + RESOURCE);
            }
            String name = free.get(rand.nextInt(free.size()));
            data.hset(KEY, name, holder(user, goblinId));
            // Strict comparison: with 100 free before the take, 99 remain and it warns; with 101
            // before, 100 remain and it stays quiet.
            if (free.size() - 1 < LOW_WATERMARK) {
                logger.warn("the goblin name pool is low: {} free names. add names to {}", free.size() - 1, RESOURCE);
            }
            return name;
        } finally {
            data.release(lock);
        }
    }

    /**
     * Gives back every name held by the goblin.
     *
     * @param user the owner
     * @param goblinId the goblin id
     */
    public void giveBack(String user, int goblinId) {
        NamedLock lock = data.lock(LOCK);
        try {
            String holder = holder(user, goblinId);
            // Frees every name with this exact holder; a goblin holding none is a no-op.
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
     * The number of still-free names. Reconciles with the catalog like {@link #take}.
     */
    public int freeCount() {
        // Takes the lock because the sync may write new free fields; like take, it also counts
        // free names outside the catalog.
        NamedLock lock = data.lock(LOCK);
        try {
            int n = 0;
            for (String v : syncWithCatalog().values()) {
                if (FREE.equals(v)) {
                    n++;
                }
            }
            return n;
        } finally {
            data.release(lock);
        }
    }

    /** Merges catalog changes into the hash: new names start free. */
    private Map<String, String> syncWithCatalog() {
        Map<String, String> state = data.hgetAll(KEY);
        for (String name : catalog) {
            if (!state.containsKey(name)) {
                data.hset(KEY, name, FREE);
                state.put(name, FREE);
            }
        }
        return state;
    }

    private static String holder(String user, int goblinId) {
        return "goblin:" + user + "#" + goblinId;
    }
}
