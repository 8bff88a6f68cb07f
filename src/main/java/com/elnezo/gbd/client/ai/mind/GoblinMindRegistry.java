package com.elnezo.gbd.client.ai.mind;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and caches GoblinMind definitions from bundled resources.
 * Supports the four standard core minds:
 * - switch_rusher
 * - carrier_runner
 * - brawler
 * - goal_sentinel
 */
public final class GoblinMindRegistry {
    private static final Logger logger = LoggerFactory.getLogger(GoblinMindRegistry.class);

    /** Cache of loaded minds, guarded by the class lock. */
    private static final Map<String, GoblinMind> CACHE = new HashMap<>();

    public static final String SWITCH_RUSHER = "switch_rusher";
    public static final String CARRIER_RUNNER = "carrier_runner";
    public static final String BRAWLER = "brawler";
    public static final String GOAL_SENTINEL = "goal_sentinel";

    /**
     * Retrieves or loads a GoblinMind from classpath assets.
     * @param mindId The unique string ID (e.g. "switch_rusher")
     * @return Loaded GoblinMind POJO
     */
    public static synchronized GoblinMind get(String mindId) {
        // A null or blank ID falls back to switch_rusher.
        if (mindId == null || mindId.trim().isEmpty()) {
            mindId = SWITCH_RUSHER; // Default fallback
        }
        // Trimmed and lowercased, so " Brawler" and "brawler" share one cache entry and one
        // resource path.
        String key = mindId.trim().toLowerCase();

        // Fallback minds are cached too, so a missing resource is looked up and warned about only
        // once per key.
        if (CACHE.containsKey(key)) {
            return CACHE.get(key);
        }

        String path = "ai/minds/" + key + ".json";
        InputStream in = GoblinMindRegistry.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            // Try Thread context class loader if the direct class loader fails
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        }

        if (in == null) {
            logger.warn("Mind definition '{}' not found at classpath '{}', returning default fallback mind.", key, path);
            // The fallback's getters all return defaults. Its ID is "default", not the requested
            // key.
            GoblinMind fallback = new GoblinMind();
            CACHE.put(key, fallback);
            return fallback;
        }

        // Try-with-resources closes the stream, since fromJson leaves it open.
        try (InputStream stream = in) {
            GoblinMind mind = GoblinMind.fromJson(stream);
            CACHE.put(key, mind);
            logger.info("Loaded Goblin Mind '{}' ({}) successfully.", mind.getId(), mind.getName());
            return mind;
        } catch (Exception e) {
            logger.error("Failed to parse mind JSON from '{}': {}", path, e.getMessage(), e);
            throw new RuntimeException("Failed to load mind " + key, e);
        }
    }

    /**
     * Loads the four standard minds into the cache.
     */
    public static synchronized void preloadAll() {
        get(SWITCH_RUSHER);
        get(CARRIER_RUNNER);
        get(BRAWLER);
        get(GOAL_SENTINEL);
    }

    /**
     * Gets current cached minds snapshot.
     */
    public static synchronized Map<String, GoblinMind> getCachedMinds() {
        // This is a copy, so minds loaded later don't appear in it.
        return Collections.unmodifiableMap(new HashMap<>(CACHE));
    }
}
