/*
 * Holds the shared message string for an illegal move.
 */
package com.elnezo.hexgain.shared;

public class Messages {
	public static final String GenericIllegalMove = "Illegal move";
}
