package com.elnezo.hexgain.server.events;

import com.elnezo.hexgain.shared.ViewProjectionFilter;

/**
 * creates the view projection filter of a player
 *
 */
public interface PlayerProjectionFilterFactory {
	
	/**
	 * Called with a player name and returns the filter applied to that player's view.
	 */
	public ViewProjectionFilter createPlayerFilter(String player);

}
