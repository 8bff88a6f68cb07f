/*
 * Serializable scenario settings held in public mutable fields: a name, a start time, a turn
 * length and player limits. equals and hashCode use all five fields, so two params objects with
 * the same values are equal and hash alike.
 */
package com.elnezo.hexgain.shared;

import com.google.common.base.Objects;

import java.io.Serializable;

public class GameParams implements Serializable {
	
	/**
	 * Named turnLength value of -1.
	 */
	public static final int VARIABLE_TURN_LENGTH = -1;
	
	private static final long serialVersionUID = 1L;
	public String scenarioName;
	
		public int gameStartTime;

	public int turnLength;

	public int minPlayers;

	public int maxPlayers;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		GameParams that = (GameParams) o;
		boolean ret =
				gameStartTime == that.gameStartTime && 
				turnLength == that.turnLength && 
				minPlayers == that.minPlayers && 
				maxPlayers == that.maxPlayers &&
				Objects.equal(scenarioName, that.scenarioName); 
		return ret;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(scenarioName, gameStartTime, turnLength, minPlayers, maxPlayers);
	}

	@Override
	public String toString() {
		return "GameParams [scenarioName=" + scenarioName + ", gameStartTime=" + gameStartTime + ", turnLength=" + turnLength + ", minPlayers="
				+ minPlayers + ", maxPlayers=" + maxPlayers + "]";
	}

}
