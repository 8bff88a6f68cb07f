package com.elnezo.gain.server.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnezo.gain.infra.platform.persistence.GainNameNotBoundException;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.server.security.GainSecurityService;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.wire.GainJsonMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Response;

/**
 * Utility class providing helper methods and common logic for REST services.
 */
public final class RestServiceUtils {

    // === STATIC CONSTANTS AND FIELDS ===
    private static final Logger logger = LoggerFactory.getLogger(RestServiceUtils.class.getSimpleName());
    public static final ObjectMapper JSON_MAPPER = GainJsonMapper.create();
    /**
     * Error bodies use a plain mapper so they do not depend on how GainJsonMapper is configured;
     * Jackson escapes quotes and backslashes, so no message text can break the JSON.
     */
    private static final ObjectMapper PLAIN_JSON = new ObjectMapper();

    // === CONSTRUCTORS ===
    private RestServiceUtils() {
        // Utility class
    }

    // === STATIC METHODS (helpers) ===

    /**
     * Serializes any POJO to JSON.
     * @param obj Object to serialize.
     * @return JSON string.
     */
    public static String serialize(Object obj) {
        try {
            return JSON_MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            // Checked Jackson exceptions are wrapped so route handlers can call this without
            // declaring throws.
            throw new RuntimeException("Serialization failure", e);
        }
    }

    /**
     * Builds an error JSON body `{"error": "..."}`, properly escaping special characters in the
     * message. Used for 4xx / 5xx responses on the JSON-speaking endpoints.
     */
    public static String errorJson(String message) {
        Map<String, String> err = new HashMap<>();
        err.put("error", message);
        try {
            return PLAIN_JSON.writeValueAsString(err);
        } catch (Exception e) {
            throw new RuntimeException("Serialization failure", e);
        }
    }

    /**
     * Checks if the requested user matches the authenticated user.
     * @return true if authorized, false otherwise (automatically sets response status if unauthorized).
     */
    public static boolean checkUserAuthorization(GainSecurityService securityService, Request req, Response res, String targetUser) {
        // With auth disabled, every caller passes, including one that has no token.
        if (!securityService.isAuthEnabled()) {
            return true;
        }
        String authenticatedUser = req.attribute("authenticatedUser");
        if (authenticatedUser == null) {
            res.status(401);
            res.body(errorJson("Unauthorized: missing or invalid authentication token"));
            return false;
        }

        // Check if the authenticated user matches the target user
        if (targetUser != null && !isUserMatch(targetUser, authenticatedUser)) {
            // A null target skips the identity comparison, so only authentication is required.
            res.status(403);
            res.body(errorJson("Forbidden: authenticated user '" + authenticatedUser + "' is not permitted to act as '" + targetUser + "'"));
            return false;
        }

        return true;
    }

    /**
     * Helper to compare user identifiers, handling "User:" prefixes.
     */
    public static boolean isUserMatch(String targetUser, String authenticatedUser) {
        if (targetUser == null || authenticatedUser == null) return false;
        // Strip "User:" prefix if present
        String t = targetUser.startsWith("User:") ? targetUser.substring("User:".length()) : targetUser;
        String a = authenticatedUser.startsWith("User:") ? authenticatedUser.substring("User:".length()) : authenticatedUser;
        // Only an exact "User:" prefix is removed, then the rest is compared ignoring case.
        // "User:Alice" matches "alice", but "user:alice" keeps its prefix and does not match
        // "alice".
        return t.equalsIgnoreCase(a);
    }

    /**
     * Locates a game instance by its ID.
     */
    public static GainGame findGame(String gameId) {
        try {
            return GainServer.getGame(gameId);
        } catch (GainNameNotBoundException e) {
            // An unbound id and an IO failure both return null, so callers cannot tell them apart;
            // only the IO case is logged.
            return null;
        } catch (IOException e) {
            logger.error("IO error fetching game: " + gameId, e);
            return null;
        }
    }

    /**
     * Determines a valid player name from a userParam using flexible fallback rules.
     * Tries: userName (exact), "User:" + cleanUserName, and finally cleaned user name formatting.
     */
    public static String resolvePlayerName(GainGame game, String userParam) {
        if (game == null || userParam == null) {
            return null;
        }

        //0. try as entered
        if (game.getPlayerRecord(userParam) != null) {
            // The first candidate with a player record wins, and the raw parameter is tried before
            // any cleaned or prefixed form.
            return userParam;
        }

        String cleanUser = GainServer.cleanUserId(userParam);

        // 1. try prefixed
        String prefixedCandidate = GainServerProtocol.playerName("User:" + cleanUser, game.getName());
        if (game.getPlayerRecord(prefixedCandidate) != null) {
            return prefixedCandidate;
        }

        //2 try as is
        String candidate = GainServerProtocol.playerName(userParam, game.getName());
        if (game.getPlayerRecord(candidate) != null) {
            return candidate;
        }

        // 3 try default user formatting
        String candidate2 = GainServerProtocol.playerName(cleanUser, game.getName());
        if (game.getPlayerRecord(candidate2) != null) {
            return candidate2;
        }

        return null;
    }
}
