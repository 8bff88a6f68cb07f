/*
 * Message carrying one turn's update: the time before the turn, the list of view changes, the
 * resulting view, the set of players allowed to play and the recipient's own player name. All five
 * are stored as passed in and only read through getters.
 */
package com.elnezo.gain.shared.game;

import com.elnezo.gain.shared.GainMessage;
import com.elnezo.gain.shared.changes.ViewChange;

import java.util.List;
import java.util.Set;

public class GainTurnMessage implements GainMessage {
	private static final long serialVersionUID = 1L;
	final Integer prevTime;
	final List<ViewChange> changes;
	final GainGameView after;
	final Set<String> playersAllowedToPlay;
	final String yourPlayerName;

	public GainTurnMessage(Integer prevTime, List<ViewChange> changes, GainGameView after,
			Set<String> playersAllowedToPlay, String yourPlayerName) {
		this.prevTime = prevTime;
		this.changes = changes;
		this.after = after;
		this.playersAllowedToPlay = playersAllowedToPlay;
		this.yourPlayerName = yourPlayerName;
	}

	public Integer getPrevTime() {
		return prevTime;
	}

	public List<ViewChange> getChanges() {
		return changes;
	}

	public GainGameView getAfter() {
		return after;
	}

	public Set<String> getPlayersAllowedToPlay() {
		return playersAllowedToPlay;
	}

	public String getYourPlayerName() {
		return yourPlayerName;
	}

	public String toString() {
		// Calls size on changes and playersAllowedToPlay, so a null in either makes this throw
		// NullPointerException.
		return "[ player:" + yourPlayerName + " prevTime :" + prevTime + " changes# :" + changes.size() + " view:"
				+ after + " allowed#:" + playersAllowedToPlay.size() + "]";
	}

}
