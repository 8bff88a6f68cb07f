/*
 * Holds the REST path templates, query names and header names used for the game, user and admin
 * routes. Route constants are Spark-style templates whose ":name" segments are path parameters.
 * Each format method turns one template into a concrete path: it rewrites every placeholder to
 * "%s", then String.format fills the slots in placeholder order. The printf-style constants at the
 * end build the same kind of path from private prefix pieces and leave their "%s" slots for the
 * caller to fill. No host or port appears anywhere, so every result is a path relative to some
 * base URL.
 */
package com.elnezo.gain.shared.rest;

public class GameServiceDefs {
	public static final String HEADER_USER = "X-Gain-User";
	public static final int PROTOCOL_VERSION = 4;
	public static final String SPARK_PROTOCOL = "/protocol";
	/**
	 * Path parameters in these templates start with a colon, such as :gameId; Spark binds them by
	 * name, while the format methods below replace them by position.
	 */
	public static final String SPARK_GAME_TURN_STATUS = "/games/:gameId/turn-status";
	public static final String HEADER_IDEMPOTENCY_KEY = "X-Gain-Idempotency-Key";
	public static final String QUERY_TITLE = "title";

	public static final String SPARK_GAMES = "/games";
	/**
	 * Same text as SPARK_GAMES plus a trailing slash, for code that needs that exact form.
	 */
	public static final String SPARK_GAMES_SLASH = "/games/";
	public static final String SPARK_GAME = "/games/:gameId";
	public static final String SPARK_JOIN = "/games/:gameId/join";
	/**
	 * The player routes nest :user under :gameId, so every formatter for them takes the game id
	 * first and the user second.
	 */
	public static final String SPARK_PLAYER_STATE = "/games/:gameId/players/:user/state";
	public static final String SPARK_PLAYER_START = "/games/:gameId/players/:user/start";
	public static final String SPARK_PLAYER_CONFIG = "/games/:gameId/players/:user/config";
	public static final String SPARK_PLAYER_STOP = "/games/:gameId/players/:user/stop";
	public static final String SPARK_PLAYER_WAIT = "/games/:gameId/players/:user/wait";
	public static final String SPARK_PLAYER_KEEPALIVE = "/games/:gameId/players/:user/keepalive";
	/**
	 * This template has no action segment after :user; it is the bare player path.
	 */
	public static final String SPARK_PLAYER_LEAVE = "/games/:gameId/players/:user";
	public static final String SPARK_GAME_LEAVE = "/games/:gameId/leave";
	public static final String SPARK_GAME_INVITE = "/games/:gameId/invite";
	public static final String SPARK_GAME_CHAT = "/games/:gameId/chat";
	public static final String SPARK_PLAYER_TURNS = "/games/:gameId/players/:user/turns";
	/**
	 * Query parameter name, not a path segment, so no formatter in this class adds it to a path.
	 */
	public static final String QUERY_SINCE = "since";

	public static final String SPARK_USERS_REGISTER = "/users/register";
	public static final String SPARK_USERS = "/users";
	public static final String SPARK_USERS_SLASH = "/users/";
	public static final String SPARK_USER = "/users/:username";
	public static final String SPARK_USERS_LOGIN = "/users/login";
	public static final String SPARK_USER_INVITES = "/users/:username/invites";
	/**
	 * Here :username comes before :gameId, the reverse of the /games routes, and
	 * formatUserInviteGameUrl takes its arguments in that same order.
	 */
	public static final String SPARK_USER_INVITE_GAME = "/users/:username/invites/:gameId";
	public static final String SPARK_USER_HEARTBEAT = "/users/:username/heartbeat";
	public static final String SPARK_USER_PRESENCE = "/users/:username/presence";
	public static final String SPARK_USER_ASSETS = "/users/:username/assets";
	public static final String SPARK_USER_REQUESTS = "/users/:username/requests";

	// Admin endpoints
	public static final String SPARK_ADMIN_GAMES = "/admin/games";
	public static final String SPARK_ADMIN_GAME = "/admin/games/:gameId";
	public static final String SPARK_ADMIN_GAME_TERMINATE = "/admin/games/:gameId/terminate";
	public static final String SPARK_ADMIN_GAME_ADVANCE = "/admin/games/:gameId/advance";
	/**
	 * Two placeholders, the game id and a free-form action name, both filled by
	 * formatAdminGameActionUrl.
	 */
	public static final String SPARK_ADMIN_GAME_ACTION = "/admin/games/:gameId/action/:customAction";
	public static final String SPARK_ADMIN_CONNECTIONS = "/admin/connections";
	public static final String SPARK_ADMIN_USER_CONNECTIONS = "/admin/users/:username/connections";
	public static final String SPARK_ADMIN_USERS = "/admin/users";
	public static final String SPARK_ADMIN_USER = "/admin/users/:username";
	public static final String SPARK_ADMIN_USER_STATUS = "/admin/users/:username/status";
	public static final String SPARK_ADMIN_USER_ASSETS = "/admin/users/:username/assets";
	public static final String SPARK_ADMIN_ACTION = "/admin/actions/:customAction";

	public static final String SPARK_CALLBACK = "/callback";

	public static final String HEADER_AUTHORIZATION = "Authorization";
	public static final String HEADER_GAIN_TOKEN = "X-Gain-Token";
	public static final String HEADER_GAIN_ADMIN_KEY = "X-Gain-Admin-Key";
	public static final String HEADER_TOKEN = "X-Gain-Token";
	/**
	 * The prefix keeps its trailing space, so cutting the first 7 characters from the
	 * Authorization value "Bearer abc" leaves exactly "abc".
	 */
	public static final String BEARER_PREFIX = "Bearer ";
	public static final String AUTH_BEARER_PREFIX = "Bearer ";

	private static final String gamesApiPath = "/games/";

	private static final String gamesApiPathWithParam = gamesApiPath + "%s";

	private static final String playerApiPath = gamesApiPath + "%s/players/";

	private static final String playerApiPathWithParam = playerApiPath + "%s";

	// Games API
	public static String formatGamesUrl() {
		// Fixed paths are returned as they are, since there is nothing to substitute.
		return SPARK_GAMES;
	}

	public static String formatGameUrl(String gameId) {
		// String.replace swaps every ":gameId" for "%s" and String.format then fills it, so "g7"
		// yields "/games/g7". Values go in verbatim with no URL encoding, and a null id becomes
		// the text "null".
		return String.format(SPARK_GAME.replace(":gameId", "%s"), gameId);
	}

	public static String formatJoinUrl(String gameId) {
		return String.format(SPARK_JOIN.replace(":gameId", "%s"), gameId);
	}

	public static String formatStateUrl(String gameId, String user) {
		// Placeholders are rewritten in template order and String.format fills them left to right,
		// so ("g7", "ann") gives "/games/g7/players/ann/state"; passing the arguments the other
		// way round swaps the two segments without any error.
		return String.format(SPARK_PLAYER_STATE.replace(":gameId", "%s").replace(":user", "%s"), gameId, user);
	}

	public static String formatStartUrl(String gameId, String user) {
		return String.format(SPARK_PLAYER_START.replace(":gameId", "%s").replace(":user", "%s"), gameId, user);
	}

	public static String formatConfigUrl(String gameId, String user) {
		return String.format(SPARK_PLAYER_CONFIG.replace(":gameId", "%s").replace(":user", "%s"), gameId, user);
	}

	public static String formatStopUrl(String gameId, String user) {
		return String.format(SPARK_PLAYER_STOP.replace(":gameId", "%s").replace(":user", "%s"), gameId, user);
	}

	public static String formatTurnStatusUrl(String gameId) {
		return String.format(SPARK_GAME_TURN_STATUS.replace(":gameId", "%s"), gameId);
	}

	public static String formatTurnsUrl(String gameId, String user) {
		return String.format(SPARK_PLAYER_TURNS.replace(":gameId", "%s").replace(":user", "%s"), gameId, user);
	}

	public static String formatWaitUrl(String gameId, String user) {
		return String.format(SPARK_PLAYER_WAIT.replace(":gameId", "%s").replace(":user", "%s"), gameId, user);
	}

	public static String formatKeepAliveUrl(String gameId, String user) {
		return String.format(SPARK_PLAYER_KEEPALIVE.replace(":gameId", "%s").replace(":user", "%s"), gameId, user);
	}

	// Users API
	public static String formatRegisterUserUrl() {
		return SPARK_USERS_REGISTER;
	}

	public static String formatUsersUrl() {
		return SPARK_USERS;
	}

	public static String formatUserUrl(String username) {
		return String.format(SPARK_USER.replace(":username", "%s"), username);
	}

	public static String formatLoginUrl() {
		return SPARK_USERS_LOGIN;
	}

	// SAML
	public static String formatSamlMetadataUrl() {
		// The SAML paths are literals with no matching SPARK_ constant, so changing either route
		// means editing the string here.
		return "/saml/metadata";
	}

	public static String formatSamlLoginUrl() {
		return "/saml/login";
	}

	public static String formatGameInviteUrl(String gameId) {
		return String.format(SPARK_GAME_INVITE.replace(":gameId", "%s"), gameId);
	}

	public static String formatUserInvitesUrl(String username) {
		return String.format(SPARK_USER_INVITES.replace(":username", "%s"), username);
	}

	public static String formatUserInviteGameUrl(String username, String gameId) {
		// Arguments follow the template order, username then gameId: ("ann", "g7") gives
		// "/users/ann/invites/g7".
		return String.format(SPARK_USER_INVITE_GAME.replace(":username", "%s").replace(":gameId", "%s"), username, gameId);
	}

	public static String formatUserHeartbeatUrl(String username) {
		return String.format(SPARK_USER_HEARTBEAT.replace(":username", "%s"), username);
	}

	public static String formatUserPresenceUrl(String username) {
		return String.format(SPARK_USER_PRESENCE.replace(":username", "%s"), username);
	}

	public static String formatUserAssetsUrl(String username) {
		return String.format(SPARK_USER_ASSETS.replace(":username", "%s"), username);
	}

	public static String formatUserRequestsUrl(String username) {
		return String.format(SPARK_USER_REQUESTS.replace(":username", "%s"), username);
	}

	public static String formatGameChatUrl(String gameId) {
		return String.format(SPARK_GAME_CHAT.replace(":gameId", "%s"), gameId);
	}

	public static String formatGameLeaveUrl(String gameId) {
		return String.format(SPARK_GAME_LEAVE.replace(":gameId", "%s"), gameId);
	}

	// Admin API
	public static String formatAdminGamesUrl() {
		return SPARK_ADMIN_GAMES;
	}

	public static String formatAdminGameUrl(String gameId) {
		return String.format(SPARK_ADMIN_GAME.replace(":gameId", "%s"), gameId);
	}

	public static String formatAdminGameTerminateUrl(String gameId) {
		return String.format(SPARK_ADMIN_GAME_TERMINATE.replace(":gameId", "%s"), gameId);
	}

	public static String formatAdminGameAdvanceUrl(String gameId) {
		return String.format(SPARK_ADMIN_GAME_ADVANCE.replace(":gameId", "%s"), gameId);
	}

	public static String formatAdminGameActionUrl(String gameId, String customAction) {
		// customAction is inserted raw, so a value containing "/" adds extra path segments.
		return String.format(SPARK_ADMIN_GAME_ACTION.replace(":gameId", "%s").replace(":customAction", "%s"), gameId, customAction);
	}

	public static String formatAdminConnectionsUrl() {
		return SPARK_ADMIN_CONNECTIONS;
	}

	public static String formatAdminUserConnectionsUrl(String username) {
		return String.format(SPARK_ADMIN_USER_CONNECTIONS.replace(":username", "%s"), username);
	}

	public static String formatAdminUsersUrl() {
		return SPARK_ADMIN_USERS;
	}

	public static String formatAdminUserUrl(String username) {
		return String.format(SPARK_ADMIN_USER.replace(":username", "%s"), username);
	}

	public static String formatAdminUserStatusUrl(String username) {
		return String.format(SPARK_ADMIN_USER_STATUS.replace(":username", "%s"), username);
	}

	public static String formatAdminUserAssetsUrl(String username) {
		return String.format(SPARK_ADMIN_USER_ASSETS.replace(":username", "%s"), username);
	}

	public static String formatAdminActionUrl(String customAction) {
		return String.format(SPARK_ADMIN_ACTION.replace(":customAction", "%s"), customAction);
	}

	// paths without host:port
	public static final String listGamesApi = gamesApiPath;

	/**
	 * listGamesApi and addGamesApi are the same "/games/" string; with no "%s" slot they can be
	 * used without String.format.
	 */
	public static final String addGamesApi = gamesApiPath;

	/**
	 * Holds one "%s" for the game id, so String.format(deleteGamesApi, "g7") gives "/games/g7".
	 */
	public static final String deleteGamesApi = gamesApiPathWithParam;

	public static final String joinGameApi = gamesApiPathWithParam + "/join";

	/**
	 * Two "%s" slots: the game id first, then a second value placed after "/invite/".
	 */
	public static final String inviteApi = gamesApiPathWithParam +"/invite/%s";

	/**
	 * Expands to "/games/%s/players/%s/state", so it takes the game id and then the user, the same
	 * order as formatStateUrl.
	 */
	public static final String stateApi = playerApiPathWithParam + "/state";

	public static final String keepAliveApi = playerApiPathWithParam + "/keepalive";

	/**
	 * Only "/games/%s/players/%s", with nothing after the user segment, which matches the shape of
	 * SPARK_PLAYER_LEAVE.
	 */
	public static final String leaveGameApi = playerApiPathWithParam;

	public static final String startApi = playerApiPathWithParam + "/start";

	public static final String stopApi = playerApiPathWithParam + "/stop";
}
