package com.elnezo.gain.server.metagame;

import com.elnezo.gain.server.assets.GainUserAssets;
import com.elnezo.gain.server.assets.GainUserRequestHandler;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.commands.GainUserRequest;

import java.util.Collections;
import java.util.Map;

/**
 * Extension point for game-specific rules on top of the core server: handling user requests,
 * summaries for the admin dashboard and custom admin actions.
 *
 */
public interface GainMetagame extends GainUserRequestHandler {

    /**
     * Default implementation of the user request handler that rejects every request.
     * Subclasses should override this method if they want to handle user requests.
     *
     * @param user The user making the request.
     * @param request The request to handle.
     * @param assets The assets of the user.
     * @throws GainServerException Always, since the request is not supported. 
     */
    @Override
    default void handle(String user, GainUserRequest request, GainUserAssets assets) throws GainServerException {
      // Any game that does not override this rejects every user request. The exception message is
      // the only reason the caller receives.
      throw new GainServerException("this game has no user request handler");
    }

    /**
     * Returns a lightweight summary of the given game for admin dashboard display.
     *
     * Games that want to expose game-specific state to the admin dashboard should override
     * this method. The default implementation returns an empty map, meaning the game appears
     * with only the standard summary fields (id, phase, players, etc.).
     *
     * @param game The game instance to summarize.
     * @return A map of game-specific summary fields to display in the admin dashboard.
     *         Returns empty map by default (no additional fields shown).
     */
    default Map<String, Object> summarizeGame(GainGame game) {
        // The returned map is immutable, so callers must copy it before adding fields. Empty means
        // the dashboard shows only the standard summary fields.
        return Collections.emptyMap();
    }

    /**
     * Returns a lightweight summary of the given user's assets for admin dashboard display.
     *
     * Games that want to expose user asset details to the admin dashboard should override
     * this method. The default implementation returns an empty map.
     *
     * @param user   The user whose assets are being summarized.
     * @param assets The loaded assets for the given user.
     * @return A map of game-specific summary fields to display in the admin dashboard.
     *         Returns empty map by default.
     */
    default Map<String, Object> summarizeAssets(String user, GainUserAssets assets) {
        // Immutable empty map. AdminService calls this for every listed user, so an override runs
        // once per user on each listing.
        return Collections.emptyMap();
    }

    /**
     * Executes a custom admin action against the game or user assets.
     *
     * Games that want to support custom admin actions must override this method and handle
     * their own action strings. The default implementation throws GainServerException.
     *
     * Admin console requests for custom actions follow the pattern:
     *   POST /admin/games/{gameId}/action/{customAction}  ->  handleAdminAction("customAction", params, null)
     *   POST /admin/actions/{customAction}                ->  handleAdminAction("customAction", params, null)
     *   POST /admin/users/{username}/assets               (action field in body JSON)
     *
     * @param action The action identifier.
     * @param params Optional parameters extracted from the HTTP request body.
     * @param assets User assets (non-null only for user-scoped actions).
     * @return A map of result data to include in the JSON response.
     * @throws GainServerException If the action is unknown or preconditions are not met.
     */
    default Map<String, Object> handleAdminAction(String action, Map<String, Object> params, GainUserAssets assets) throws GainServerException {
        // The action name is echoed in the message. AdminService turns this exception into a 400
        // response with that message as the body.
        throw new GainServerException("unsupported admin action: " + action);
    }
}
