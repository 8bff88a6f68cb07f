package com.elnezo.gain.shared;

/**
 * The names the server gives to users, games and players.
 * <ul>
 * <li>user key: "User:&lt;name&gt;", e.g. "User:hero"</li>
 * <li>game name: "Game:&lt;id&gt;", e.g. "Game:12"</li>
 * <li>player name: "Player:" + user key + ":" + game name, e.g. "Player:User:hero:Game:12"</li>
 * </ul>
 */
public final class GainServerProtocol {

	/**
	 * Player names are "Player:" + user key + ":Game:<id>", so every parser below looks for this
	 * prefix and the last ":Game:".
	 */
	private static final String PLAYER_PREFIX = "Player:";
	private static final String USER_PREFIX = "User:";
	private static final String GAME_PART = ":Game:";

	private GainServerProtocol() {
	}

	/**
	 * The player name of a user key in a game, e.g. ("User:hero", "Game:12") gives
	 * "Player:User:hero:Game:12".
	 */
	public static String playerName(String userKey, String gameName) {
		return PLAYER_PREFIX + userKey + ":" + gameName;
	}

	/**
	 * The start shared by every player name of a user, for {@code startsWith} tests.
	 * Takes the bare user name ("hero") or the user key ("User:hero").
	 */
	public static String playerPrefix(String user) {
		return PLAYER_PREFIX + toUserKey(user) + GAME_PART;
	}

	/**
	 * The user key of a player name, e.g. "Player:User:hero:Game:12" gives "User:hero".
	 *
	 * @throws IllegalArgumentException if the name is not a player name
	 */
	public static String playerToUser(String player) {
		return toUserKey(player.substring(PLAYER_PREFIX.length(), gamePart(player)));
	}

	/**
	 * The game name of a player name, e.g. "Player:User:hero:Game:12" gives "Game:12".
	 *
	 * @throws IllegalArgumentException if the name is not a player name
	 */
	public static String gameName(String player) {
		// The +1 skips only the leading ':', so the result keeps its "Game:" prefix.
		return player.substring(gamePart(player) + 1);
	}

	/** Index of the ":Game:" that starts the game part of a player name. */
	private static int gamePart(String player) {
		// lastIndexOf takes the last ":Game:", so a user name that itself contains ":Game:" still
		// splits correctly.
		int at = (player == null || !player.startsWith(PLAYER_PREFIX)) ? -1 : player.lastIndexOf(GAME_PART);
		// Rejects -1 (no "Player:" prefix or no game part) and an empty user part, e.g.
		// "Player::Game:12".
		if (at <= PLAYER_PREFIX.length()) {
			throw new IllegalArgumentException("not a player name: " + player);
		}
		return at;
	}

	private static String toUserKey(String user) {
		return user.startsWith(USER_PREFIX) ? user : USER_PREFIX + user;
	}
}
