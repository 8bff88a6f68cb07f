package com.elnezo.gain.server.rest;

import com.elnezo.gain.infra.platform.comm.rest.server.GameTurnStatus;
import com.elnezo.gain.infra.platform.comm.rest.server.PlayerTurnStream;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.server.game.GainTurnBasedGame;
import com.elnezo.gain.server.security.GainSecurityService;
import com.elnezo.gain.shared.commands.Command;
import com.elnezo.gain.shared.commands.game.GainConfigureCommand;
import com.elnezo.gain.shared.commands.game.GainTurnCommand;
import com.elnezo.gain.shared.game.GainTurnMessage;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.rest.GainJoinGameRequest;
import com.elnezo.gain.shared.rest.GainJoinGameResponse;
import com.elnezo.gain.shared.rest.GainPlayerStateResponse;
import com.elnezo.gain.shared.rest.GainProtocolResponse;
import com.elnezo.gain.shared.rest.GainSubmitTurnRequest;
import com.elnezo.gain.shared.rest.GainSubmitTurnResponse;
import com.elnezo.gain.shared.rest.GainTurnStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Response;
import spark.Service;

/**
 * REST HTTP transport for the Gain game server using the Spark framework.
 * 
 * <p>This class is the thin HTTP layer responsible for registering routes,
 * authenticating users, and delegating to focused domain services:
 * <ul>
 *   <li>{@link UserService} — {@code /users/*}</li>
 *   <li>{@link LobbyService}</li>
 *   <li>{@link AdminService} — {@code /admin/*}</li>
 * </ul>
 * and common DTOs/exceptions defined in the shared library.
 * 
 * <p><strong>Routes handled directly by GameService:</strong>
 * <ul>
 *   <li>POST /games/{id}/join — Join a game</li>
 *   <li>POST|PUT /games/{id}/players/{user}/start — Start a game and begin gameplay</li>
 *   <li>POST /games/{id}/players/{user}/config — Send configuration to the game engine during setup</li>
 *   <li>GET /games/{id}/players/{user}/state — Current player state</li>
 *   <li>POST|PUT /games/{id}/players/{user}/state — Submit one turn (synchronous reply)</li>
 *   <li>GET /games/{id}/players/{user}/wait — Long-poll for state after opponent's turn</li>
 *   <li>GET /games/{id}/players/{user}/keepalive — Heartbeat; records connectivity</li>
 *   <li>GET /games/{id}/players/{user}/turns — Batch pull of the player's turn stream</li>
 *   <li>GET /games/{id}/turn-status — Current turn snapshot</li>
 *   <li>GET /protocol — Protocol version and game protocol</li>
 * </ul>
 * 
 * @see UserService
 * @see LobbyService
 * @see AdminService
 */
public class GameService {
    
    private static final Logger logger = LoggerFactory.getLogger(GameService.class.getSimpleName());
    
    public static final int DEFAULT_PORT = 8080;
    public static final String SYSPROP_REST_PORT = "server.rest.port";
    
    private final Service http;
    private final int configuredPort;
    private final GainSecurityService securityService;
    private final UserService userService;
    private final LobbyService lobbyService;
    private final AdminService adminService;

    public GameService(int port) {
        this(port, new GainSecurityService());
    }
    
    public GameService(int port, GainSecurityService securityService) {
        this.configuredPort = port;
        // A null security service is replaced by a default one, so securityService is never null.
        this.securityService = securityService != null ? securityService : new GainSecurityService();
        this.userService = new UserService(this.securityService);
        this.lobbyService = new LobbyService(this.securityService);
        this.adminService = new AdminService(this.securityService);
        // ignite creates a separate Spark instance rather than the static one, so several
        // GameService objects can listen on different ports in one JVM.
        this.http = Service.ignite();
        this.http.port(configuredPort);
        if (configuredPort == 0) {
            // With an ephemeral port the server listens on loopback only. The stop probe also
            // connects through loopback.
            this.http.ipAddress("127.0.0.1"); // Bind loopback for an ephemeral port
        }
        // Spark threadPool(max 50, min 4, idle 30000 ms). Each long-poll in handleWaitTurn holds
        // one of these threads for up to 30 s. Waiting and ordinary requests together share the
        // 50.
        this.http.threadPool(50, 4, 30000);
        configureRoutes();
    }
    
    /**
     * Start the game service with a default security service.
     */
    public static GameService start(int port) {
        return start(port, new GainSecurityService());
    }

    /**
     * Start the game service with injected security dependencies.
     */
    public static GameService start(int port, GainSecurityService securityService) {
        GameService service = new GameService(port, securityService);
        service.init();
        return service;
    }
    
    /**
     * Initialize the HTTP server.
     */
    public void init() {
        // awaitInitialization blocks until Spark is listening. The port logged afterwards is the
        // bound one, which differs from configuredPort when that is 0.
        http.init();
        http.awaitInitialization();
        logger.info("GameService HTTP server initialized on port: {}", http.port());
    }
    
    /**
     * Stop the HTTP server.
     */
    public void stop() {
        if (http != null) {
            // The port is read before stop so the probe targets the port that was actually bound,
            // including an ephemeral one.
            int port = http.port();
            http.stop();
            // Wait (up to 5s) for the listening port to actually be released.
            long deadline = System.currentTimeMillis() + 5000;
            // A successful connect means the port still accepts connections, so sleep 50 ms and
            // probe again. A refused connect or the 200 ms connect timeout ends the loop. The
            // whole wait is bounded at about 5000 ms.
            while (System.currentTimeMillis() < deadline) {
                try (Socket probe = new Socket()) {
                    probe.connect(new InetSocketAddress("127.0.0.1", port), 200);
                } catch (IOException stillOpen) {
                    break; // connect refused → port is free
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the wait abandoned; stop still logs and
                    // returns normally.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            logger.info("GameService HTTP server stopped");
        }
    }
    
    /**
     * Get the port the server is running on.
     */
    public int getPort() {
        return http.port();
    }
    
    /**
     * Get the underlying Spark service for configuring routes.
     */
    public Service getHttp() {
        return http;
    }

    /**
     * Get the shared security service.
     */
    public GainSecurityService getSecurityService() {
        return securityService;
    }

    /**
     * Get the user service (for tests or external composition).
     */
    public UserService getUserService() {
        return userService;
    }

    /**
     * Get the lobby service (for tests or external composition).
     */
    public LobbyService getLobbyService() {
        return lobbyService;
    }

    /**
     * Get the admin service (for tests or external composition).
     */
    public AdminService getAdminService() {
        return adminService;
    }
    
    /**
     * Configure REST routes. Registers route handlers and delegates authentication
     * to {@code before} filters. Auth logic lives in {@link #filterAuthenticate}; the
     * actual business logic lives in the {@code handle*} methods below.
     */
    private void configureRoutes() {
        // JSON Content-Type on every response
        http.before((req, res) -> res.type("application/json"));
        
        // --- Authentication filter ---
        // Requests are validated here. After halting, no handler executes, so handlers
        // cannot leak data. The authenticated user is stored as a request attribute.
        http.before("/games", this::filterAuthenticate);
        // The bare path, the trailing-slash form and all subpaths are each registered, so every
        // /games request passes through authentication.
        http.before("/games/", this::filterAuthenticate);
        http.before("/games/*", this::filterAuthenticate);
        
        // Per-user data routes: scoped to the user in the path, except the open routes.
        http.before("/users/*", this::filterUserRoutes);
        
        // --- Admin authentication filter ---
        // Every administrative endpoint requires admin credentials. No other routes are affected.
        http.before("/admin/games", this::filterAdminRoutes);
        http.before("/admin/games/*", this::filterAdminRoutes);
        http.before("/admin/users", this::filterAdminRoutes);
        http.before("/admin/users/*", this::filterAdminRoutes);
        // Catch-all for any other admin path.
        http.before("/admin/*", this::filterAdminRoutes);
        
        // Domain service route registration
        this.userService.registerRoutes(http);
        this.lobbyService.registerRoutes(http);
        this.adminService.registerRoutes(http);
        
        // Per-game routes (stay in GameService)
        http.post("/games/:gameId/join", this::handleJoinGame);
        http.post("/games/:gameId/players/:user/start", this::handleStartGame);
        http.put("/games/:gameId/players/:user/start", this::handleStartGame);
        http.post("/games/:gameId/players/:user/config", this::handleConfigure);
        http.get("/games/:gameId/players/:user/state", this::handleGetPlayerState);
        http.put("/games/:gameId/players/:user/state", this::handleSubmitTurn);
        http.post("/games/:gameId/players/:user/state", this::handleSubmitTurn);
        http.get("/games/:gameId/players/:user/wait", this::handleWaitTurn);
        http.get("/games/:gameId/players/:user/keepalive", this::handleKeepAlive);
        http.get("/games/:gameId/players/:user/turns", this::handleReadTurns);
        http.get("/games/:gameId/turn-status", this::handleReadTurnStatus);

        http.get("/protocol", (req, res) -> {
            res.status(200);
            // This route is outside /games, /users and /admin, so no authentication filter applies
            // to it.
            return RestServiceUtils.serialize(
                    new GainProtocolResponse(4, GainServer.getGameProtocol()));
        });
    }
    
    /**
     * Authentication filter applied to routes that handle a user token.
     *
     * <p>If auth is disabled the request attribute still contains a best-effort
     * user so handlers can read it. If auth is enabled, a missing/invalid token
     * halts the request with 401 before any handler executes.</p>
     */
    private void filterAuthenticate(Request req, Response res) {
        // With auth disabled this filter never halts. The user comes from X-Gain-User, else the
        // "user" query parameter, trimmed. If both are blank, no attribute is set and handlers see
        // null.
        if (!securityService.isAuthEnabled()) {
            String legacyUser = req.headers("X-Gain-User");
            if (legacyUser == null || legacyUser.trim().isEmpty()) {
                legacyUser = req.queryParams("user");
            }
            if (legacyUser != null && !legacyUser.trim().isEmpty()) {
                req.attribute("authenticatedUser", legacyUser.trim());
            }
            return;
        }
        String authHeader = req.headers("Authorization");
        String tokenHeader = req.headers("X-Gain-Token");
        String token = securityService.extractToken(authHeader, tokenHeader);
        if (token == null) {
            http.halt(401, RestServiceUtils.errorJson("Unauthorized: missing authentication token"));
            return;
        }
        String authenticatedUser = securityService.validateToken(token);
        if (authenticatedUser == null) {
            http.halt(401, RestServiceUtils.errorJson("Unauthorized: invalid or expired authentication token"));
            return;
        }
        // The attribute is set before the path-user check. A request halted with 403 below has
        // still been identified.
        req.attribute("authenticatedUser", authenticatedUser);

        // Routes that target a specific user via :user are rejected up-front
        // if the caller is trying to target someone else.
        String pathUser = req.params(":user");
        // Only a non-blank path user is compared. Requests without one pass on the token check
        // alone.
        if (pathUser != null && !pathUser.trim().isEmpty() && !isUserMatch(pathUser, authenticatedUser)) {
            http.halt(403, RestServiceUtils.errorJson("Forbidden: authenticated user '" + authenticatedUser
                    + "' is not permitted to act as '" + pathUser + "'"));
        }
    }

    /**
     * Per-user route guard for the {@code /users/*} routes.
     *
     * <p>Validates the caller's token (when auth is enabled) and applies the
     * user-scoping rule: the token's user must match the path user, except for
     * {@code GET} on the read-only paths ({@code /users/{id}} and {@code /users/{id}/presence}),
     * which a logged-in user may read for any other user.</p>
     *
     * <p>The open routes ({@code POST /users/register} and {@code POST /users/login})
     * skip all checks.</p>
     */
    private void filterUserRoutes(Request req, Response res) {
        if (!securityService.isAuthEnabled()) {
            return;
        }
        // Worked split: "/users/alice/presence" gives ["", "users", "alice", "presence"], length
        // 4. "/users/alice/" gives length 3 because String.split drops trailing empty strings. The
        // user segment is always parts[2].
        String[] parts = req.pathInfo().split("/"); // ["", "users", "{id}", rest...]
        if (parts.length < 3) {
            return;
        }
        String name = parts[2];
        // Only an exact POST to /users/register or /users/login is open. A GET on the same path is
        // treated as a read of a user named "register" or "login".
        boolean open = parts.length == 3 && "POST".equals(req.requestMethod())
                && ("register".equals(name) || "login".equals(name));
        if (open) {
            return;
        }
        String token = securityService.extractToken(req.headers("Authorization"),
                req.headers("X-Gain-Token"));
        String authenticatedUser = (token == null) ? null : securityService.validateToken(token);
        if (authenticatedUser == null) {
            http.halt(401, RestServiceUtils.errorJson("Unauthorized: missing, invalid or expired authentication token"));
            return;
        }
        req.attribute("authenticatedUser", authenticatedUser);
        // Peer reads are only GET /users/{id} and GET /users/{id}/presence. Any other method, or
        // any deeper path, requires the token user to match the path user, otherwise 403.
        boolean peerRead = "GET".equals(req.requestMethod())
                && (parts.length == 3 || (parts.length == 4 && "presence".equals(parts[3])));
        if (!peerRead && !isUserMatch(name, authenticatedUser)) {
            http.halt(403, RestServiceUtils.errorJson("Forbidden: authenticated user '" + authenticatedUser
                    + "' is not permitted to act as '" + name + "'"));
        }
    }

    /**
     * Admin authentication filter applied to every {@code /admin/*} route.
     *
     * <p>Validates the request via {@link GainSecurityService#validateAdmin} using the
     * {@code X-Gain-Admin-Key} header and the {@code Authorization} / {@code X-Gain-Token}
     * headers.</p>
     *
     * <p>Any other request is halted with HTTP 403 before reaching a handler, regardless
     * of the auth setting.</p>
     */
    private void filterAdminRoutes(Request req, Response res) {
        String adminKey = req.headers("X-Gain-Admin-Key");
        String authHeader = req.headers("Authorization");
        String tokenHeader = req.headers("X-Gain-Token");
        // This check runs whether or not user auth is enabled. Missing credentials give 403 here,
        // not 401.
        if (!securityService.validateAdmin(adminKey, authHeader, tokenHeader)) {
            http.halt(403, RestServiceUtils.errorJson("Forbidden: administrative access required"));
        }
    }
    
    /**
     * Record a connectivity activity event for the given player in PlayerConnectionTracker.
     */
    private void recordPlayerActivity(Request req, String gameId, String playerOrUser) {
        // Only the leftmost entry of a comma-separated X-Forwarded-For list is kept. The socket
        // address is used when the header is absent or blank.
        String ip = req.headers("X-Forwarded-For");
        if (ip != null && !ip.trim().isEmpty()) {
            ip = ip.split(",")[0].trim();
        } else {
            ip = req.ip();
        }
        PlayerConnectionTracker.recordActivity(gameId, playerOrUser, ip, req.userAgent());
    }


    
    // ==================== Handler Methods ====================
    
    /**
     * Join a game.
     */
    public Object handleJoinGame(Request req, Response res) {
        String gameId = req.params(":gameId");
        GainGame game = findGame(gameId);
        
        if (game == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Game not found: " + gameId);
        }

        // Name precedence: a non-blank body userName overrides the X-Gain-User header, which
        // overrides the "user" query parameter. slotId comes from the body, else the query.
        String userName = req.headers("X-Gain-User");
        String slotId = null;
        
        // Attempt to parse request body
        String body = req.body();
        if (body != null && !body.trim().isEmpty()) {
            try {
                GainJoinGameRequest joinReq = RestServiceUtils.JSON_MAPPER.readValue(body, GainJoinGameRequest.class);
                if (joinReq.getUserName() != null && !joinReq.getUserName().trim().isEmpty()) {
                    userName = joinReq.getUserName();
                }
                slotId = joinReq.getSlotId();
            } catch (Exception e) {
                // A body that cannot be parsed is logged and ignored, not answered with 400.
                logger.warn("Could not parse JoinGameRequest body, falling back to params: " + e.getMessage());
            }
        }
        
        // Fallback to query params
        if (userName == null || userName.trim().isEmpty()) {
            userName = req.queryParams("user");
        }
        if (slotId == null || slotId.trim().isEmpty()) {
            slotId = req.queryParams("slotId");
        }

        // Security hook: When auth is enabled, extract verified identity from token
        String authenticatedUser = req.attribute("authenticatedUser");
        // With auth on, the token's user always replaces any supplied name, and a supplied name
        // that differs gives 403. The 401 covers a request that reached this handler without an
        // authenticated user attribute.
        if (securityService.isAuthEnabled()) {
            if (authenticatedUser == null) {
                res.status(401);
                return RestServiceUtils.errorJson("Unauthorized: missing authentication token");
            }
            // Token OK. If a userName was also provided, it must match.
            if (userName != null && !userName.trim().isEmpty() && !isUserMatch(userName, authenticatedUser)) {
                res.status(403);
                return RestServiceUtils.errorJson("Forbidden: cannot join game on behalf of user '" + userName + "'");
            }
            // Use the verified username from the token
            userName = authenticatedUser;
        }
        
        // Reached only with auth off and no name in the body, header or query.
        if (userName == null || userName.trim().isEmpty()) {
            res.status(400);
            return RestServiceUtils.errorJson("Missing userName parameter");
        }
        
        // Auto-create user record if not found (delegates to core GainServer)
        GainServer.ensureUserRecord(userName);
        
        try {
            String playerName = game.addPlayer(userName, slotId);
            res.status(200);
            return RestServiceUtils.serialize(new GainJoinGameResponse(
                "OK", gameId, userName, playerName
            ));
        } catch (GainServerException e) {
            // Domain refusals from addPlayer map to 409; any other exception maps to 500.
            res.status(409);
            return RestServiceUtils.errorJson(e.getMessage());
        } catch (Exception e) {
            logger.error("Unexpected error in joinGame", e);
            res.status(500);
            return RestServiceUtils.errorJson(e.getMessage());
        }
    }
    
    /**
     * Start a game.
     */
    public Object handleStartGame(Request req, Response res) {
        String gameId = req.params(":gameId");
        String user = req.params(":user");
        
        // On refusal the helper has already set the status and error body. Returning res.body()
        // sends that body.
        if (!RestServiceUtils.checkUserAuthorization(securityService, req, res, user)) return res.body();
        
        GainGame game = findGame(gameId);
        
        if (game == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Game not found: " + gameId);
        }
        
        String playerName = resolvePlayerName(game, user);
        if (playerName == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Player not found in game for user: " + user);
        }
        // Activity is recorded before the phase check, so a refused start still counts as contact.
        recordPlayerActivity(req, gameId, playerName);
        
        try {
            // Serialize against the same lock configure uses, so a configuration push
            // can't race the setup→started transition.
            synchronized (game.getSetupLock()) {
                // canStart and start run under the lock that configure also takes. No
                // configuration push can land between the phase check and the transition.
                if (!game.canStart(playerName)) {
                    res.status(400);
                    return RestServiceUtils.errorJson("Cannot start game in current phase: " + game.getPhase());
                }
                game.start();
            }
            // The phase is read after the lock is released and may already have moved past the
            // value start produced.
            res.status(200);
            Map<String, Object> resp = new HashMap<>();
            resp.put("status", "OK");
            resp.put("gameId", gameId);
            resp.put("phase", game.getPhase().toString());
            return RestServiceUtils.serialize(resp);
        } catch (GainServerException e) {
            logger.error("start failed for game " + gameId, e);
            game.finish("start failed: " + e.getMessage());
            res.status(400);
            return RestServiceUtils.errorJson("Start failed: " + e.getMessage());
        } catch (RuntimeException e) {
            logger.error("start failed for game " + gameId, e);
            game.finish("start failed: " + e.getMessage());
            res.status(500);
            return RestServiceUtils.errorJson("Start failed: " + e.getMessage());
        }
    }
    
    /**
     * Configure a game — pass the initial world configuration to the game logic.
     * Only allowed while the game is in its setup phase (before start).
     */
    public Object handleConfigure(Request req, Response res) {
        String gameId = req.params(":gameId");
        String user = req.params(":user");
        
        if (!RestServiceUtils.checkUserAuthorization(securityService, req, res, user)) return res.body();
        
        GainGame game = findGame(gameId);
        
        if (game == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Game not found: " + gameId);
        }
        
        String playerName = resolvePlayerName(game, user);
        if (playerName == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Player not found in game for user: " + user);
        }
        recordPlayerActivity(req, gameId, playerName);
        
        String body = req.body();
        if (body == null || body.trim().isEmpty()) {
            res.status(400);
            return RestServiceUtils.errorJson("Missing configure command body");
        }
        
        // Parse as generic Command; try specific type GainConfigureCommand
        Command command;
        try {
            command = RestServiceUtils.JSON_MAPPER.readValue(body, Command.class);
        } catch (Exception e) {
            res.status(400);
            return RestServiceUtils.errorJson("Failed to parse configure command: " + e.getMessage());
        }
        // Polymorphic parsing may yield any Command subtype. Only GainConfigureCommand is
        // accepted; any other type gets 400.
        if (!(command instanceof GainConfigureCommand)) {
            res.status(400);
            return RestServiceUtils.errorJson("Submitted command is not a GainConfigureCommand");
        }
        
        // Serialize against the same lock canStart()/start() uses: a push can't race the
        // setup→start transition. Push is allowed only in the setup window CAN_START/CANT_START.
        synchronized (game.getSetupLock()) {
            // The phase is read under the setup lock and cannot change until configure, saveState
            // and storeTurnStatus have all completed. Pushes outside CAN_START/CANT_START get 409.
            GamePhase phase = game.getPhase();
            if (phase != GamePhase.CAN_START && phase != GamePhase.CANT_START) {
                res.status(409);
                return RestServiceUtils.errorJson("Cannot configure game in phase: " + phase);
            }
            try {
                game.configure(playerName, (GainConfigureCommand) command);
            } catch (GainServerException e) {
                res.status(400);
                return RestServiceUtils.errorJson(e.getMessage());
            }
            // The order matters: save, then store the turn status, then read it back. The response
            // then reflects the configuration just applied.
            game.saveState();

            // Persist the initial game state (including the configured rules) so
            // /turn-status exposes it.
            game.storeTurnStatus();

            res.status(200);
            return RestServiceUtils.serialize(GameTurnStatus.read(gameId));
        }
    }
    
    /**
     * Get current player state.
     */
    public Object handleGetPlayerState(Request req, Response res) {
        String gameId = req.params(":gameId");
        String user = req.params(":user");
        
        if (!RestServiceUtils.checkUserAuthorization(securityService, req, res, user)) return res.body();
        
        GainGame game = findGame(gameId);
        
        if (game == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Game not found: " + gameId);
        }
        
        String playerName = resolvePlayerName(game, user);
        if (playerName == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Player not found in game for user: " + user);
        }
        recordPlayerActivity(req, gameId, playerName);
        
        res.status(200);
        return RestServiceUtils.serialize(buildPlayerStateResponse(game, user, playerName));
    }
    
    /**
     * Submit a turn.
     *
     * <p>The body is either a {@link GainSubmitTurnRequest} or a bare {@link GainTurnCommand}
     * (treated as a submission for the current turn). A turn of -1 means the current turn.</p>
     * <ul>
     *   <li>Submits for the current turn are processed by the game (resubmits are idempotent).</li>
     *   <li>Submits for a turn already resolved for the player report success.</li>
     *   <li>Any other turn is rejected.</li>
     * </ul>
     */
    public Object handleSubmitTurn(Request req, Response res) {
        String gameId = req.params(":gameId");
        String user = req.params(":user");

        if (!RestServiceUtils.checkUserAuthorization(securityService, req, res, user)) return res.body();

        GainGame game = findGame(gameId);

        if (game == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Game not found: " + gameId);
        }

        String playerName = resolvePlayerName(game, user);
        if (playerName == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Player not found in game: " + user);
        }
        recordPlayerActivity(req, gameId, playerName);

        String body = req.body();
        GainSubmitTurnRequest turnRequest;
        if (body == null || body.trim().isEmpty()) {
            res.status(400);
            return RestServiceUtils.errorJson("Missing turn command body");
        }
        // The wrapped GainSubmitTurnRequest form is tried first. Only if that fails is the body
        // read as a bare Command, which is bound to the current turn. Error messages report the
        // first parse failure, not the fallback's.
        try {
            turnRequest = RestServiceUtils.JSON_MAPPER.readValue(body, GainSubmitTurnRequest.class);
        } catch (Exception e) {
            try {
                // Fallback: maybe the client submitted the command directly
                Command cmd = RestServiceUtils.JSON_MAPPER.readValue(body, Command.class);
                if (!(cmd instanceof GainTurnCommand)) {
                    res.status(400);
                    return RestServiceUtils.errorJson("Submitted command is not a GainTurnCommand: " + e.getMessage());
                }
                turnRequest = new GainSubmitTurnRequest(game.getCurrentTime(), (GainTurnCommand) cmd);
            } catch (Exception ex) {
                res.status(400);
                return RestServiceUtils.errorJson("Failed to parse turn submission request: " + e.getMessage());
            }
        }

        // A body that parses to JSON null, or a request with no command, ends here with 400.
        if (turnRequest == null || turnRequest.getCommand() == null) {
            res.status(400);
            return RestServiceUtils.errorJson("Missing command in turn submission request");
        }

        int requestTurn = turnRequest.getTurn();
        int currentTurn = game.getCurrentTime();
        // -1 is the sentinel for "current turn". currentTurn is read once and used for every
        // comparison and reply below, even if the game advances meanwhile.
        if (requestTurn == -1) {
            requestTurn = currentTurn;
        }

        // A finished game still reports SUCCESS for a turn already resolved for this player, so a
        // retry of the final turn succeeds. Every other submit to a finished game is REJECTED with
        // 400.
        if (game.getPhase() == GamePhase.FINISHED) {
            // Honor a turn already resolved for this player before reporting the finished phase.
            if (game instanceof GainTurnBasedGame
                    && ((GainTurnBasedGame) game).isTurnResolvedForPlayer(playerName, requestTurn)) {
                res.status(200);
                return RestServiceUtils.serialize(new GainSubmitTurnResponse(
                        GainSubmitTurnResponse.Status.SUCCESS, requestTurn, true, "Turn already resolved"));
            }
            res.status(400);
            return RestServiceUtils.serialize(new GainSubmitTurnResponse(
                GainSubmitTurnResponse.Status.REJECTED, currentTurn, false, "Game is finished"));
        }
        if (game.getPhase() != GamePhase.STARTED) {
            res.status(400);
            return RestServiceUtils.serialize(new GainSubmitTurnResponse(
                GainSubmitTurnResponse.Status.REJECTED, currentTurn, false, "Game not started"));
        }

        // A resubmit for the current turn is answered without processing the command again.
        // turnResolved is true once no player remains in the allowed-to-play set.
        if (requestTurn == currentTurn) {
            // Exact current-turn resubmits are idempotent even while the batch is still resolving.
            if (game instanceof GainTurnBasedGame
                    && ((GainTurnBasedGame) game).hasSubmittedForCurrentTurn(playerName)) {
                boolean turnResolved = ((GainTurnBasedGame) game).getAllowedToPlay().isEmpty();
                res.status(200);
                return RestServiceUtils.serialize(new GainSubmitTurnResponse(
                        GainSubmitTurnResponse.Status.SUCCESS, currentTurn, turnResolved, null));
            }

            if (!game.canPlay(playerName)) {
                res.status(400);
                return RestServiceUtils.serialize(new GainSubmitTurnResponse(
                    GainSubmitTurnResponse.Status.ERROR, currentTurn, false,
                    "Player not allowed to play right now"));
            }

            boolean accepted = game.processCommand(playerName, turnRequest.getCommand());
            if (!accepted) {
                // A command refused while the turn is already executing is reported as SUCCESS
                // with resolved=true rather than as a rejection.
                if (game instanceof GainTurnBasedGame && ((GainTurnBasedGame) game).isTurnExecutionActive()) {
                    res.status(200);
                    return RestServiceUtils.serialize(new GainSubmitTurnResponse(
                        GainSubmitTurnResponse.Status.SUCCESS, currentTurn, true, "Turn is resolving"));
                }

                res.status(400);
                return RestServiceUtils.serialize(new GainSubmitTurnResponse(
                    GainSubmitTurnResponse.Status.REJECTED, currentTurn, false,
                    "Command was rejected by game logic"));
            }
            // The turn counts as resolved when the game's allowed-to-play set is empty.
            boolean turnResolved;
            if (game instanceof GainTurnBasedGame) {
                turnResolved = ((GainTurnBasedGame) game).getAllowedToPlay().isEmpty();
            } else {
                // For games that are not turn-based, "resolved" means this player can no longer
                // play.
                turnResolved = !game.canPlay(playerName);
            }
            res.status(200);
            return RestServiceUtils.serialize(new GainSubmitTurnResponse(
                GainSubmitTurnResponse.Status.SUCCESS, currentTurn, turnResolved, null));
        }

        // Submits may catch up to a resolved checkpoint, but never skip into a turn that has not
        // been served yet.
        if (game instanceof GainTurnBasedGame
                && ((GainTurnBasedGame) game).isTurnResolvedForPlayer(playerName, requestTurn)) {
            res.status(200);
            return RestServiceUtils.serialize(new GainSubmitTurnResponse(
                    GainSubmitTurnResponse.Status.SUCCESS, requestTurn, true, "Turn already resolved"));
        }

        res.status(400);
        return RestServiceUtils.serialize(new GainSubmitTurnResponse(
            GainSubmitTurnResponse.Status.REJECTED, currentTurn, false,
            "Submit rejected: requested turn " + requestTurn + " does not match current turn " + currentTurn));
    }

    /**
     * Long-poll wait: blocks until the game advances past {@code since} (or the player becomes
     * allowed to play), then returns the player state. Defaults to 15s, capped at 30s.
     */
    public Object handleWaitTurn(Request req, Response res) {
        String gameId = req.params(":gameId");
        String user = req.params(":user");

        if (!RestServiceUtils.checkUserAuthorization(securityService, req, res, user)) return res.body();

        GainGame game = findGame(gameId);
        if (game == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Game not found: " + gameId);
        }

        String playerName = resolvePlayerName(game, user);
        if (playerName == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Player not found in game for user: " + user);
        }
        recordPlayerActivity(req, gameId, playerName);

        // A missing or non-numeric "since" stays -1. The wait then ends at once whenever the
        // current time is 0 or more.
        int sinceTurn = -1;
        String sinceParam = req.queryParams("since");
        if (sinceParam != null) {
            try { sinceTurn = Integer.parseInt(sinceParam); } catch (NumberFormatException ignored) {}
        }

        // Default 15000 ms, capped at 30000 (timeout=60000 becomes 30000). A non-numeric value
        // keeps 15000. Zero or a negative value skips the loop and returns immediately.
        long timeoutMs = 15_000;
        String timeoutParam = req.queryParams("timeout");
        if (timeoutParam != null) {
            try { timeoutMs = Math.min(Long.parseLong(timeoutParam), 30_000); } catch (NumberFormatException ignored) {}
        }

        long deadline = System.currentTimeMillis() + timeoutMs;
        // Polls every 100 ms, so a 15 s wait is about 150 checks. It ends early when time passes
        // sinceTurn or the player may play.
        while (System.currentTimeMillis() < deadline) {
            if (game.getCurrentTime() > sinceTurn || game.canPlay(playerName)) break;
            try { Thread.sleep(100); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Always 200, timeout included. The client compares the returned time with its cursor.
        res.status(200);
        return RestServiceUtils.serialize(buildPlayerStateResponse(game, user, playerName));
    }

    /**
     * Keepalive heartbeat. Records a connectivity event and returns the player's state.
     */
    public Object handleKeepAlive(Request req, Response res) {
        String gameId = req.params(":gameId");
        String user = req.params(":user");

        if (!RestServiceUtils.checkUserAuthorization(securityService, req, res, user)) return res.body();

        GainGame game = findGame(gameId);
        if (game == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Game not found: " + gameId);
        }

        String playerName = resolvePlayerName(game, user);
        if (playerName == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Player not found in game for user: " + user);
        }
        recordPlayerActivity(req, gameId, playerName);

        res.status(200);
        return RestServiceUtils.serialize(buildPlayerStateResponse(game, user, playerName));
    }

    /**
     * Batch-pull the player's per-turn messages (the turn stream) since a cursor. Never blocks.
     * {@code GET /games/{id}/players/{user}/turns?since=N}
     */
    public Object handleReadTurns(Request req, Response res) {
        String gameId = req.params(":gameId");
        String user = req.params(":user");

        if (!RestServiceUtils.checkUserAuthorization(securityService, req, res, user)) return res.body();
        // Unlike the other player routes, activity is keyed by the raw path user, and no game
        // lookup is made first.
        recordPlayerActivity(req, gameId, user);

        // A null return means parseCursor already wrote a 400 body; an absent "since" defaults to
        // 0.
        Long since = parseCursor(req, res, "since", 0L);
        if (since == null) return res.body();

        // Turn streams are stored under the cleaned user id, so the existence check and the read
        // must both use it.
        String cleanUser = GainServer.cleanUserId(user);
        if (!PlayerTurnStream.exists(gameId, cleanUser)) {
            res.status(404);
            return RestServiceUtils.errorJson("No turns for user " + cleanUser + " in game " + gameId);
        }
        res.status(200);
        return RestServiceUtils.serialize(PlayerTurnStream.read(gameId, cleanUser, since));
    }

    /**
     * Read the per-game turn status, enriched with per-player last-seen ages.
     * Never blocks. 404 if the game has no status yet.
     * {@code GET /games/{id}/turn-status}
     */
    public Object handleReadTurnStatus(Request req, Response res) {
        String gameId = req.params(":gameId");
        // No user scoping applies here. Any caller that passed the /games filter may read any
        // game's status.
        String authenticatedUser = req.attribute("authenticatedUser");

        // In non-auth mode, take the user from the header or "user" query parameter to record activity
        if (authenticatedUser == null && !securityService.isAuthEnabled()) {
            String legacyUser = req.headers("X-Gain-User");
            if (legacyUser == null || legacyUser.trim().isEmpty()) {
                legacyUser = req.queryParams("user");
            }
            if (legacyUser != null && !legacyUser.trim().isEmpty()) {
                authenticatedUser = legacyUser.trim();
            }
        }

        // Activity is recorded only when an identity is known, from the token or, with auth off,
        // from the header or query.
        if (authenticatedUser != null) {
            recordPlayerActivity(req, gameId, authenticatedUser);
        }

        GainTurnStatus status = GameTurnStatus.read(gameId);
        if (status == null) {
            res.status(404);
            return RestServiceUtils.errorJson("No turn status for game " + gameId);
        }
        
        // Enrich status with per-player connectivity ages from the tracker
        Map<String, Long> ages = PlayerConnectionTracker.getPlayerAges(gameId, status.getPlayers());
        status = status.withPlayerLastSeenAges(ages);

        res.status(200);
        return RestServiceUtils.serialize(status);
    }

    /** Parse an optional long query param (400 on bad value); returns null when unparsable. */
    private static Long parseCursor(Request req, Response res, String name, long defaultValue) {
        String value = req.queryParams(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            res.status(400);
            res.body(RestServiceUtils.errorJson("Bad '" + name + "': " + value));
            return null;
        }
    }

    /**
     * Assemble a {@link GainPlayerStateResponse} including the last TurnMessage (changes + after)
     * when the game is turn-based. Non-turn-based games leave those fields null.
     */
    private static GainPlayerStateResponse buildPlayerStateResponse(GainGame game, String user, String playerName) {
        // The turn message is regenerated on every call. Its after, changes and prevTime fill the
        // fields that stay null for other games.
        if (game instanceof GainTurnBasedGame tbGame) {
            GainTurnMessage turnMessage = tbGame.generateTurnMessageForPlayer(playerName);
            return new GainPlayerStateResponse(game.getName(), user, playerName,
                game.getCurrentTime(), game.canPlay(playerName), game.getPhase(),
                turnMessage.getAfter(), turnMessage.getChanges(), turnMessage.getPrevTime());
        }
        return new GainPlayerStateResponse(game.getName(), user, playerName,
            game.getCurrentTime(), game.canPlay(playerName), game.getPhase(), null, null, null);
    }

    // ==================== Utility Methods ====================
    
    /**
     * Check if the target user identifier matches the authenticated user.
     */
    public static boolean isUserMatch(String targetUser, String authenticatedUser) {
        return RestServiceUtils.isUserMatch(targetUser, authenticatedUser);
    }
    
    /**
     * Resolve player name from a URL segment.
     */
    public static String resolvePlayerName(GainGame game, String userParam) {
        return RestServiceUtils.resolvePlayerName(game, userParam);
    }
    
    /**
     * Find a game by id.
     */
    public static GainGame findGame(String gameId) {
        return RestServiceUtils.findGame(gameId);
    }
    
    /**
     * Main entry – start the REST service standalone.
     */
    public static void main(String[] args) {
        // Properties and persistence are set up before any route can reach game or user data.
        GainServer.setDefaultProperties();
        GainServer.setupPersistence();
        int port = DEFAULT_PORT;
        String portProp = System.getProperty(SYSPROP_REST_PORT);
        if (portProp != null) {
            // A non-numeric port property throws NumberFormatException and aborts startup.
            port = Integer.parseInt(portProp);
        }
        start(port);
    }


}
