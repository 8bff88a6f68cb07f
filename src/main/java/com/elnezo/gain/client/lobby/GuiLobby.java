/*
 * Extends ILobby's user and server settings with activation control, connection-state callbacks,
 * authentication and polling checks, and opening game links; initLobby ties it to a GUI listener
 * and a GainLobbyClient.
 */
package com.elnezo.gain.client.lobby;

import com.elnezo.gain.client.GameClient;
import com.elnezo.gain.client.gdx.GainGdxGuiListener;

public interface GuiLobby extends ILobby {

	void deactivate(GameClient gameClient);

	void activate();

	boolean shouldSelfActivate();

	void initLobby(GainGdxGuiListener guiListener, GainLobbyClient lobbyClient);

	void onDisconnected();
	void onConnected();
	void onConnecting(GainServerAddress gameServer);
	void onConnectionFailed(GainServerAddress gameServer, Exception exception);

	boolean authenticated();
	boolean canPollGames();

	void openGameLink(String linkText);
}
