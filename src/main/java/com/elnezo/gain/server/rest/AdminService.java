/*
 * Serves the admin dashboard's HTTP endpoints on a Spark Service, reading and changing game,
 * connection and user state and returning results serialized through RestServiceUtils. Game data
 * comes from two sources: in-memory games found by RestServiceUtils.findGame, and persisted turn
 * status from GameTurnStatus. User data comes from GainUserAssets and PlayerConnectionTracker.
 * Game-specific summaries and custom actions go to the GainMetagame from GainServer.getMetagame,
 * and every caller checks it for null first, falling back to empty maps, a 501, or a built-in
 * grant action. registerRoutes must be called on a Service before any handler is reachable;
 * buildGameSummary backs both game read endpoints.
 */
package com.elnezo.gain.server.rest;

import com.elnezo.gain.infra.platform.comm.rest.server.GameTurnStatus;
import com.elnezo.gain.infra.platform.persistence.GainDataManager;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.assets.GainUserAssets;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.server.game.GainTurnBasedGame;
import com.elnezo.gain.server.metagame.GainMetagame;
import com.elnezo.gain.server.security.GainSecurityService;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.rest.GainTurnStatus;
import com.elnezo.gain.shared.rest.admin.GainAdminActionRequest;
import com.elnezo.gain.shared.rest.admin.GainAdminActionResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminConnectionInfo;
import com.elnezo.gain.shared.rest.admin.GainAdminConnectionsResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminGameSummary;
import com.elnezo.gain.shared.rest.admin.GainAdminGamesListResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminUserInfo;
import com.elnezo.gain.shared.rest.admin.GainAdminUsersListResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Response;
import spark.Service;

/**
 * Admin console REST API service.
 * Provides endpoints for monitoring and managing game and user data
 * through a web-based admin dashboard.
 */
public class AdminService {

    private static final Logger logger = LoggerFactory.getLogger(AdminService.class.getSimpleName());

    /** Prefix of user data keys in the persistence layer. */
    private static final String USER_KEY_PREFIX = "User:";

    private final GainSecurityService securityService;

    public AdminService(GainSecurityService securityService) {
        // A null argument is replaced with a fresh GainSecurityService, so the field is never
        // null.
        this.securityService = securityService != null ? securityService : new GainSecurityService();
    }

    // -------------------------------------------------------------------------
    // Route registration
    // -------------------------------------------------------------------------

    public void registerRoutes(Service http) {
        // Games
        http.get   ( "/admin/games",                        this::handleListGames);
        // Segments starting with a colon are Spark route parameters; each handler reads them back
        // with req.params under the same name, colon included.
        http.get   ( "/admin/games/:gameId",                this::handleGetGame);
        http.post  ( "/admin/games/:gameId/terminate",      this::handleTerminateGame);
        http.post  ( "/admin/games/:gameId/advance",        this::handleAdvanceGame);
        // The last segment is passed unchanged as the action string to
        // GainMetagame.handleAdminAction.
        http.post  ( "/admin/games/:gameId/action/:customAction", this::handleGameCustomAction);
        // Connections
        http.get   ( "/admin/connections",                  this::handleListConnections);
        http.get   ( "/admin/users/:username/connections",  this::handleGetUserConnections);
        // Users
        http.get   ( "/admin/users",                        this::handleListUsers);
        http.get   ( "/admin/users/:username",              this::handleGetUser);
        http.post  ( "/admin/users/:username/status",       this::handleSetUserStatus);
        // Unlike the other POST routes here, this one needs a JSON body, because its action name
        // is read from the body rather than from the path.
        http.post  ( "/admin/users/:username/assets",       this::handleUserAssetsAdmin);
        // Custom global actions
        http.post  ( "/admin/actions/:customAction",        this::handleGlobalCustomAction);
    }

    // -------------------------------------------------------------------------
    // Games endpoints
    // -------------------------------------------------------------------------

    /**
     * GET /admin/games
     * Lists games with optional phase and user filters.
     * Query params: phase=&lt;phase&gt;, user=&lt;username&gt;
     */
    public Object handleListGames(Request req, Response res) {
        // Only games whose names GainServer reports are listed; each is summarized fully before
        // the filters run.
        List<String> gameNames = GainServer.getAllGameNames();
        String phaseFilter = req.queryParams("phase");
        String userFilter  = req.queryParams("user");

        List<GainAdminGameSummary> list = new ArrayList<>();
        for (String gameId : gameNames) {
            // A null summary means the id is neither an in-memory game nor has persisted turn
            // status, so it is dropped.
            GainAdminGameSummary summary = buildGameSummary(gameId);
            if (summary == null) continue;
            // Phase matching ignores case, so phase=running keeps a game whose phase is RUNNING.
            if (phaseFilter != null && !phaseFilter.equalsIgnoreCase(summary.getPhase())) continue;
            // Players in the summary are already normalized by extractUsername, so the user filter
            // must be a plain username; a raw Player: id matches nothing. The match is exact and
            // case-sensitive.
            if (userFilter != null && !summary.getPlayers().contains(userFilter)) continue;
            list.add(summary);
        }

        res.status(200);
        // The count sent back is the size of the filtered list, not the number of known games.
        return RestServiceUtils.serialize(new GainAdminGamesListResponse(list, list.size()));
    }

    /**
     * GET /admin/games/:gameId
     * Returns a detailed game summary including per-player entity counts and last-seen times.
     */
    public Object handleGetGame(Request req, Response res) {
        String gameId = req.params(":gameId");
        GainAdminGameSummary summary = buildGameSummary(gameId);
        // The 404 happens only when both the in-memory lookup and the persisted turn status are
        // missing.
        if (summary == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Game not found: " + gameId);
        }
        res.status(200);
        return RestServiceUtils.serialize(summary);
    }

    /**
     * POST /admin/games/:gameId/terminate
     * Force-closes a game. Body (optional): { "reason": "..." }
     */
    public Object handleTerminateGame(Request req, Response res) {
        String gameId = req.params(":gameId");
        String reason = "Admin terminated";
        try {
            // The body is optional. A parse failure, a missing reason or a blank reason all keep
            // the default text, and a usable reason is trimmed.
            if (req.body() != null && !req.body().trim().isEmpty()) {
                GainAdminActionRequest body = RestServiceUtils.JSON_MAPPER.readValue(
                        req.body(), GainAdminActionRequest.class);
                if (body.getReason() != null && !body.getReason().trim().isEmpty()) {
                    reason = body.getReason().trim();
                }
            }
        } catch (Exception ignored) {
            // use default reason
        }

        // An in-memory game is finished first, and then its own player list is stored with the
        // closed status.
        GainGame game = RestServiceUtils.findGame(gameId);
        if (game != null) {
            game.finish(reason);
            GameTurnStatus.storeClosed(gameId, game.getPlayers(), reason);
        } else {
            // Game not in memory — persist closed status directly
            GainTurnStatus turnStatus = GameTurnStatus.read(gameId);
            // Without an in-memory game, the players come from the persisted status if there is
            // one. Otherwise an empty list is used, so an unknown id still gets a closed status
            // stored and the call returns 200.
            List<String> players = (turnStatus != null) ? turnStatus.getPlayers() : Collections.emptyList();
            GameTurnStatus.storeClosed(gameId, players, reason);
        }

        res.status(200);
        return RestServiceUtils.serialize(GainAdminActionResponse.ok("Terminated game: " + gameId));
    }

    /**
     * POST /admin/games/:gameId/advance
     * Forces a turn advance. Minimal implementation: returns 200 with a note
     * (full turn-advance logic is metagame-specific).
     */
    public Object handleAdvanceGame(Request req, Response res) {
        String gameId = req.params(":gameId");
        GainGame game = RestServiceUtils.findGame(gameId);
        // Only in-memory games are accepted here; a game known only from persisted status gets
        // 404.
        if (game == null) {
            res.status(404);
            return RestServiceUtils.errorJson("Game not found: " + gameId);
        }
        // Turn advance is metagame-specific; default implementation signals success
        res.status(200);
        return RestServiceUtils.serialize(GainAdminActionResponse.ok("Forced turn advance for game: " + gameId));
    }

    /**
     * POST /admin/games/:gameId/action/:customAction
     * Executes a custom action routed to the registered GainMetagame handler.
     */
    public Object handleGameCustomAction(Request req, Response res) {
        String gameId       = req.params(":gameId");
        String customAction = req.params(":customAction");
        GainMetagame mg     = GainServer.getMetagame();
        if (mg == null) {
            res.status(501);
            return RestServiceUtils.errorJson("No metagame handler registered for this server");
        }
        // gameId is put in before the body params are merged, so a body param named gameId
        // replaces the path value.
        Map<String, Object> params = new HashMap<>();
        params.put("gameId", gameId);
        try {
            if (req.body() != null && !req.body().trim().isEmpty()) {
                GainAdminActionRequest actionReq = RestServiceUtils.JSON_MAPPER.readValue(
                        req.body(), GainAdminActionRequest.class);
                if (actionReq.getParams() != null) params.putAll(actionReq.getParams());
            }
            // Assets are null because this action is scoped to a game, not to a user.
            Map<String, Object> data = mg.handleAdminAction(customAction, params, null);
            res.status(200);
            return RestServiceUtils.serialize(GainAdminActionResponse.ok("Executed custom action: " + customAction, data));
        } catch (GainServerException e) {
            res.status(400);
            return RestServiceUtils.errorJson(e.getMessage());
        } catch (Exception e) {
            res.status(500);
            return RestServiceUtils.errorJson("Action execution failed: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Connections endpoints
    // -------------------------------------------------------------------------

    /**
     * GET /admin/connections
     * Returns all tracked player connections; inactive entries have connected=false.
     */
    public Object handleListConnections(Request req, Response res) {
        // The time is read once so that every record's age and connected flag are measured against
        // the same instant.
        long now = PlayerConnectionTracker.getNowMs();
        List<PlayerConnectionTracker.ConnectionRecord> records = PlayerConnectionTracker.getAllConnections();
        List<GainAdminConnectionInfo> list = new ArrayList<>();
        int activeCount = 0;
        for (PlayerConnectionTracker.ConnectionRecord cr : records) {
            long age = cr.getAgeMs(now);
            boolean connected = cr.isConnected(now);
            // Inactive records stay in the list; only connected ones raise the count.
            if (connected) activeCount++;
            list.add(new GainAdminConnectionInfo(
                    cr.getUser(),
                    cr.getRemoteAddress(),
                    cr.getClientPlatform(),
                    cr.getActiveGameId(),
                    cr.getLastSeenTimestampMs(),
                    age,
                    PlayerConnectionTracker.formatAge(age),
                    connected
            ));
        }
        res.status(200);
        // The second field is the number of active connections, not the list size.
        return RestServiceUtils.serialize(new GainAdminConnectionsResponse(list, activeCount));
    }

    /**
     * GET /admin/users/:username/connections
     * Returns the connection details of a single user.
     */
    public Object handleGetUserConnections(Request req, Response res) {
        String username = req.params(":username");
        long now = PlayerConnectionTracker.getNowMs();
        List<PlayerConnectionTracker.ConnectionRecord> records =
                PlayerConnectionTracker.getConnectionsForUser(username);
        List<GainAdminConnectionInfo> list = new ArrayList<>();
        int activeCount = 0;
        for (PlayerConnectionTracker.ConnectionRecord cr : records) {
            long age = cr.getAgeMs(now);
            boolean connected = cr.isConnected(now);
            if (connected) activeCount++;
            list.add(new GainAdminConnectionInfo(
                    cr.getUser(),
                    cr.getRemoteAddress(),
                    cr.getClientPlatform(),
                    cr.getActiveGameId(),
                    cr.getLastSeenTimestampMs(),
                    age,
                    PlayerConnectionTracker.formatAge(age),
                    connected
            ));
        }
        res.status(200);
        return RestServiceUtils.serialize(new GainAdminConnectionsResponse(list, activeCount));
    }

    // -------------------------------------------------------------------------
    // Users endpoints
    // -------------------------------------------------------------------------

    /**
     * GET /admin/users
     * Lists all users from the persistence layer.
     * Iterates all keys with the "User:" prefix.
     */
    public Object handleListUsers(Request req, Response res) {
        GainDataManager dataMgr = GainPersistenceContext.getDataManager();
        // Every persisted key with the User: prefix is treated as one user.
        List<String> userKeys = dataMgr.getKeysByPrefix(USER_KEY_PREFIX);
        List<GainAdminUserInfo> list = new ArrayList<>();
        GainMetagame mg = GainServer.getMetagame();
        for (String userKey : userKeys) {
            // The prefix is stripped to recover the username; a key without it is used whole.
            String username = userKey.startsWith(USER_KEY_PREFIX)
                    ? userKey.substring(USER_KEY_PREFIX.length())
                    : userKey;
            // Assets are read once per user, so the cost of this listing grows with the number of
            // users and their entities.
            GainUserAssets assets = GainUserAssets.read(username);
            // The listing sends only the entity count and an empty entity list; handleGetUser
            // sends the full entities.
            int assetCount = assets.getEntities().size();
            List<GainAdminConnectionInfo> conns = getAdminConnections(username);
            // Extra per-user fields come from the metagame, or are empty when none is registered.
            Map<String, Object> custom = (mg != null)
                    ? mg.summarizeAssets(username, assets)
                    : Collections.<String, Object>emptyMap();
            list.add(new GainAdminUserInfo(
                    username,
                    "active",
                    assetCount,
                    assets.getProfile(),
                    Collections.<Entity>emptyList(),
                    conns,
                    custom
            ));
        }
        res.status(200);
        return RestServiceUtils.serialize(new GainAdminUsersListResponse(list, list.size()));
    }

    /**
     * GET /admin/users/:username
     * Returns full user profile including entities and active connections.
     */
    public Object handleGetUser(Request req, Response res) {
        String username = req.params(":username");
        GainUserAssets assets = GainUserAssets.read(username);
        GainMetagame mg = GainServer.getMetagame();
        List<GainAdminConnectionInfo> conns = getAdminConnections(username);
        Map<String, Object> custom = (mg != null)
                ? mg.summarizeAssets(username, assets)
                : Collections.<String, Object>emptyMap();
        // Unlike the listing, this response carries the user's full entity list along with its
        // count.
        GainAdminUserInfo info = new GainAdminUserInfo(
                username,
                "active",
                assets.getEntities().size(),
                assets.getProfile(),
                assets.getEntities(),
                conns,
                custom
        );
        res.status(200);
        return RestServiceUtils.serialize(info);
    }

    /**
     * POST /admin/users/:username/status
     * Placeholder: acknowledges a status change without storing anything.
     */
    public Object handleSetUserStatus(Request req, Response res) {
        String username = req.params(":username");
        // This endpoint acknowledges the request without persisting changes.
        res.status(200);
        return RestServiceUtils.serialize(GainAdminActionResponse.ok("User status updated for: " + username));
    }

    /**
     * POST /admin/users/:username/assets
     * Modifies user assets (custom actions via the metagame, or a default grant by name).
     * Body: { "action": "...", "params": { ... } }
     */
    public Object handleUserAssetsAdmin(Request req, Response res) {
        String username = req.params(":username");
        GainMetagame mg = GainServer.getMetagame();
        try {
            // The body is parsed without checking it first, so a missing, empty or malformed body
            // fails here and ends in the 500 branch.
            GainAdminActionRequest actionReq = RestServiceUtils.JSON_MAPPER.readValue(
                    req.body(), GainAdminActionRequest.class);
            // The callback receives the user's assets, and whatever map it returns becomes the
            // response data.
            Map<String, Object> data = GainUserAssets.locked(username, assets -> {
                if (mg != null) {
                    // With a metagame registered, it handles every action name and receives the
                    // user's assets as non-null, unlike game and global actions.
                    return mg.handleAdminAction(actionReq.getAction(), actionReq.getParams(), assets);
                }
                // Default: support simple grant-by-name action when no metagame is registered
                if ("grant".equalsIgnoreCase(actionReq.getAction())) {
                    Entity e = new Entity();
                    EntityShared.setName(e, (String) actionReq.getParams().get("name"));
                    int id = assets.add(e);
                    Map<String, Object> result = new HashMap<>();
                    result.put("createdEntityId", id);
                    return result;
                }
                // Any other action name without a metagame becomes a 400.
                throw new GainServerException("No metagame handler for custom asset action: " + actionReq.getAction());
            });
            res.status(200);
            return RestServiceUtils.serialize(GainAdminActionResponse.ok("Assets updated for user: " + username, data));
        } catch (GainServerException e) {
            res.status(400);
            return RestServiceUtils.errorJson(e.getMessage());
        } catch (Exception e) {
            res.status(500);
            return RestServiceUtils.errorJson("Asset modification failed: " + e.getMessage());
        }
    }

    /**
     * POST /admin/actions/:customAction
     * Executes a global (non-game-specific) custom action routed to GainMetagame.
     * Body (optional): { "params": { ... } }
     */
    public Object handleGlobalCustomAction(Request req, Response res) {
        String customAction = req.params(":customAction");
        GainMetagame mg     = GainServer.getMetagame();
        if (mg == null) {
            res.status(501);
            return RestServiceUtils.errorJson("No metagame handler registered for this server");
        }
        try {
            // Params come only from the optional body; unlike the game-scoped route, no gameId is
            // added.
            Map<String, Object> params = new HashMap<>();
            if (req.body() != null && !req.body().trim().isEmpty()) {
                GainAdminActionRequest actionReq = RestServiceUtils.JSON_MAPPER.readValue(
                        req.body(), GainAdminActionRequest.class);
                if (actionReq.getParams() != null) params.putAll(actionReq.getParams());
            }
            // Assets are null because a global action has no user scope.
            Map<String, Object> data = mg.handleAdminAction(customAction, params, null);
            res.status(200);
            return RestServiceUtils.serialize(GainAdminActionResponse.ok("Executed global action: " + customAction, data));
        } catch (GainServerException e) {
            res.status(400);
            return RestServiceUtils.errorJson(e.getMessage());
        } catch (Exception e) {
            res.status(500);
            return RestServiceUtils.errorJson("Global action execution failed: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /**
     * Builds a GainAdminGameSummary from in-memory game + persisted turn status.
     * Returns null if the game is not found anywhere.
     */
    private GainAdminGameSummary buildGameSummary(String gameId) {
        GainGame game = RestServiceUtils.findGame(gameId);
        // Both sources are always read, because either one alone can describe the game.
        GainTurnStatus turnStatus = GameTurnStatus.read(gameId);

        if (game == null && turnStatus == null) return null;

        // In-memory values take priority over persisted ones; the title falls back to the id
        // itself.
        String title = (game != null) ? game.getDescription() : gameId;
        String phase = (game != null)
                ? game.getPhase().name()
                : (turnStatus != null ? turnStatus.getPhase() : "UNKNOWN");
        // Turn is 0 whenever only persisted status exists.
        int turn = (game != null) ? game.getCurrentTime() : 0;

        List<String> rawPlayers = (game != null)
                ? game.getPlayers()
                : (turnStatus != null ? turnStatus.getPlayers() : Collections.emptyList());
        // Normalize player IDs to usernames for UI and per-player assets.
        List<String> players = new ArrayList<>(rawPlayers.size());
        for (String p : rawPlayers) {
            players.add(extractUsername(p));
        }

        // Waiting-for comes from memory only for a GainTurnBasedGame. Any other in-memory game
        // falls through to the persisted status, or to an empty list.
        List<String> rawWaitingFor = (game instanceof GainTurnBasedGame)
                ? new ArrayList<>(((GainTurnBasedGame) game).getWaitingFor())
                : (turnStatus != null ? turnStatus.getWaitingFor() : Collections.emptyList());
        // Normalize waiting-for player IDs as well so they are usernames, not raw Player:* ids.
        List<String> waitingFor = new ArrayList<>(rawWaitingFor.size());
        for (String w : rawWaitingFor) {
            waitingFor.add(extractUsername(w));
        }

        String finishReason = (game != null)
                ? game.getFinishReason()
                : (turnStatus != null ? turnStatus.getFinishReason() : null);

        // Last-seen ages are looked up for this game, keyed by the normalized usernames.
        Map<String, Long> lastSeenAges = PlayerConnectionTracker.getPlayerAges(gameId, players);

        Map<String, Integer> committedCounts = new HashMap<>();
        // For each player, count the entities whose stored game mark equals this gameId. For
        // example, three entities with two marked for this game give 2. A player whose assets read
        // returns null gets 0. This costs one asset read per player and one mark read per entity.
        for (String player : players) {
            GainUserAssets assets = GainUserAssets.read(player);
            int count = 0;
            if (assets != null) {
                for (Entity e : assets.getEntities()) {
                    int id = EntityShared.getId(e);
                    String mark = GainUserAssets.readGameMark(id);
                    if (gameId.equals(mark)) count++;
                }
            }
            committedCounts.put(player, count);
        }

        GainMetagame mg = GainServer.getMetagame();
        // Metagame fields are added only for in-memory games, since summarizeGame needs a GainGame
        // instance.
        Map<String, Object> extData = (mg != null && game != null)
                ? mg.summarizeGame(game)
                : Collections.<String, Object>emptyMap();

        return new GainAdminGameSummary(gameId, title, phase, turn, players,
                waitingFor, finishReason, lastSeenAges, committedCounts, extData);
    }

    /**
     * Returns connection info for a given user.
     */
    private List<GainAdminConnectionInfo> getAdminConnections(String username) {
        // This builds the same records as the connection endpoints but keeps no active count,
        // because callers only embed the list.
        long now = PlayerConnectionTracker.getNowMs();
        List<PlayerConnectionTracker.ConnectionRecord> records =
                PlayerConnectionTracker.getConnectionsForUser(username);
        List<GainAdminConnectionInfo> list = new ArrayList<>();
        for (PlayerConnectionTracker.ConnectionRecord cr : records) {
            long age = cr.getAgeMs(now);
            list.add(new GainAdminConnectionInfo(
                    cr.getUser(),
                    cr.getRemoteAddress(),
                    cr.getClientPlatform(),
                    cr.getActiveGameId(),
                    cr.getLastSeenTimestampMs(),
                    age,
                    PlayerConnectionTracker.formatAge(age),
                    cr.isConnected(now)
            ));
        }
        return list;
    }

    /**
     * Extracts a username from a player-id string.
     * Strings starting with "Player:" are converted via {@link GainServerProtocol#playerToUser};
     * anything else, or a failed conversion, is cleaned with GainServer.cleanUserId.
     */
    public static String extractUsername(String playerOrUser) {
        // Null maps to an empty string instead of failing.
        if (playerOrUser == null) return "";
        String s = playerOrUser.trim();
        // The input is trimmed first, so " Player:x " is still detected. If playerToUser throws,
        // the trimmed string falls through to cleanUserId unchanged.
        if (s.startsWith("Player:")) {
            try {
                return GainServerProtocol.playerToUser(s);
            } catch (Exception ignored) {
                // fall through
            }
        }
        return GainServer.cleanUserId(s);
    }
}
