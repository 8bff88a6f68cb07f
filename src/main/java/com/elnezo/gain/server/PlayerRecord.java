/*
 * Persistent record of one player in one game, linking the player name to the user key, game key
 * and slot id, plus a status that can be replaced.
 */
package com.elnezo.gain.server;

import com.elnezo.gain.shared.responses.BasicPlayerStatus;
import com.elnezo.gain.shared.responses.PlayerStatus;

public class PlayerRecord extends GainObject {
	
	private static final long serialVersionUID = 1L;
	private String playerSlotId;
	private String userKey;
	private String gameKey;
	private PlayerStatus status;
	
	public PlayerRecord() {
		// no args constructor for deserialization
		super(null); 
			
	}
	public PlayerRecord(String name, String userKey, String gameKey, String slotId) {
		super(name); 
		this.playerSlotId = slotId;
		this.userKey = userKey;
		this.gameKey = gameKey;
		// A new record starts with a BasicPlayerStatus built from -1L; setStatus replaces it
		// later.
		this.status = new BasicPlayerStatus(-1L);
	}
	public String getPlayerSlotId() {
		return playerSlotId;
	}
	
	public String getUserKey() {
		return userKey;
	}
	public String getGameKey() {
		return gameKey;
	}

	public PlayerStatus getStatus() {
		return status;
	}
	
	public void setStatus(PlayerStatus status) {
		this.status = status;
	}
	
	@Override
	public String toString() {
		return "PlayerRecord [name=" + this.getName() + ", playerSlotId=" + playerSlotId + ", userKey=" + userKey + ", gameKey="
				+ gameKey + "]";
	}
	
	
	

	
	
}
