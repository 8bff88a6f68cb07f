/*
 * Marker interface with no methods; MoveResponseConflictExpected holds an instance of it.
 */
package com.elnezo.gbd.shared.logic;

public interface IConflictResult {
}
