package com.elnezo.gain.server.security;

import com.elnezo.gain.infra.platform.persistence.GainDataManager;
import com.elnezo.gain.infra.platform.persistence.GainNameNotBoundException;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.infra.platform.persistence.NamedLock;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.UserRecord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication for the REST layer: in-house password login, session tokens and the admin check.
 *
 * <p>Settings are server system properties:
 * <ul>
 *   <li>{@code server.auth.enabled} - whether requests need a token (default {@code true})</li>
 *   <li>{@code server.auth.token.ttl} - token lifetime in seconds (default one day)</li>
 *   <li>{@code server.admin.key} - the key expected in {@code X-Gain-Admin-Key}; unset: no key is accepted</li>
 *   <li>{@code server.admin.users} - comma-separated users whose token also grants admin access</li>
 * </ul>
 *
 * <p>Tokens are kept in the server's data manager (key {@code token:<token>}, expiring with the token),
 * so every instance of this service, and every server sharing the store, sees the same tokens.
 */
public class GainSecurityService {

	private static final Logger logger = LoggerFactory.getLogger(GainSecurityService.class.getSimpleName());

	public static final String SYSPROP_AUTH_ENABLED = "server.auth.enabled";
	public static final String SYSPROP_TOKEN_TTL = "server.auth.token.ttl";
	public static final String SYSPROP_ADMIN_KEY = "server.admin.key";
	public static final String SYSPROP_ADMIN_USERS = "server.admin.users";
	public static final long DEFAULT_TOKEN_TTL_SECONDS = 24 * 60 * 60;

	private static final String TOKEN_KEY_PREFIX = "token:";
	private static final String USER_KEY_PREFIX = "User:";
	private static final String BEARER = "Bearer ";
	private static final int TOKEN_BYTES = 32;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * @return whether requests must carry a valid token ({@code server.auth.enabled}, default true)
	 */
	public boolean isAuthEnabled() {
		String value = GainServer.getProperty(SYSPROP_AUTH_ENABLED);
		// Unset or blank means enabled; any other value but "true" (any case), e.g. "yes",
		// disables auth.
		return value == null || value.trim().isEmpty() || Boolean.parseBoolean(value.trim());
	}

	/**
	 * @return the token of a request: the {@code Authorization: Bearer} one first, else the
	 *         {@code X-Gain-Token} one; null if there is none
	 */
	public String extractToken(String authorizationHeader, String xGainTokenHeader) {
		if (authorizationHeader != null) {
			String auth = authorizationHeader.trim();
			// The prefix matches case-insensitively; a bare "Bearer" with no token, or another
			// scheme, falls through to X-Gain-Token.
			if (auth.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
				String token = auth.substring(BEARER.length()).trim();
				if (!token.isEmpty()) {
					return token;
				}
			}
		}
		if (xGainTokenHeader != null && !xGainTokenHeader.trim().isEmpty()) {
			return xGainTokenHeader.trim();
		}
		return null;
	}

	/**
	 * @return the user the token was issued to, or null if the token is unknown or expired
	 */
	public String validateToken(String token) {
		if (token == null || token.trim().isEmpty()) {
			return null;
		}
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		// Without a data manager no token is valid.
		if (dataMgr == null) {
			return null;
		}
		return dataMgr.getString(TOKEN_KEY_PREFIX + token.trim());
	}

	/**
	 * Admin access is granted by the configured admin key ({@code server.admin.key}), or by a valid
	 * token of a user listed in {@code server.admin.users}. This holds whether or not auth is enabled.
	 */
	public boolean validateAdmin(String adminKey, String authHeader, String tokenHeader) {
		String expectedKey = GainServer.getProperty(SYSPROP_ADMIN_KEY);
		// An unset or empty key turns key access off. The given key is trimmed, the configured one
		// is not; isEqual does not stop at the first differing byte.
		if (expectedKey != null && !expectedKey.isEmpty() && adminKey != null
				&& MessageDigest.isEqual(expectedKey.getBytes(StandardCharsets.UTF_8),
						adminKey.trim().getBytes(StandardCharsets.UTF_8))) {
			return true;
		}
		String admins = GainServer.getProperty(SYSPROP_ADMIN_USERS);
		if (admins == null || admins.trim().isEmpty()) {
			return false;
		}
		String user = validateToken(extractToken(authHeader, tokenHeader));
		if (user == null) {
			return false;
		}
		// Both sides go through cleanUserId and compare case-insensitively, so a listed user
		// matches in any case.
		String clean = GainServer.cleanUserId(user);
		for (String admin : admins.split(",")) {
			if (GainServer.cleanUserId(admin).equalsIgnoreCase(clean)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks a password against the stored user record ("User:&lt;name&gt;"). A record that has no
	 * password yet (made by a join or an invite) takes the first password it logs in with.
	 *
	 * @param user the user name, with or without the "User:" prefix
	 * @return the user name without prefix, or null if the user is unknown or the password is wrong
	 */
	public String authenticateInHouse(String user, String password) {
		if (user == null || user.trim().isEmpty()) {
			return null;
		}
		String name = GainServer.cleanUserId(user);
		String key = USER_KEY_PREFIX + name;
		// registration stores the hash of the trimmed password
		String pass = (password == null) ? "" : password.trim();
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		if (dataMgr == null) {
			logger.error("no data manager, cannot authenticate:" + name);
			return null;
		}
		try {
			UserRecord record = dataMgr.get(key, UserRecord.class);
			// A record with no hash was made by a join or an invite; the first non-empty password
			// claims it.
			if (record.getPasswordHash() == null) {
				return claimPasswordlessUser(dataMgr, key, pass) ? name : null;
			}
			if (record.checkPassword(pass)) {
				return name;
			}
			logger.info("wrong password for:" + key);
			return null;
		} catch (GainNameNotBoundException e) {
			logger.info("login of unknown user:" + key);
			return null;
		} catch (IOException e) {
			logger.error("failed to read user:" + key, e);
			return null;
		}
	}

	/** Sets the password of a user that has none, under the users lock; true if the password is now the user's. */
	private boolean claimPasswordlessUser(GainDataManager dataMgr, String key, String pass)
			throws GainNameNotBoundException, IOException {
		// The re-read under the lock makes two first logins settle on one password: the later one
		// is checked against the hash the earlier stored.
		NamedLock usersLock = dataMgr.lock("users");
		try {
			UserRecord record = dataMgr.get(key, UserRecord.class);
			if (record.getPasswordHash() != null) {
				return record.checkPassword(pass); // set meanwhile
			}
			// An empty password (also a null one) is never stored and never logs in.
			if (!pass.isEmpty()) {
				record.setPasswordHash(UserRecord.hashPassword(pass));
				dataMgr.set(key, record);
				logger.info("password set on first login:" + key);
			}
			return !pass.isEmpty();
		} finally {
			// Released in finally so a failed read or write does not leave the users lock held.
			dataMgr.release(usersLock);
		}
	}

	/**
	 * Issues a new random token for the user, valid for {@link #getTokenTtlSeconds()}.
	 */
	public String generateToken(String user) {
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		if (dataMgr == null) {
			throw new IllegalStateException("no data manager to keep tokens in");
		}
		byte[] bytes = new byte[TOKEN_BYTES];
		random.nextBytes(bytes);
		// 32 random bytes give a 43-character URL-safe token, with no '+', '/' or '=' to escape in
		// headers.
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		// The store takes an int of seconds, so longer lifetimes are capped at Integer.MAX_VALUE.
		dataMgr.setString(TOKEN_KEY_PREFIX + token, user, (int) Math.min(getTokenTtlSeconds(), Integer.MAX_VALUE));
		return token;
	}

	/**
	 * @return the token lifetime in seconds ({@code server.auth.token.ttl}, default one day)
	 */
	public long getTokenTtlSeconds() {
		String value = GainServer.getProperty(SYSPROP_TOKEN_TTL);
		if (value != null) {
			try {
				long ttl = Long.parseLong(value.trim());
				// Zero, negative or non-numeric values are logged and replaced by the default of
				// 86400 seconds.
				if (ttl > 0) {
					return ttl;
				}
			} catch (NumberFormatException e) {
				// fall through to the default
			}
			logger.warn("ignoring bad " + SYSPROP_TOKEN_TTL + ":" + value);
		}
		return DEFAULT_TOKEN_TTL_SECONDS;
	}
}
