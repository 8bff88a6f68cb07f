/*
 * Gives implementing types one accessor for an integer Z rank.
 */
package com.elnezo.gain.client.gdx;

public interface ZRanked {
	int getZRank();
}
