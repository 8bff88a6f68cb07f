package com.elnezo.gain.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * A registered user, stored under "User:&lt;name&gt;". The password is kept only as a salted
 * SHA-256 hash in the form {@code <salt hex>$<hash hex>}; a user created implicitly (by joining
 * or being invited) has no password hash yet.
 */
public class UserRecord extends GainObject {

	private static final long serialVersionUID = 1L;
	private static final int SALT_BYTES = 16;
	private static final SecureRandom random = new SecureRandom();
	private static final HexFormat HEX = HexFormat.of();

	private String passwordHash; // null: no password set

	public UserRecord(String name) {
		super(name);
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	/**
	 * @return a new salted hash of the given password, for {@link #setPasswordHash(String)}
	 */
	public static String hashPassword(String password) {
		byte[] salt = new byte[SALT_BYTES];
		random.nextBytes(salt);
		// Format: 32 hex salt chars, "$", 64 hex hash chars. A fresh salt each call means equal
		// passwords hash differently, so compare with checkPassword, not string equality.
		return HEX.formatHex(salt) + "$" + HEX.formatHex(sha256(salt, password));
	}

	/**
	 * @return whether the given password matches the stored hash; false when no hash is stored
	 */
	public boolean checkPassword(String password) {
		if (passwordHash == null || password == null) {
			return false;
		}
		int sep = passwordHash.indexOf('$');
		// Rejects a hash with no '$' or an empty salt before it.
		if (sep <= 0) {
			return false;
		}
		try {
			byte[] salt = HEX.parseHex(passwordHash, 0, sep);
			byte[] expected = HEX.parseHex(passwordHash, sep + 1, passwordHash.length());
			// MessageDigest.isEqual does not stop at the first differing byte.
			return MessageDigest.isEqual(expected, sha256(salt, password));
		} catch (IllegalArgumentException e) {
			return false; // not a hash in our format
		}
	}

	private static byte[] sha256(byte[] salt, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Salt first, then the UTF-8 password; hashPassword and checkPassword both rely on
			// this order.
			md.update(salt);
			md.update(password.getBytes(StandardCharsets.UTF_8));
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 not available", e); // every JRE has it
		}
	}

	@Override
	public String toString() {
		return "UserRecord [name=" + this.getName() + "]";
	}
}
