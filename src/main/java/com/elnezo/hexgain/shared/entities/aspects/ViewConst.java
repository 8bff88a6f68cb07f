/*
 * Stores and reads board and game parameters on an Entity as typed properties, with one getter and
 * one setter per value. The getters add no default of their own, so an absent property reads as
 * whatever Entity.get returns for a missing key.
 */
package com.elnezo.hexgain.shared.entities.aspects;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.hexgain.shared.GameParams;
import com.elnezo.hexgain.shared.space.BoardParams;

public class ViewConst {
	private static final EntityKey<BoardParams> PROP_BOARD_PARAMS = EntityKey.of("BRD_PRM", BoardParams.class);;
	private static final EntityKey<GameParams> PROP_GAME_PARAMS = EntityKey.of("GAM_PRM", GameParams.class);;

	public static BoardParams getBoardParams(Entity entity) {
		return entity.get(PROP_BOARD_PARAMS);
	}
	public static void setBoardParams(Entity entity, BoardParams boardParams) {
		entity.put(PROP_BOARD_PARAMS, boardParams);
	}
	public static GameParams getGameParams(Entity entity) {
		return entity.get(PROP_GAME_PARAMS);
	}
	public static void setGameParams(Entity entity, GameParams gameParams) {
		entity.put(PROP_GAME_PARAMS, gameParams);
	}


}
