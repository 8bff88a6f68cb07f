package com.elnezo.gain.server.assets;

import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.commands.GainUserRequest;

/**
 * A game's server-side logic for handling a {@link GainUserRequest} sent by a
 * user, given that user's assets.
 */
public interface GainUserRequestHandler {

	/**
	 * fromUserId names the sender; assets are the assets of that user.
	 */
	void handle(String fromUserId, GainUserRequest request, GainUserAssets assets)
			throws GainServerException;
}
