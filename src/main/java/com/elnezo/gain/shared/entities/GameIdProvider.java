package com.elnezo.gain.shared.entities;

import com.elnezo.gain.infra.IdProvider;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * IdProvider that provides even or odd ids depending on whether running on server or client
 */
public class GameIdProvider implements IdProvider,Serializable{
	
	private AtomicInteger currentId;
	
	public GameIdProvider(boolean serverSide,int start) {
		// begin below start, on the parity that belongs to this side
		start--;
		// Server, start 10: 9 is odd and kept, giving 9, 7, 5. Client, start 10: 9 is odd, so 8,
		// giving 8, 6, 4.
		boolean isOdd = (start%2) != 0;
		if ( isOdd ^  serverSide) {
			start--;
		}
		this.currentId = new AtomicInteger(start);
	}
	/**
	 * Ids step down by 2 so that the client and server won't get the same ids
	 */
	@Override
	public int nextId() {
		// Returns the current value, then steps down. Ids keep falling past zero into negatives.
		return currentId.getAndAdd(-2);
	}
	
	@Override
	public String toString() {
		return "GameIdProvider{" +
				"currentId=" + currentId +
				'}';
	}
}
