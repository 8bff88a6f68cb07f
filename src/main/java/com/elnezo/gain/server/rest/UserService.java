/*
 * Serves the user HTTP routes on a Spark service: login, registration, existence checks, heartbeat
 * and presence, and per-user assets with a request channel. Each handler reads path parameters or
 * a JSON body through the shared mapper, then calls the security service, GainServer, the
 * persistence data manager or GainUserAssets, sets a status code and returns a serialized
 * response. Login, registration and the existence check report failures in their own response
 * types with status "ERROR". The asset-request, heartbeat and presence routes use the {"error":
 * ...} body instead. registerRoutes has to be called on a Service before any handler is reached,
 * and the security service fixed at construction is the only instance state.
 */
package com.elnezo.gain.server.rest;

import static com.elnezo.gain.server.rest.RestServiceUtils.JSON_MAPPER;
import static com.elnezo.gain.server.rest.RestServiceUtils.errorJson;
import static com.elnezo.gain.server.rest.RestServiceUtils.serialize;

import com.elnezo.gain.infra.platform.persistence.GainDataManager;
import com.elnezo.gain.infra.platform.persistence.GainLockException;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.UserRecord;
import com.elnezo.gain.server.assets.GainUserAssets;
import com.elnezo.gain.server.assets.GainUserRequestHandler;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.server.security.GainSecurityService;
import com.elnezo.gain.shared.commands.Command;
import com.elnezo.gain.shared.commands.GainUserRequest;
import com.elnezo.gain.shared.rest.GainLoginRequest;
import com.elnezo.gain.shared.rest.GainLoginResponse;
import com.elnezo.gain.shared.rest.GainPresenceResponse;
import com.elnezo.gain.shared.rest.GainRegisterUserRequest;
import com.elnezo.gain.shared.rest.GainRegisterUserResponse;
import com.elnezo.gain.shared.rest.GainUserAssetsState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Response;
import spark.Service;

/**
 * Service for user-related REST routes.
 */
public class UserService {
    
    private static final Logger logger = LoggerFactory.getLogger(UserService.class.getSimpleName());
    /**
     * Used only by the login handler (authentication, token issue and token lifetime). The
     * constructor guarantees it is never null.
     */
    private final GainSecurityService securityService;

    /** Creates the service with the (optional) security service. A {@code null} service falls back
     *  to a default one. */
    public UserService(GainSecurityService securityService) {
        this.securityService = securityService != null ? securityService : new GainSecurityService();
    }

    public void registerRoutes(Service http) {
        http.post("/users/login", this::handleLoginUser);
        http.post("/users/register", this::handleRegisterUser);
        // Registration is mapped to three paths, with and without the trailing slash, so a client
        // posting to any of them reaches the same handler.
        http.post("/users", this::handleRegisterUser);
        http.post("/users/", this::handleRegisterUser);
        http.get("/users/:username", this::handleGetUser);
        http.post("/users/:username/heartbeat", this::handleUserHeartbeat);
        http.get("/users/:username/presence", this::handleGetUserPresence);
        // Per-user private assets + the server-defined user-request channel.
        http.get("/users/:username/assets", this::handleGetUserAssets);
        http.post("/users/:username/requests", this::handleUserRequest);
    }

    // === GAIN USER REQUESTS (per-user assets — server-defined channel) ===

    /** GET /users/{name}/assets — read the user's private asset tree. */
    public Object handleGetUserAssets(Request req, Response res) {
        String username = req.params(":username");
        res.status(200);
        // Always answers 200 with a snapshot of the asset tree. Nothing is caught here, so an
        // exception from read or toState leaves this method unhandled.
        return serialize(GainUserAssets.read(username).toState());
    }

    /** POST /users/{name}/requests — run one typed, game-defined user request:
     *  a {@link GainUserRequest} command body, dispatched to the server's
     *  {@link GainUserRequestHandler}. A handler rejection is a client error
     *  (400 + the reason in the body); a lock failure on this user answers 503 (retry). */
    public Object handleUserRequest(Request req, Response res) {
        String username = req.params(":username");
        GainUserRequestHandler handler = GainServer.getUserRequestHandler();
        // Checked before the body is parsed, so a server with no registered handler answers 501
        // even to a malformed body.
        if (handler == null) {
            res.status(501);
            return errorJson("this server has no user request handler (the game registered none)");
        }
        final Command command;
        try {
            // The body is read as the polymorphic Command type. Any parse failure, including a
            // missing body, becomes a 400 carrying the parser's message.
            command = JSON_MAPPER.readValue(req.body(), Command.class);
        } catch (Exception e) {
            res.status(400);
            return errorJson("Failed to parse user request: " + e.getMessage());
        }
        // A body that parses as some other Command subtype is valid JSON but is still refused
        // here.
        if (!(command instanceof GainUserRequest)) {
            res.status(400);
            return errorJson("Submitted command is not a GainUserRequest");
        }
        final GainUserRequest request = (GainUserRequest) command;
        try {
            // The handler runs inside the locked callback for this user, and the snapshot is taken
            // in the same callback. The returned state is therefore what the handler left behind,
            // not a later read.
            GainUserAssetsState state = GainUserAssets.locked(username, assets -> {
                handler.handle(assets.getUser(), request, assets);
                return assets.toState(); // the post-handle state, on the happy path
            });
            res.status(200);
            return serialize(state);
        } catch (GainServerException e) {
            // Only GainServerException maps to 400 and GainLockException to 503. Any other
            // exception is not caught by this method.
            res.status(400); // handler rejection — the verb/parameters are wrong
            return errorJson(e.getMessage());
        } catch (GainLockException e) {
            // The user's lock could not be taken: server busy for this user -> 503,
            // distinct from a rejection.
            logger.warn("user request not run: " + e.getMessage());
            res.status(503);
            return errorJson("busy, try again: " + e.getMessage());
        }
    }

    // === HANDLERS ===

    /**
     * POST /users/login - Authenticates a user and returns an authentication token.
     */
    public Object handleLoginUser(Request req, Response res) {
        try {
            String body = req.body();
            // Empty or whitespace-only bodies are refused with 400 before the parser runs.
            if (body == null || body.trim().isEmpty()) {
                res.status(400);
                return serialize(new GainLoginResponse("ERROR", null, null, 0L, "Missing request body"));
            }

            // Malformed JSON throws here and lands in the catch at the end, so it answers 500
            // rather than 400.
            GainLoginRequest loginReq = JSON_MAPPER.readValue(body, GainLoginRequest.class);
            String rawUsername = loginReq.getUsername();

            if (rawUsername == null || rawUsername.trim().isEmpty()) {
                res.status(400);
                return serialize(new GainLoginResponse("ERROR", null, null, 0L, "Username cannot be empty"));
            }
            // Surrounding whitespace is removed before authentication, so " alice " is checked as
            // "alice".
            rawUsername = rawUsername.trim();

            // A null result means authentication failed. On success, the token and the response
            // carry the returned value rather than rawUsername.
            String authUser = this.securityService.authenticateInHouse(rawUsername, loginReq.getPassword());
            if (authUser == null) {
                res.status(401);
                return serialize(new GainLoginResponse("ERROR", rawUsername, null, 0L, "Invalid username or password"));
            }
            String token = this.securityService.generateToken(authUser);
            res.status(200);
            // The token lifetime comes from the security service in seconds. Every error response
            // in this method sends 0 in that slot.
            return serialize(new GainLoginResponse("OK", authUser, token, this.securityService.getTokenTtlSeconds(), "Login successful"));
        } catch (Exception e) {
            logger.error("Error during user login", e);
            res.status(500);
            // Every failure that is not handled above ends here, including parse errors. The
            // exception message is returned to the client.
            return serialize(new GainLoginResponse("ERROR", null, null, 0L, e.getMessage()));
        }
    }

    /**
     * POST /users or /users/register - Registers a new user with a password.
     * Request body: {"username": "<player_id>", "password": "<password>"}
     */
    public Object handleRegisterUser(Request req, Response res) {
        try {
            String body = req.body();
            if (body == null || body.trim().isEmpty()) {
                res.status(400);
                return serialize(new GainRegisterUserResponse("ERROR", null, "Missing request body"));
            }

            GainRegisterUserRequest registerReq = JSON_MAPPER.readValue(body, GainRegisterUserRequest.class);
            String rawUsername = registerReq.getUsername();

            if (rawUsername == null || rawUsername.trim().isEmpty()) {
                res.status(400);
                return serialize(new GainRegisterUserResponse("ERROR", null, "Username cannot be empty"));
            }
            rawUsername = rawUsername.trim();

            // Names containing ':' are refused before anything touches the store, so "bob:1" gets
            // 400. The existence check below builds keys as "User:" + name.
            if (rawUsername.contains(":")) {
                res.status(400);
                return serialize(new GainRegisterUserResponse("ERROR", rawUsername, "Username cannot contain separator ':'"));
            }

            // Register user in persistence store
            UserRecord record = GainServer.registerUser(rawUsername, registerReq.getPassword());

            // A null record means nothing was created. The else branch then tells an existing user
            // apart from a real failure.
            if (record != null) {
                // New user registered successfully
                res.status(200);
                return serialize(new GainRegisterUserResponse("OK", rawUsername, "User registered successfully"));
            } else {
                // If registration returned null, check if user already exists (on keyed userId)
                String userKey = "User:" + rawUsername;
                GainDataManager dataMgr = GainPersistenceContext.getDataManager();
                boolean found = false;
                if (dataMgr != null) {
                    // An exact exists() check comes first, and the prefix search only counts if it
                    // returns the exact key. If the data manager is null, found stays false and
                    // the request ends with 400.
                    found = dataMgr.exists(userKey) || dataMgr.getKeysByPrefix(userKey).contains(userKey);
                }
                if (found) {
                    res.status(200);
                    // A repeated registration answers 200 with status ALREADY_EXISTS, so clients
                    // must check the status field, not only the HTTP code.
                    return serialize(new GainRegisterUserResponse("ALREADY_EXISTS", rawUsername, "User already registered"));
                }
                
                res.status(400);
                return serialize(new GainRegisterUserResponse("ERROR", rawUsername, "Failed to register user"));
            }
        } catch (Exception e) {
            logger.error("Error registering user", e);
            res.status(500);
            return serialize(new GainRegisterUserResponse("ERROR", null, e.getMessage()));
        }
    }

    /**
     * GET /users/:username - Checks if a user exists.
     */
    public Object handleGetUser(Request req, Response res) {
        try {
            String username = req.params("username");
            if (username == null || username.trim().isEmpty()) {
                res.status(400);
                return serialize(new GainRegisterUserResponse("ERROR", null, "Username parameter required"));
            }
            // The trimmed name is used both for the key and in the response.
            username = username.trim();

            // Uses the same "User:" + name key and the same two-step lookup as the registration
            // fallback.
            String userKey = "User:" + username;
            GainDataManager dataMgr = GainPersistenceContext.getDataManager();
            boolean found = false;
            if (dataMgr != null) {
                // Check exact match
                if (dataMgr.exists(userKey)) {
                    found = true;
                } else {
                    // Check prefix search
                    var matchingKeys = dataMgr.getKeysByPrefix(userKey);
                    if (matchingKeys.contains(userKey)) {
                        found = true;
                    }
                }
            }

            if (found) {
                res.status(200);
                return serialize(new GainRegisterUserResponse("OK", username, "User exists"));
            } else {
                // Also reached when no data manager is available, so a missing store reads as
                // "User not found".
                res.status(404);
                return serialize(new GainRegisterUserResponse("ERROR", username, "User not found"));
            }
        } catch (Exception e) {
            logger.error("Error querying user: " + req.params("username"), e);
            res.status(500);
            return serialize(new GainRegisterUserResponse("ERROR", null, e.getMessage()));
        }
    }

    /**
     * POST /users/:username/heartbeat - Registers user activity heartbeat (updates Presence).
     */
    public Object handleUserHeartbeat(Request req, Response res) {
        String username = req.params(":username");
        if (username == null || username.trim().isEmpty()) {
            // The fallback parameter is only consulted when ":username" is missing or blank.
            username = req.params(":userId");
        }
        if (username == null || username.trim().isEmpty()) {
            res.status(400);
            return errorJson("Missing username parameter");
        }
        // The heartbeat is recorded under the raw path value, while the response below reports the
        // cleaned id.
        GainServer.recordHeartbeat(username);

        String ip = req.headers("X-Forwarded-For");
        if (ip != null && !ip.trim().isEmpty()) {
            // Only the leftmost entry of a comma-separated X-Forwarded-For list is kept. Without
            // the header, the peer address from req.ip() is used.
            ip = ip.split(",")[0].trim();
        } else {
            ip = req.ip();
        }
        PlayerConnectionTracker.recordActivity(null, username, ip, req.userAgent());

        res.status(200);
        // Every successful heartbeat reports online as true, stamped with the server clock at
        // reply time.
        return serialize(new GainPresenceResponse("OK", com.elnezo.gain.server.GainServer.cleanUserId(username), true, System.currentTimeMillis()));
    }

    /**
     * GET /users/:username/presence - Fetches user presence status.
     */
    public Object handleGetUserPresence(Request req, Response res) {
        String username = req.params(":username");
        if (username == null || username.trim().isEmpty()) {
            username = req.params(":userId");
        }
        if (username == null || username.trim().isEmpty()) {
            res.status(400);
            return errorJson("Missing username parameter");
        }

        // Once a name is present this always answers 200. The presence object from GainServer is
        // serialized as returned.
        GainPresenceResponse presence = GainServer.getUserPresence(username);
        res.status(200);
        return serialize(presence);
    }

}
