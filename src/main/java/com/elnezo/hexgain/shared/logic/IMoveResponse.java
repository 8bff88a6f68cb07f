package com.elnezo.hexgain.shared.logic;

/**
 * Callers tell the outcome by concrete type: MoveResponseLegal or MoveResponseIllegal.
 */
public interface IMoveResponse {
	// this is a marker interface only. no meaning.
}
