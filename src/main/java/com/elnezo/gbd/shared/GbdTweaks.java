package com.elnezo.gbd.shared;

import com.elnezo.gain.infra.GainTweaks;

public class GbdTweaks {
	/**
	 * Nothing is cached here; the property is looked up on every call. A missing property yields
	 * defVal, and any present value other than "true" (in any case) reads as false.
	 */
	private static boolean getBool(String name, boolean defVal) {
		String valStr = GainTweaks.getCommon().getProperty(name);
		boolean val = defVal;
		if (valStr != null)
			val = Boolean.valueOf(valStr);
		return val;
	}

	/**
	 * true ->all moves will be released in turn end (explicit or automatic).
	 * false -> the moves will be carried over in turn end automatically, and cancelled explicitly.
	 */
	public static boolean getClearPlansOnTurnEnd() {
		return getBool("gbdClearPlansOnTurnEnd", true);
	}
	
	public static boolean getAllowReinforcments() {
		return getBool("gbdAllowReinforcments", true);
	}
	
	public static boolean getArchiveAllGames() {
		return getBool("gbdArchiveAllGames", false);
	}
	
	//return true to place loot in target spot at the end of the game.
	public static boolean useTreasure() {
		return false;
	}
	
}
