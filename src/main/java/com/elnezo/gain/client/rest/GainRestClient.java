package com.elnezo.gain.client.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnezo.gain.shared.GainMessage;
import com.elnezo.gain.shared.commands.Command;
import com.elnezo.gain.shared.commands.GainUserRequest;
import com.elnezo.gain.shared.commands.game.GainConfigureCommand;
import com.elnezo.gain.shared.commands.game.GainTurnCommand;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;
import com.elnezo.gain.shared.rest.GainChatHistoryResponse;
import com.elnezo.gain.shared.rest.GainChatMessage;
import com.elnezo.gain.shared.rest.GainCommBatch;
import com.elnezo.gain.shared.rest.GainCreateGameResponse;
import com.elnezo.gain.shared.rest.GainGameSummaryResponse;
import com.elnezo.gain.shared.rest.GainInviteInfo;
import com.elnezo.gain.shared.rest.GainInviteRequest;
import com.elnezo.gain.shared.rest.GainInviteResponse;
import com.elnezo.gain.shared.rest.GainInvitesListResponse;
import com.elnezo.gain.shared.rest.GainJoinGameRequest;
import com.elnezo.gain.shared.rest.GainJoinGameResponse;
import com.elnezo.gain.shared.rest.GainLoginRequest;
import com.elnezo.gain.shared.rest.GainLoginResponse;
import com.elnezo.gain.shared.rest.GainPlayerStateResponse;
import com.elnezo.gain.shared.rest.GainPresenceResponse;
import com.elnezo.gain.shared.rest.GainProtocolResponse;
import com.elnezo.gain.shared.rest.GainRegisterUserRequest;
import com.elnezo.gain.shared.rest.GainRegisterUserResponse;
import com.elnezo.gain.shared.rest.GainSubmitTurnRequest;
import com.elnezo.gain.shared.rest.GainSubmitTurnResponse;
import com.elnezo.gain.shared.rest.GainTurnStatus;
import com.elnezo.gain.shared.rest.GainUserAssetsState;
import com.elnezo.gain.shared.rest.GameServiceDefs;
import com.elnezo.gain.shared.rest.admin.GainAdminActionRequest;
import com.elnezo.gain.shared.rest.admin.GainAdminActionResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminConnectionsResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminGameSummary;
import com.elnezo.gain.shared.rest.admin.GainAdminGamesListResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminUserInfo;
import com.elnezo.gain.shared.rest.admin.GainAdminUsersListResponse;
import com.elnezo.gain.shared.wire.GainJsonMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A synchronous, REST-only client for the GAIN game service.
 *
 * <p>Every operation resolves its URL from {@link GameServiceDefs} and issues a single HTTP request.
 *
 * <p>Methods block until the server responds; long-polling methods such as
 * {@link #waitForTurn(String, String, long)} block until the server answers or its timeout elapses.
 */
public class GainRestClient implements AutoCloseable {

	private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int CONNECT_TIMEOUT_MS = 3000;
	/**
	 * Longer than the long-poll waits used with waitForTurn, so a server answering at the end of
	 * its timeout is still read.
	 */
	private static final int READ_TIMEOUT_MS = 35000;

	// reused for every call
	private static final ObjectMapper jsonMapper = GainJsonMapper.create();

	private final String baseUrl;
	private volatile String authToken;

	// the credentials of the last successful logIn, replayed when the server rejects the token
	// so long-lived clients recover transparently
	private volatile String loginUser;
	private volatile String loginPassword;

	/**
	 * @param baseUrl the service root such as {@code http://localhost:8080/gain}
	 */
	public GainRestClient(final String baseUrl) {
		// Rejects null and whitespace-only values. Other surrounding whitespace is kept as given.
		if ((baseUrl == null) || baseUrl.trim().isEmpty()) {
			throw new IllegalArgumentException("baseUrl cannot be empty");
		}

		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
	}

	public String getBaseUrl() {
		return this.baseUrl;
	}

	/**
	 * @return the authentication token currently stamped onto every request, or {@code null} for an anonymous client
	 */
	public String getAuthToken() {
		return this.authToken;
	}

	/**
	 * Stamps an authentication token onto every subsequent request. {@link #login(String, String)} sets it
	 * automatically.
	 */
	public void setAuthToken(final String authToken) {
		this.authToken = authToken;
	}

	/**
	 * A raw HTTP response; the typed methods parse {@link #body} and never the bytes directly.
	 */
	private static final class HttpResult {
		final int code;
		final String message;
		final String body;

		HttpResult(final int code, final String message, final String body) {
			this.code = code;
			this.message = message;
			this.body = body;
		}

		/**
		 * Success means 2xx only. Redirect codes reaching this point count as failures.
		 */
		boolean isSuccessful() {
			return (this.code >= 200) && (this.code < 300);
		}
	}

	private HttpResult send(final String method, final String url, final String jsonBody, final String... headers)
			throws IOException {
		// Captured before the request so renewToken can tell whether another thread has already
		// replaced the token that was refused.
		String sentToken = this.authToken;
		final HttpResult result = exchange(method, url, sentToken, jsonBody, headers);
		// A 401 is retried only after logIn has stored credentials, and at most once. The second
		// exchange replays the same method, body and headers with whatever token renewToken left,
		// so a createGame retry carries the same idempotency key. If renewal fails, the original
		// 401 result is returned.
		if ((result.code == 401) && (this.loginUser != null) && renewToken(sentToken)) {
			return exchange(method, url, this.authToken, jsonBody, headers);
		}
		return result;
	}

	private boolean renewToken(final String sentToken) throws IOException {
		// Serialises renewals on this client. Only the first thread whose token is still current
		// (or null) logs in again. Later threads see a different token and retry at once without
		// another login. Returns false when the server refuses the stored credentials.
		synchronized (this) {
			// another thread may have renewed already
			if ((this.authToken == null) || this.authToken.equals(sentToken)) {
				return login(this.loginUser, this.loginPassword).getToken() != null;
			}
			return true;
		}
	}

	private static HttpResult exchange(
			final String method,
			final String url,
			final String token,
			final String jsonBody,
			final String[] headers) throws IOException {
		final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
		conn.setReadTimeout(READ_TIMEOUT_MS);
		conn.setUseCaches(false);
		conn.setRequestMethod(method);
		// A null or blank token sends no auth headers at all. Otherwise the token goes out twice,
		// as a Bearer Authorization and as X-Gain-Token.
		if ((token != null) && !token.trim().isEmpty()) {
			conn.setRequestProperty("Authorization", "Bearer " + token);
			conn.setRequestProperty("X-Gain-Token", token);
		}

		// headers are given as name/value pairs
		for (int i = 0; i < headers.length; i += 2) {
			// The varargs must come in name/value pairs. An odd count throws
			// ArrayIndexOutOfBoundsException. These are set after the token headers, so a
			// caller-given header of the same name replaces them.
			conn.setRequestProperty(headers[i], headers[i + 1]);
		}

		if (jsonBody != null) {
			conn.setDoOutput(true);
			// Set after the custom headers, so any Content-Type passed in headers is overwritten
			// whenever there is a body.
			conn.setRequestProperty("Content-Type", JSON_CONTENT_TYPE);
			final OutputStream out = conn.getOutputStream();
			try {
				out.write(jsonBody.getBytes(UTF8));
			} finally {
				out.close();
			}
		}

		final int code = conn.getResponseCode();
		// For 4xx and 5xx, getInputStream throws, so the body is read from the error stream
		// instead. The error stream may be null, in which case the body is "".
		final InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
		return new HttpResult(code, conn.getResponseMessage(), readFully(in));
	}

	private static String readFully(final InputStream in) throws IOException {
		// A missing stream reads as "", which successBody and errorText then treat as an empty
		// body.
		if (in == null) {
			return "";
		}

		try {
			final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			final byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			// Bytes are buffered whole before decoding, so a multi-byte UTF-8 character split
			// across 8192-byte chunks is decoded intact.
			return new String(buf.toByteArray(), UTF8);
		} finally {
			in.close();
		}
	}

	/**
	 * Maps a non-2xx result to exceptions. 4xx becomes GainRestRejectedException carrying the
	 * extracted error text. Every other status, including 3xx and 5xx, becomes a plain IOException
	 * with code, reason and body.
	 */
	private static String successBody(final HttpResult result) throws IOException {
		if (!result.isSuccessful()) {
			final String message = "HTTP " + result.code + " " + result.message + ": " + result.body;
			if ((result.code >= 400) && (result.code < 500)) {
				throw new GainRestRejectedException(result.code, message, errorText(result.body));
			}
			throw new IOException(message);
		}
		return result.body;
	}

	/**
	 * Registers a new user.
	 *
	 * @param username the desired user name
	 * @param password the user's password
	 * @return {@link GainRegisterUserResponse} as answered by the server
	 * @throws IOException on transport failure
	 */
	public GainRegisterUserResponse registerUser(final String username, final String password) throws IOException {
		final GainRegisterUserRequest req = new GainRegisterUserRequest(username, password);
		final String body = successBody(send("POST", this.baseUrl + GameServiceDefs.formatRegisterUserUrl(),
				jsonMapper.writeValueAsString(req)));
		return jsonMapper.readValue(body, GainRegisterUserResponse.class);
	}

	/**
	 * Logs in, keeps the returned token for all subsequent requests and remembers the credentials for
	 * renewing it. Throws when the server refuses the credentials. Applications that prefer to inspect
	 * refusals themselves use {@link #login(String, String)} instead.
	 */
	public void logIn(final String username, final String password) throws IOException {
		final GainLoginResponse resp = login(username, password);
		// Credentials are stored only once a token was issued, so a failed logIn leaves any
		// earlier renewal credentials in place.
		if (resp.getToken() == null) {
			throw new GainRestRejectedException(401, "login refused for " + username + ": " + resp.getMessage(),
					resp.getMessage());
		}
		// From here on, every 401 on a request made through send triggers a silent re-login with
		// these values.
		this.loginUser = username;
		this.loginPassword = password;
	}

	/**
	 * Logs in and returns the raw response: a token, when present, is kept for every following request;
	 * {@code ERROR} means the server refused the credentials.
	 */
	public GainLoginResponse login(final String username, final String password) throws IOException {
		final GainLoginRequest req = new GainLoginRequest(username, password);
		// Goes through exchange rather than send and carries no token, so a refused login never
		// triggers another renewal from inside renewToken.
		final HttpResult result = exchange("POST", this.baseUrl + GameServiceDefs.formatLoginUrl(), null,
				jsonMapper.writeValueAsString(req), new String[0]);
		// A 401 becomes an ERROR response instead of an exception, and the previous authToken is
		// left in place. Any other non-2xx status still throws through successBody.
		if (result.code == 401) {
			return new GainLoginResponse("ERROR", username, null, 0L, "Invalid username or password");
		}
		final GainLoginResponse loginResp = jsonMapper.readValue(successBody(result), GainLoginResponse.class);
		if (loginResp.getToken() != null) {
			this.authToken = loginResp.getToken();
		}
		return loginResp;
	}

	/**
	 * Gets a registered user's data.
	 *
	 * @param username the user's name
	 * @return the user state, or an {@code ERROR} response when the user is unknown
	 */
	public GainRegisterUserResponse getUser(final String username) throws IOException {
		final HttpResult result = send("GET", this.baseUrl + GameServiceDefs.formatUserUrl(username), null);
		// Only 404 is mapped to an ERROR response. A 401 first goes through token renewal in send,
		// and other failures throw.
		if (result.code == 404) {
			return new GainRegisterUserResponse("ERROR", username, "User not found");
		}
		return jsonMapper.readValue(successBody(result), GainRegisterUserResponse.class);
	}

	/**
	 * @return the ids of all games currently hosted by the server
	 */
	public List<String> listGames() throws IOException {
		final String body = successBody(send("GET", this.baseUrl + GameServiceDefs.formatGamesUrl(), null));
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove ids.
		return Arrays.asList(jsonMapper.readValue(body, String[].class));
	}

	/**
	 * Creates a game; a {@code null} configuration uses the default one.
	 *
	 * @param user the creating user's id
	 * @return the new game's id
	 */
	public String createGame(final String user, final GameConfiguration config) throws IOException {
		return createGame(user, config, null);
	}

	/**
	 * Creates a game with an optional idempotency key, sent along so that a retried creation can be
	 * recognised by the server.
	 *
	 * @param idempotencyKey a unique key for the creation attempt, or null
	 */
	public String createGame(final String user, final GameConfiguration config, final String idempotencyKey)
			throws IOException {
		// A null config is replaced with a default GameConfiguration before serialising, so the
		// request always has a JSON body.
		final String bodyJson = jsonMapper
				.writeValueAsString((config != null) ? config : new GameConfiguration("default", "default", false));
		// The idempotency header is added only when a key is given. X-Gain-User is always sent,
		// even if user is null.
		final String[] headers = (idempotencyKey != null)
				? new String[] { "X-Gain-User", user, "X-Gain-Idempotency-Key", idempotencyKey }
				: new String[] { "X-Gain-User", user };
		final String body = successBody(
				send("POST", this.baseUrl + GameServiceDefs.formatGamesUrl(), bodyJson, headers));
		return jsonMapper.readValue(body, GainCreateGameResponse.class).getGameId();
	}

	/**
	 * Gets a game's current state.
	 */
	public GainGameSummaryResponse getGame(final String gameId) throws IOException {
		final String body = successBody(send("GET", this.baseUrl + GameServiceDefs.formatGameUrl(gameId), null));
		return jsonMapper.readValue(body, GainGameSummaryResponse.class);
	}

	/**
	 * Joins a game on behalf of the given user.
	 *
	 * @param gameId     the target game's id
	 * @param user       the joining user's id
	 * @param slotId     the slot the user wants to take
	 * @return the player name the user was given in the game context
	 * @throws IOException on transport failure
	 */
	public String joinGame(final String gameId, final String user, final String slotId) throws IOException {
		final String bodyJson = jsonMapper.writeValueAsString(new GainJoinGameRequest(user, slotId));
		final String body = successBody(send("POST", this.baseUrl + GameServiceDefs.formatJoinUrl(gameId), bodyJson,
				"X-Gain-User", user));
		return jsonMapper.readValue(body, GainJoinGameResponse.class).getPlayerName();
	}

	/**
	 * Starts a game on behalf of the given user.
	 *
	 * @param gameId the game's id
	 * @param user   the starting user's id
	 * @throws IOException on transport failure
	 */
	public void startGame(final String gameId, final String user) throws IOException {
		// The empty string still counts as a body, so the POST goes out with the JSON Content-Type
		// and zero bytes instead of no body.
		successBody(send("POST", this.baseUrl + GameServiceDefs.formatStartUrl(gameId, user), "", "X-Gain-User", user));
	}

	/**
	 * Gets a user's full asset state.
	 */
	public GainUserAssetsState getUserAssets(final String user) throws IOException {
		final String body = successBody(
				send("GET", this.baseUrl + GameServiceDefs.formatUserAssetsUrl(user), null, "X-Gain-User", user));
		return jsonMapper.readValue(body, GainUserAssetsState.class);
	}

	/**
	 * Sends a user-level request and returns the user's updated assets.
	 */
	public GainUserAssetsState sendUserRequest(final String user, final GainUserRequest userRequest)
			throws IOException {
		// Serialised through the Command base type rather than the runtime class, so the type
		// handling declared on Command applies.
		final String bodyJson = jsonMapper.writerFor(Command.class).writeValueAsString(userRequest);
		final String body = successBody(send("POST", this.baseUrl + GameServiceDefs.formatUserRequestsUrl(user),
				bodyJson, "X-Gain-User", user));
		return jsonMapper.readValue(body, GainUserAssetsState.class);
	}

	/**
	 * Sends a configuration command, returning its delivery status.
	 */
	public GainTurnStatus configure(final String gameId, final String user, final GainConfigureCommand command)
			throws IOException {
		final String bodyJson = jsonMapper.writerFor(Command.class).writeValueAsString(command);
		final String body = successBody(send("POST", this.baseUrl + GameServiceDefs.formatConfigUrl(gameId, user), bodyJson, "X-Gain-User", user));
		return jsonMapper.readValue(body, GainTurnStatus.class);
	}

	/**
	 * Gets a player's state.
	 *
	 * @param gameId the game's id
	 * @param user the joined user's id
	 * @return the player's state as answered by the server
	 */
	public GainPlayerStateResponse getState(final String gameId, final String user) throws IOException {
		final String body = successBody(
				send("GET", this.baseUrl + GameServiceDefs.formatStateUrl(gameId, user), null, "X-Gain-User", user));
		return jsonMapper.readValue(body, GainPlayerStateResponse.class);
	}

	/**
	 * Submits a turn. An unsuccessful answer that still carries a status is returned as the response.
	 */
	public GainSubmitTurnResponse submitTurn(final String gameId, final String user, final GainSubmitTurnRequest submitRequest)
			throws IOException {
		// Written through the declared request type, so subclasses are serialised as
		// GainSubmitTurnRequest.
		final String bodyJson = jsonMapper.writerFor(GainSubmitTurnRequest.class).writeValueAsString(submitRequest);
		final HttpResult result = send("PUT", this.baseUrl + GameServiceDefs.formatStateUrl(gameId, user),
				bodyJson, "X-Gain-User", user);
		if (result.isSuccessful()) {
			return jsonMapper.readValue(result.body, GainSubmitTurnResponse.class);
		}
		// a rejected move may come back with a response envelope
		try {
			// Any status code is accepted here, including 5xx, as long as the body parses with a
			// non-null status. A parse failure, including on an empty body, falls through to the
			// exceptions below.
			final GainSubmitTurnResponse rejected = jsonMapper.readValue(result.body, GainSubmitTurnResponse.class);
			if ((rejected != null) && (rejected.getStatus() != null)) {
				return rejected;
			}
		} catch (final Exception ignored) {
			// not a rejection envelope — fall through to the error
		}
		// client errors are signalled as rejections, everything else as a plain I/O failure
		if ((result.code >= 400) && (result.code < 500)) {
			// Unlike successBody, this message leaves out the HTTP reason phrase.
			throw new GainRestRejectedException(result.code, "HTTP " + result.code + ": " + result.body,
					errorText(result.body));
		}
		throw new IOException("HTTP " + result.code + ": " + result.body);
	}

	/**
	 * Submits a game command as a turn against the given expected turn.
	 */
	public GainSubmitTurnResponse submitTurn(final String gameId, final String user, final int expectedUnseenTurn,
			final GainTurnCommand command) throws IOException {
		return submitTurn(gameId, user, new GainSubmitTurnRequest(expectedUnseenTurn, command));
	}

	/**
	 * Submits a turn for which the expected turn is unknown ({@code -1}).
	 */
	public GainSubmitTurnResponse submitTurn(final String gameId, final String user, final GainTurnCommand command)
			throws IOException {
		return submitTurn(gameId, user, -1, command);
	}

	/**
	 * Waits until this player is notified again, with no known last turn ({@code -1}).
	 *
	 * @param gameId the game's id
	 * @param user the joined user's id
	 * @param timeoutMs the server-side long-poll timeout
	 * @return the state the player is notified of
	 */
	public GainPlayerStateResponse waitForTurn(final String gameId, final String user, final long timeoutMs)
			throws IOException {
		return waitForTurn(gameId, user, -1, timeoutMs);
	}

	/**
	 * Waits for the player's next notification after {@code sinceTurn}, for at most {@code timeoutMs}
	 * on the server side.
	 */
	public GainPlayerStateResponse waitForTurn(final String gameId, final String user, final int sinceTurn, final long timeoutMs)
			throws IOException {
		// The server-side timeout must stay below READ_TIMEOUT_MS (35000 ms), or the socket read
		// times out first and the call fails with an IOException. For example, timeoutMs=30000
		// leaves a 5 s margin for the server to answer.
		final String url = this.baseUrl + GameServiceDefs.formatWaitUrl(gameId, user) + "?timeout=" + timeoutMs
				+ "&since=" + sinceTurn;
		final String body = successBody(send("GET", url, null, "X-Gain-User", user));
		return jsonMapper.readValue(body, GainPlayerStateResponse.class);
	}

	/**
	 * Signals that a joined player is still present.
	 */
	public void keepAlive(final String gameId, final String user) throws IOException {
		successBody(send("GET", this.baseUrl + GameServiceDefs.formatKeepAliveUrl(gameId, user), null, "X-Gain-User", user));
	}

	/**
	 * Sends a game invitation.
	 *
	 * @param gameId the game to invite to
	 * @param inviter the inviting user's id
	 * @param invitee the invited user's id
	 * @throws IOException on transport failure
	 */
	public GainInviteResponse sendInvite(final String gameId, final String inviter, final String invitee)
			throws IOException {
		final String bodyJson = jsonMapper.writeValueAsString(new GainInviteRequest(invitee, inviter));
		final String body = successBody(send("POST",
				this.baseUrl + GameServiceDefs.formatGameInviteUrl(gameId), bodyJson,
				"X-Gain-User", inviter));
		return jsonMapper.readValue(body, GainInviteResponse.class);
	}

	/**
	 * Gets a user's invitations.
	 *
	 * @return the invitations known to the server
	 */
	public List<GainInviteInfo> getUserInvites(final String userId) throws IOException {
		final String body = successBody(send("GET", this.baseUrl + GameServiceDefs.formatUserInvitesUrl(userId),
				null, "X-Gain-User", userId));
		return jsonMapper.readValue(body, GainInvitesListResponse.class).getInvites();
	}

	/**
	 * Deletes one of a user's invitations.
	 *
	 * @param userId the user's id (the invited side)
	 * @param gameId the game of the invitation to delete
	 * @throws IOException on transport failure or when the server refuses the request
	 */
	public void deleteUserInvite(final String userId, final String gameId) throws IOException {
		successBody(send("DELETE",
				this.baseUrl + GameServiceDefs.formatUserInviteGameUrl(userId, gameId),
				null, "X-Gain-User", userId));
	}

	// --- Chat, presence and lobby discovery ---

	/**
	 * Sends a chat message to a game.
	 *
	 * @param gameId the target game
	 * @param sender the sending user's id
	 * @param message the chat text
	 * @throws IOException on transport failure or when the server refuses the message
	 */
	public GainChatMessage sendChatMessage(final String gameId, final String sender, final String message)
			throws IOException {
		final String bodyJson = jsonMapper.writeValueAsString(new GainChatMessage(gameId, sender, message));
		final String body = successBody(send("POST",
				this.baseUrl + GameServiceDefs.formatGameChatUrl(gameId), bodyJson,
				"X-Gain-User", sender));
		return jsonMapper.readValue(body, GainChatMessage.class);
	}

	/**
	 * Gets the chat history of a game.
	 *
	 * @param gameId the game
	 * @param sinceMessageId newest message id already seen, or {@code null} or blank for the whole history
	 * @return the messages as answered by the server
	 * @throws IOException on transport failure
	 */
	public List<GainChatMessage> getChatMessages(final String gameId, final String sinceMessageId)
			throws IOException {
		String url = this.baseUrl + GameServiceDefs.formatGameChatUrl(gameId);
		if ((sinceMessageId != null) && !sinceMessageId.trim().isEmpty()) {
			// The trimmed id is appended as it stands. Blank ids leave out the parameter and
			// request the whole history.
			url += "?since=" + sinceMessageId.trim();
		}
		final String body = successBody(send("GET", url, null));
		return jsonMapper.readValue(body, GainChatHistoryResponse.class).getMessages();
	}

	/**
	 * Sends a presence heartbeat for a user.
	 *
	 * @param userId the user's id
	 * @return the presence state after the heartbeat
	 * @throws IOException on transport failure
	 */
	public GainPresenceResponse sendHeartbeat(final String userId) throws IOException {
		final String body = successBody(send("POST",
				this.baseUrl + GameServiceDefs.formatUserHeartbeatUrl(userId), "{}",
				"X-Gain-User", userId));
		return jsonMapper.readValue(body, GainPresenceResponse.class);
	}

	/**
	 * Gets a user's presence state.
	 *
	 * @param userId the user's id
	 * @throws IOException on transport failure
	 */
	public GainPresenceResponse getUserPresence(final String userId) throws IOException {
		final String body = successBody(send("GET",
				this.baseUrl + GameServiceDefs.formatUserPresenceUrl(userId), null));
		return jsonMapper.readValue(body, GainPresenceResponse.class);
	}

	/**
	 * Lists games as lobby discovery messages ({@code ?detailed=true}).
	 *
	 * @param userId the listing user's id, sent along when not blank
	 * @throws IOException on transport failure
	 */
	public List<GainGameInfoMessage> listGamesDetailed(final String userId) throws IOException {
		return listGamesDetailed(userId, null);
	}

	/**
	 * Lists games whose description contains the given filter; a {@code null} filter lists all of them.
	 */
	public List<GainGameInfoMessage> listGamesDetailed(final String userId, final String titleFilter)
			throws IOException {
		String url = this.baseUrl + GameServiceDefs.formatGamesUrl() + "?detailed=true";
		// The filter is sent to the server URL-encoded and also applied again below on the
		// description. An empty filter keeps every game whose description is non-null.
		if (titleFilter != null) {
			url += "&title=" + URLEncoder.encode(titleFilter, "UTF-8");
		}
		// X-Gain-User is sent only for a non-blank user id.
		final String[] headers = ((userId != null) && !userId.trim().isEmpty())
				? new String[]{"X-Gain-User", userId} : new String[0];
		final GainMessage[] arr = jsonMapper.readValue(successBody(send("GET", url, null, headers)),
				GainMessage[].class);
		final List<GainGameInfoMessage> list = new ArrayList<GainGameInfoMessage>();
		for (final GainMessage m : arr) {
			// Elements that are not GainGameInfoMessage are dropped. When a filter is given, games
			// with a null description are dropped too.
			if ((m instanceof GainGameInfoMessage) && ((titleFilter == null)
				|| ((((GainGameInfoMessage) m).getDescription() != null) && ((GainGameInfoMessage) m).getDescription().contains(titleFilter)))) {
				list.add((GainGameInfoMessage) m);
			}
		}
		return list;
	}

	/**
	 * Gets the player's turn communication since a turn.
	 *
	 * @param gameId the game's id
	 * @param user the joined user's id
	 * @param since the turn after which changes are requested
	 * @return the batch as answered by the server
	 */
	public GainCommBatch getTurns(final String gameId, final String user, final long since) throws IOException {
		final String url = this.baseUrl + GameServiceDefs.formatTurnsUrl(gameId, user) + "?since=" + since;
		final String body = successBody(send("GET", url, null, "X-Gain-User", user));
		return jsonMapper.readValue(body, GainCommBatch.class);
	}

	// --- Diagnostics ---

	/**
	 * Gets the server's REST protocol description ({@code GET /protocol} under the base URL).
	 */
	public GainProtocolResponse getProtocol() throws IOException {
		final String body = successBody(send("GET", this.baseUrl + "/protocol", null));
		return jsonMapper.readValue(body, GainProtocolResponse.class);
	}

	/**
	 * Gets a game's delivery status.
	 */
	public GainTurnStatus getTurnStatus(final String gameId) throws IOException {
		final String body = successBody(send("GET", this.baseUrl + GameServiceDefs.formatTurnStatusUrl(gameId), null));
		return jsonMapper.readValue(body, GainTurnStatus.class);
	}

	/**
	 * Closes a game.
	 */
	public void closeGame(final String gameId) throws IOException {
		successBody(send("DELETE", this.baseUrl + GameServiceDefs.formatGameUrl(gameId), null));
	}

	/**
	 * Leaves a game on behalf of the given user.
	 */
	public void leaveGame(final String gameId, final String user) throws IOException {
		successBody(send("POST", this.baseUrl + GameServiceDefs.formatGameLeaveUrl(gameId), "{}",
				"X-Gain-User", user));
	}

	// --- Admin API ---

	public GainAdminGamesListResponse listAdminGames(final String adminKey) throws IOException {
		// A null adminKey is sent as an empty header value rather than being omitted. The same
		// applies to every admin call below.
		final String body = successBody(send("GET", this.baseUrl + GameServiceDefs.formatAdminGamesUrl(), null,
				"X-Gain-Admin-Key", (adminKey != null) ? adminKey : ""));
		return jsonMapper.readValue(body, GainAdminGamesListResponse.class);
	}

	public GainAdminGameSummary getAdminGame(final String gameId, final String adminKey) throws IOException {
		final String body = successBody(send("GET", this.baseUrl + GameServiceDefs.formatAdminGameUrl(gameId), null,
				"X-Gain-Admin-Key", (adminKey != null) ? adminKey : ""));
		return jsonMapper.readValue(body, GainAdminGameSummary.class);
	}

	public GainAdminActionResponse terminateAdminGame(final String gameId, final String reason, final String adminKey) throws IOException {
		final GainAdminActionRequest req = new GainAdminActionRequest("terminate", reason, null);
		final String body = successBody(send("POST", this.baseUrl + GameServiceDefs.formatAdminGameTerminateUrl(gameId),
				jsonMapper.writeValueAsString(req), "X-Gain-Admin-Key", (adminKey != null) ? adminKey : ""));
		return jsonMapper.readValue(body, GainAdminActionResponse.class);
	}

	public GainAdminActionResponse advanceAdminGame(final String gameId, final String adminKey) throws IOException {
		final String body = successBody(send("POST", this.baseUrl + GameServiceDefs.formatAdminGameAdvanceUrl(gameId),
				"{}", "X-Gain-Admin-Key", (adminKey != null) ? adminKey : ""));
		return jsonMapper.readValue(body, GainAdminActionResponse.class);
	}

	public GainAdminActionResponse executeAdminGameAction(final String gameId, final String customAction,
														   final Map<String, Object> params, final String adminKey) throws IOException {
		final GainAdminActionRequest req = new GainAdminActionRequest(customAction, null, params);
		final String body = successBody(send("POST", this.baseUrl + GameServiceDefs.formatAdminGameActionUrl(gameId, customAction),
				jsonMapper.writeValueAsString(req), "X-Gain-Admin-Key", (adminKey != null) ? adminKey : ""));
		return jsonMapper.readValue(body, GainAdminActionResponse.class);
	}

	public GainAdminConnectionsResponse listAdminConnections(final String adminKey) throws IOException {
		final String body = successBody(send("GET", this.baseUrl + GameServiceDefs.formatAdminConnectionsUrl(), null,
				"X-Gain-Admin-Key", (adminKey != null) ? adminKey : ""));
		return jsonMapper.readValue(body, GainAdminConnectionsResponse.class);
	}

	public GainAdminConnectionsResponse getUserAdminConnections(final String username, final String adminKey) throws IOException {
		final String body = successBody(send("GET", this.baseUrl + GameServiceDefs.formatAdminUserConnectionsUrl(username),
				null, "X-Gain-Admin-Key", (adminKey != null) ? adminKey : ""));
		return jsonMapper.readValue(body, GainAdminConnectionsResponse.class);
	}

	public GainAdminUsersListResponse listAdminUsers(final String adminKey) throws IOException {
		final String body = successBody(send("GET", this.baseUrl + GameServiceDefs.formatAdminUsersUrl(), null,
				"X-Gain-Admin-Key", (adminKey != null) ? adminKey : ""));
		return jsonMapper.readValue(body, GainAdminUsersListResponse.class);
	}

	public GainAdminUserInfo getAdminUser(final String username, final String adminKey) throws IOException {
		final String body = successBody(send("GET", this.baseUrl + GameServiceDefs.formatAdminUserUrl(username), null,
				"X-Gain-Admin-Key", (adminKey != null) ? adminKey : ""));
		return jsonMapper.readValue(body, GainAdminUserInfo.class);
	}

	public GainAdminActionResponse executeAdminUserAssets(final String username, final String action,
														   final Map<String, Object> params, final String adminKey) throws IOException {
		final GainAdminActionRequest req = new GainAdminActionRequest(action, null, params);
		final String body = successBody(send("POST", this.baseUrl + GameServiceDefs.formatAdminUserAssetsUrl(username),
				jsonMapper.writeValueAsString(req), "X-Gain-Admin-Key", (adminKey != null) ? adminKey : ""));
		return jsonMapper.readValue(body, GainAdminActionResponse.class);
	}

	public GainAdminActionResponse executeAdminAction(final String customAction,
													   final Map<String, Object> params, final String adminKey) throws IOException {
		final GainAdminActionRequest req = new GainAdminActionRequest(customAction, null, params);
		final String body = successBody(send("POST", this.baseUrl + GameServiceDefs.formatAdminActionUrl(customAction),
				jsonMapper.writeValueAsString(req), "X-Gain-Admin-Key", (adminKey != null) ? adminKey : ""));
		return jsonMapper.readValue(body, GainAdminActionResponse.class);
	}

	private static String errorText(final String body) {
		try {
			// findValue searches the whole tree, so a nested "error" field is also found. A
			// non-textual error value, an empty body or non-JSON text yields the raw body instead.
			final JsonNode error = new ObjectMapper().readTree(body).findValue("error");
			return ((error != null) && error.isTextual()) ? error.asText() : body;
		} catch (final IOException | RuntimeException ignored) {
			return body;
		}
	}

	@Override
	public void close() {
		// each request is self-contained; nothing to release
	}
}
