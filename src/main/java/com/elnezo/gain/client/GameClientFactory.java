package com.elnezo.gain.client;

import com.elnezo.gain.infra.GainDimension;

import de.golfgl.gdxgamesvcs.IGameServiceClient;

/**
 * Each platform supplies its own game service client and game client through this factory.
 */
public interface GameClientFactory {
	
	IGameServiceClient createGameServiceClient();
	
	GameClient createGameClient(GameClientArgs clientArg);
	
	/** preferred logical size of the app (in virtual screen coordinates). */
	GainDimension getPreferredAppSize();

}
