package com.elnezo.gain.infra;

public class ObjectCompare {

	/** null-safe equality: true if both are null or a.equals(b) */
	public static boolean equals(Object a, Object b) {
		// Gives the same result as java.util.Objects.equals(a, b).
		return a == b || (a != null && a.equals(b));
	}
}
