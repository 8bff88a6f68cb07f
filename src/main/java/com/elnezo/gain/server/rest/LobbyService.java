package com.elnezo.gain.server.rest;

import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.UserSessionHandler;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.server.security.GainSecurityService;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;
import com.elnezo.gain.shared.responses.GainServerControlResponse;
import com.elnezo.gain.shared.responses.GainServerControlResponseList;
import com.elnezo.gain.shared.rest.GainChatHistoryResponse;
import com.elnezo.gain.shared.rest.GainChatMessage;
import com.elnezo.gain.shared.rest.GainCreateGameResponse;
import com.elnezo.gain.shared.rest.GainGameSummaryResponse;
import com.elnezo.gain.shared.rest.GainInviteInfo;
import com.elnezo.gain.shared.rest.GainInviteRequest;
import com.elnezo.gain.shared.rest.GainInviteResponse;
import com.elnezo.gain.shared.rest.GainInvitesListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Response;
import spark.Service;

/**
 * LobbyService owns the game lobby, invite, and game chat REST routes.
 */
public class LobbyService {
	private static final Logger logger = LoggerFactory.getLogger(LobbyService.class.getSimpleName());
	private final GainSecurityService securityService;
	// Scope: process-local. Lost on restart.
	private final Map<String, String> gamesByIdempotencyKey = new HashMap<>();

	public LobbyService(GainSecurityService securityService) {
		// A null service is replaced by a default instance so the isAuthEnabled checks never see
		// null.
		this.securityService = securityService != null ? securityService : new GainSecurityService();
	}

	public void registerRoutes(Service http) {
		// Collection routes are registered with and without a trailing slash so both forms reach
		// the same handler.
		http.get("/games", this::handleListGames);
		http.get("/games/", this::handleListGames);
		http.post("/games", this::handleCreateGame);
		http.post("/games/", this::handleCreateGame);
		http.get("/games/:gameId", this::handleGetGame);
		http.delete("/games/:gameId", this::handleCloseGame);
		http.post("/games/:gameId/leave", this::handleLeaveGame);

		http.post("/games/:gameId/invite", this::handleSendInvite);
		http.get("/users/:username/invites", this::handleGetUserInvites);
		http.delete("/users/:username/invites/:gameId", this::handleDeleteUserInvite);

		http.post("/games/:gameId/chat", this::handleSendGameChat);
		http.get("/games/:gameId/chat", this::handleGetGameChat);
	}

	/**
	 * Handles the listing of games.
	 * Supports filtering by a detailed view flag and/or a title search.
	 * In detailed mode, fetches the games visible to the requesting user.
	 *
	 * @param req The HTTP request.
	 * @param res The HTTP response.
	 * @return A JSON string representing either a list of names or a list of
	 *         detailed GainGameInfoMessage objects.
	 */
	public Object handleListGames(Request req, Response res) {
		String detailedParam = req.queryParams("detailed");
		// A bare "?detailed" with no value counts as true; any value other than a case-insensitive
		// "true" returns the plain name list.
		boolean detailed = detailedParam != null && (detailedParam.isEmpty() || Boolean.parseBoolean(detailedParam));
		
		if (detailed) {
			// Identificar el usuario para aplicar filtros por invitación si es necesario
			String userName = req.headers("X-Gain-User");
			if (userName == null || userName.trim().isEmpty()) {
				userName = req.queryParams("user");
			}
			String authenticatedUser = req.attribute("authenticatedUser");
			if (securityService.isAuthEnabled() && authenticatedUser != null) {
				userName = authenticatedUser;
			}
			if (userName == null || userName.trim().isEmpty()) {
				// A listing with no user runs as "user_guest", while create defaults to
				// "user_admin".
				userName = "user_guest";
			}
			// Prefixed only when missing, so a name already in "User:" form is not prefixed twice.
			if (!userName.startsWith("User:")) {
				userName = "User:" + userName;
			}

			GainServerControlResponse response = GainServer.listGamesForUser(userName);
			// Any other response type falls through to the plain name list, so a detailed request
			// may still get names.
			if (response instanceof GainServerControlResponseList) {
				List<GainGameInfoMessage> games = ((GainServerControlResponseList) response).getGames();

				// Luego filtramos por título si hay un parámetro 'title'
				String title = req.queryParams("title");
				if (title != null && !title.isEmpty()) {
					List<GainGameInfoMessage> filtered = new ArrayList<>();
					for (GainGameInfoMessage gim : games) {
						// Case-sensitive substring match on the description; games with no
						// description never match.
						if (gim.getDescription() != null && gim.getDescription().contains(title)) {
							filtered.add(gim);
						}
					}
					games = filtered;
				}

				res.status(200);
				return RestServiceUtils.serialize(games);
			}
		}
		
		List<String> gameNames = GainServer.getAllGameNames();
		res.status(200);
		return RestServiceUtils.serialize(gameNames);
	}

	/**
	 * Handles the creation of a new game.
	 * Uses the user from the X-Gain-User header or defaults to "user_admin".
	 *
	 * @param req The HTTP request.
	 * @param res The HTTP response.
	 * @return A JSON response containing the new game ID.
	 */
	public Object handleCreateGame(Request req, Response res) {
		try {
			String userName = req.headers("X-Gain-User");
			if (userName == null || userName.trim().isEmpty()) {
				userName = req.queryParams("user");
			}
			// When auth is on, ignore client-supplied identity and use the
			// authenticated user.
			String authenticatedUser = req.attribute("authenticatedUser");
			// If auth is on but no user was authenticated, the header or query value is still
			// used, and "user_admin" applies only when both are empty.
			if (securityService.isAuthEnabled() && authenticatedUser != null) {
				userName = authenticatedUser;
			} else if (userName == null || userName.trim().isEmpty()) {
				userName = "user_admin";
			}

			com.elnezo.gain.server.GainServer.ensureUserRecord(userName);
			UserSessionHandler creator = com.elnezo.gain.server.GainServer.getUserSession(userName);

			// Fallback for users that don't have an active session
			if (creator == null) {
				// The session gets the "User:"-prefixed form, while userName stays as given for
				// the lookups above.
				String fullUserName = userName.startsWith("User:") ? userName : "User:" + userName;
				creator = new UserSessionHandler(fullUserName);
			}
			
			GameConfiguration config;
			String body = req.body();
			if (body == null || body.trim().isEmpty()) {
				// An empty body creates a game from a default configuration instead of failing.
				config = new GameConfiguration("default", "default", false); 
			} else {
				try {
					config = RestServiceUtils.JSON_MAPPER.readValue(body, GameConfiguration.class);
				} catch (Exception e) {
					res.status(400);
					return RestServiceUtils.errorJson("Invalid GameConfiguration JSON: " + e.getMessage());
				}
			}

			// Without a key every request creates a new game, so retried requests each produce
			// one.
			String idempotencyKey = req.headers("X-Gain-Idempotency-Key");
			if (idempotencyKey == null || idempotencyKey.trim().isEmpty()) {
				GainGame newGame = com.elnezo.gain.server.GainServer.createNewGame(creator, config);
				if (newGame == null) {
					res.status(500);
					return RestServiceUtils.errorJson("Failed to create game");
				}
				res.status(201);
				return RestServiceUtils.serialize(new GainCreateGameResponse("OK", newGame.getName()));
			}

			// Held across the whole check-and-create sequence so two concurrent
			// requests with the same key cannot both observe "no entry" and both
			// call createNewGame.
			synchronized (gamesByIdempotencyKey) {
				String existing = gamesByIdempotencyKey.get(idempotencyKey);
				// A key whose recorded game no longer exists counts as unused, so the retry
				// creates a new game and the put below overwrites the old mapping.
				if (existing != null && RestServiceUtils.findGame(existing) != null) {
					logger.info("create game is a repeat for key {}, returning {}", idempotencyKey, existing);
					// A repeat answers 200 rather than 201, so a client can tell it got the game
					// created earlier.
					res.status(200);
					return RestServiceUtils.serialize(new GainCreateGameResponse("OK", existing));
				}

				GainGame newGame = com.elnezo.gain.server.GainServer.createNewGame(creator, config);
				if (newGame == null) {
					res.status(500);
					return RestServiceUtils.errorJson("Failed to create game");
				}

				// Recorded only after a successful create, so a failed create leaves no entry and
				// the same key can be retried.
				gamesByIdempotencyKey.put(idempotencyKey, newGame.getName());
				res.status(201);
				return RestServiceUtils.serialize(new GainCreateGameResponse("OK", newGame.getName()));
			}
		} catch (Exception e) {
			logger.error("Error creating game", e);
			res.status(500);
			return RestServiceUtils.errorJson("Error creating game: " + e.getMessage());
		}
	}

	/**
	 * Handles request for game info.
	 *
	 * @param req The HTTP request.
	 * @param res The HTTP response.
	 * @return A JSON response containing game summary info.
	 */
	public Object handleGetGame(Request req, Response res) {
		String gameId = req.params(":gameId");
		GainGame game = RestServiceUtils.findGame(gameId);
		
		if (game == null) {
			res.status(404);
			return RestServiceUtils.errorJson("Game not found: " + gameId);
		}
		
		res.status(200);
		GainGameSummaryResponse summary = new GainGameSummaryResponse(
			gameId,
			game.getPhase().toString(),
			game.getPlayers(),
			game.getCurrentTime(),
			game.getDescription());
		summary.setFinishReason(game.getFinishReason());
		return RestServiceUtils.serialize(summary);
	}

	/**
	 * Handles closing a game.
	 *
	 * @param req The HTTP request.
	 * @param res The HTTP response.
	 * @return A JSON status response.
	 */
	public Object handleCloseGame(Request req, Response res) {
		String gameId = req.params(":gameId");
		GainGame game = RestServiceUtils.findGame(gameId);
		if (game == null) { res.status(404); return RestServiceUtils.errorJson("Game not found: " + gameId); }
		game.close();
		res.status(200);
		Map<String, Object> resp = new HashMap<>();
		resp.put("status", "OK");
		resp.put("gameId", gameId);
		return RestServiceUtils.serialize(resp);
	}

	/**
	 * Handles a player leaving a game.
	 * Calls removePlayer on the target game.
	 * Uses X-Gain-User header or 'user' query param to identify the leaving player.
	 *
	 * @param req The HTTP request.
	 * @param res The HTTP response.
	 * @return A JSON status response.
	 */
	public Object handleLeaveGame(Request req, Response res) {
		String gameId = req.params(":gameId");
		GainGame game = RestServiceUtils.findGame(gameId);
		if (game == null) { res.status(404); return RestServiceUtils.errorJson("Game not found: " + gameId); }
		
		String user = req.headers("X-Gain-User");
		if (user == null || user.trim().isEmpty()) {
			user = req.queryParams("user");
		}
		
		String authenticatedUser = req.attribute("authenticatedUser");
		if (securityService.isAuthEnabled() && authenticatedUser != null) {
			user = authenticatedUser;
		}

		// With no user at all nothing is removed and the call still answers 200.
		if (user != null && !user.trim().isEmpty()) {
			// Cleaned and re-prefixed, so a user given with or without the "User:" prefix maps to
			// the same player name.
			String cleanUser = com.elnezo.gain.server.GainServer.cleanUserId(user);
			String userKey = "User:" + cleanUser;
			String playerName = com.elnezo.gain.shared.GainServerProtocol.playerName(userKey, game.getName());
			try {
				game.removePlayer(playerName);
			} catch (com.elnezo.gain.server.game.GainServerException e) {
				// Log but still return 200
				logger.warn("Could not remove player " + playerName + " from game " + gameId + ": " + e.getMessage());
			}
		}
		
		res.status(200);
		Map<String, Object> resp = new HashMap<>();
		resp.put("status", "OK");
		resp.put("gameId", gameId);
		return RestServiceUtils.serialize(resp);
	}

	/**
	 * Handles sending a game invite.
	 *
	 * @param req The HTTP request.
	 * @param res The HTTP response.
	 * @return A JSON response containing the invite information.
	 */
	public Object handleSendInvite(Request req, Response res) {
		String gameId = req.params(":gameId");
		GainGame game = RestServiceUtils.findGame(gameId);
		if (game == null) { res.status(404); return RestServiceUtils.errorJson("Game not found: " + gameId); }
		
		String inviter = req.headers("X-Gain-User");
		String invitee = null;
		
		String body = req.body();
		if (body != null && !body.trim().isEmpty()) {
			try {
				GainInviteRequest inviteReq = RestServiceUtils.JSON_MAPPER.readValue(body, GainInviteRequest.class);
				if (inviteReq.getInvitee() != null) invitee = inviteReq.getInvitee();
				// The body's inviter applies only when the header gives none; a non-empty header
				// always wins.
				if (inviteReq.getInviter() != null && (inviter == null || inviter.trim().isEmpty())) {
					inviter = inviteReq.getInviter();
				}
			} catch (Exception e) {}
		}
		
		if (invitee == null) invitee = req.queryParams("invitee");
		// Falls back to the query only when still null, so an empty header inviter is kept and
		// later becomes "anonymous".
		if (inviter == null) inviter = req.queryParams("inviter");

		// Reject if client claims an inviter that doesn't match the authenticated
		// user, so invites cannot be sent on behalf of other people. When auth is
		// off, the client-supplied inviter is used as is.
		String authenticatedUser = req.attribute("authenticatedUser");
		if (securityService.isAuthEnabled()) {
			if (authenticatedUser == null) {
				res.status(401);
				return RestServiceUtils.errorJson("Unauthorized: missing authentication token");
			}
			if (inviter != null && !inviter.trim().isEmpty() && !RestServiceUtils.isUserMatch(inviter, authenticatedUser)) {
				res.status(403);
				return RestServiceUtils.errorJson("Forbidden: cannot send invite on behalf of '" + inviter + "'");
			}
			inviter = authenticatedUser;
		}

		// Checked after the auth checks, so an unauthenticated request gets 401 even when the
		// invitee is missing.
		if (invitee == null || invitee.trim().isEmpty()) {
			res.status(400);
			return RestServiceUtils.errorJson("Missing invitee parameter");
		}
		if (inviter == null || inviter.trim().isEmpty()) {
			inviter = "anonymous";
		}

		// Idempotent invites: resending the same (game, invitee) is a no-op.
		// We check two sources:
		//   1. Live game state — the invitee is already seated in the game.
		//   2. Pending invites — an invite already exists for (game, invitee).
		// Either match returns 200 so clients can treat the call as a success.
		String inviteePlayerPrefix = com.elnezo.gain.shared.GainServerProtocol.playerPrefix(
			com.elnezo.gain.server.GainServer.cleanUserId(invitee));
		// Any player name starting with the invitee's prefix counts as the invitee already seated.
		for (String player : game.getPlayers()) {
			if (player.startsWith(inviteePlayerPrefix)) {
				logger.info("invite is a no-op, {} already in {}", invitee, gameId);
				// This reply is built with the current time and is never saved as an invite.
				res.status(200);
				return RestServiceUtils.serialize(new GainInviteResponse("OK",
					new GainInviteInfo(gameId, inviter, invitee, System.currentTimeMillis(), game.getDescription())));
			}
		}
		// Pending invites are looked up by the invitee string as given, not by the cleaned id used
		// for the seat check.
		for (GainInviteInfo pending : com.elnezo.gain.server.GainServer.getInvitesForUser(invitee)) {
			if (gameId.equals(pending.getGameId())) {
				logger.info("invite is a no-op, {} already invited to {}", invitee, gameId);
				res.status(200);
				return RestServiceUtils.serialize(new GainInviteResponse("OK", pending));
			}
		}

		// Create the invitee's user record lazily on first invite.
		com.elnezo.gain.server.GainServer.ensureUserRecord(invitee);

		// Only this path answers 201; both no-op paths above answer 200.
		GainInviteInfo inviteInfo = new GainInviteInfo(gameId, inviter, invitee, System.currentTimeMillis(), game.getDescription());
		com.elnezo.gain.server.GainServer.saveInvite(inviteInfo);
		res.status(201);
		return RestServiceUtils.serialize(new GainInviteResponse("OK", inviteInfo));
	}

	/**
	 * Handles retrieving all pending game invites for a specific user.
	 *
	 * @param req The HTTP request.
	 * @param res The HTTP response.
	 * @return A JSON response containing the list of GainInviteInfo objects.
	 */
	public Object handleGetUserInvites(Request req, Response res) {
		String username = req.params(":username");
		if (username == null || username.trim().isEmpty()) {
			// Falls back to ":userId" for routes that name the parameter that way; the routes
			// registered here use ":username".
			username = req.params(":userId");
		}
		if (username == null || username.trim().isEmpty()) {
			res.status(400);
			return RestServiceUtils.errorJson("Missing username parameter");
		}
		List<GainInviteInfo> invites = com.elnezo.gain.server.GainServer.getInvitesForUser(username);
		res.status(200);
		return RestServiceUtils.serialize(new GainInvitesListResponse("OK", invites));
	}

	/**
	 * Handles deleting (rejecting) a pending game invite for a specific user.
	 *
	 * @param req The HTTP request.
	 * @param res The HTTP response.
	 * @return A JSON status response.
	 */
	public Object handleDeleteUserInvite(Request req, Response res) {
		String username = req.params(":username");
		if (username == null || username.trim().isEmpty()) {
			username = req.params(":userId");
		}
		String gameId = req.params(":gameId");
		// Only null is rejected here; blank values reach the delete call.
		if (username == null || gameId == null) {
			res.status(400);
			return RestServiceUtils.errorJson("Missing username or gameId parameter");
		}
		// Answers 200 after the call with no check that an invite existed.
		com.elnezo.gain.server.GainServer.deleteInvite(username, gameId);
		res.status(200);
		Map<String, String> resp = new HashMap<>();
		resp.put("status", "OK");
		return RestServiceUtils.serialize(resp);
	}

	/**
	 * Handles game-scoped chat messages (POST /games/:gameId/chat).
	 * Associates the message with the game and saves it.
	 *
	 * @param req The HTTP request.
	 * @param res The HTTP response.
	 * @return GainChatMessage summary response.
	 */
	public Object handleSendGameChat(Request req, Response res) {
		String gameId = req.params(":gameId");
		GainGame game = RestServiceUtils.findGame(gameId);
		if (game == null) { res.status(404); return RestServiceUtils.errorJson("Game not found: " + gameId); }
		
		String sender = req.headers("X-Gain-User");
		// When auth is on, sender is the authenticated user — never a
		// client-supplied value. See the invite handler for the same rationale.
		String authenticatedUser = req.attribute("authenticatedUser");
		if (securityService.isAuthEnabled()) {
			if (authenticatedUser == null) {
				res.status(401);
				return RestServiceUtils.errorJson("Unauthorized: missing authentication token");
			}
			sender = authenticatedUser;
		}
		String text = null;
		
		String body = req.body();
		if (body != null && !body.trim().isEmpty()) {
			try {
				GainChatMessage chatReq = RestServiceUtils.JSON_MAPPER.readValue(body, GainChatMessage.class);
				// The body's sender applies only when no header was sent and auth is off; an empty
				// header string is kept and becomes "anonymous" below.
				if (chatReq.getSender() != null && !chatReq.getSender().trim().isEmpty() && sender == null) {
					sender = chatReq.getSender();
				}
				text = chatReq.getText();
			} catch (Exception e) {}
		}
		
		if (sender == null) sender = req.queryParams("sender");
		if (sender == null || sender.trim().isEmpty()) sender = "anonymous";
		// "gain:system" is reserved for server-originated entries, so users
		// may not claim it.
		if ("gain:system".equalsIgnoreCase(sender.trim())) {
			res.status(403);
			return RestServiceUtils.errorJson("Forbidden: sender 'gain:system' is reserved for the server");
		}
		// Text comes only from the body; a body that fails to parse leaves it null and gives 400.
		if (text == null || text.trim().isEmpty()) {
			res.status(400);
			return RestServiceUtils.errorJson("Missing chat message text");
		}
		GainChatMessage msg = com.elnezo.gain.server.GainServer.saveChatMessage(gameId, sender, text);
		res.status(201);
		return RestServiceUtils.serialize(msg);
	}

	/**
	 * Handles retrieving game-scoped chat history (GET /games/:gameId/chat).
	 * Returns all messages for the game, or only those newer than a given timestamp if given.
	 *
	 * @param req The HTTP request.
	 * @param res The HTTP response.
	 * @return GainChatHistoryResponse containing matched messages.
	 */
	public Object handleGetGameChat(Request req, Response res) {
		String gameId = req.params(":gameId");
		String since = req.queryParams("since");
		// There is no game lookup here, so an unknown game id still answers 200 with whatever the
		// store returns.
		List<GainChatMessage> messages = com.elnezo.gain.server.GainServer.getChatMessages(gameId, since);
		res.status(200);
		return RestServiceUtils.serialize(new GainChatHistoryResponse("OK", gameId, messages));
	}

}
