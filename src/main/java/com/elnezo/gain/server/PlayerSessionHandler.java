/*
 * Represents one player's session in a game: fixed identity fields, plus an optional PlayerRecord
 * that supplies the status. sendTurn encodes a message and appends the bytes to the turn stream
 * keyed by the player name.
 */
package com.elnezo.gain.server;

import com.elnezo.gain.infra.platform.comm.rest.server.PlayerTurnStream;
import com.elnezo.gain.shared.GainJavaObjectProtocol;
import com.elnezo.gain.shared.GainMessage;
import com.elnezo.gain.shared.responses.PlayerStatus;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerSessionHandler {
    private static final Logger logger = LoggerFactory.getLogger(PlayerSessionHandler.class.getSimpleName());
	
	
	private final String name;  // player name
	private final String  playerSlotId; 
	private final String userKey; 
	private final String gameKey;
	private final PlayerRecord record;
	
	
	
	public PlayerSessionHandler(PlayerRecord record) {
		this(record.getName(),record.getUserKey(),record.getGameKey(),record.getPlayerSlotId(),record);
	}
	
	public PlayerSessionHandler(String _name, String _userKey, String _gameKey, String _playerSlotId) {
		// Sessions built without a record have no status, so getStatus returns null.
		this(_name, _userKey, _gameKey, _playerSlotId,null);
	}
	public PlayerSessionHandler(String _name, String _userKey, String _gameKey, String _playerSlotId, PlayerRecord _record) {
		
		name = _name; 
		playerSlotId=_playerSlotId;
		userKey=_userKey;
		gameKey =_gameKey;
		record = _record;
		logger.info(String.format("New player session created: %s" ,this));
		
	}
	
	
	public String getName() {
		return name;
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

	public PlayerRecord getRecord() {
		return record;
	}
	
	/**
	 * Delegates to the record so that the status always reflects the record's current value; it is
	 * never copied into this object.
	 */
	public PlayerStatus getStatus() {
		if (record!=null)
			return record.getStatus();
		else return null;
	}
	
	@Override
	public String toString() {
		return "PlayerSessionHandler [name=" + name + ", playerSlotId=" + playerSlotId + ", userKey=" + userKey
				+ ", gameKey=" + gameKey  + "]";
	}

	// Appends the encoded turn message to the per-player stream.
	public void sendTurn(GainMessage turnMessage) {
		ByteBuffer buffer = GainJavaObjectProtocol.encodeMessage(turnMessage);
		// Copies only the bytes between the buffer's position and its limit; get() advances the
		// position, so the buffer is consumed afterwards.
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		PlayerTurnStream.append(getName(), bytes);
	}
}
