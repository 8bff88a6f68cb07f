/*
 * Gives one player at a time the right to move. getAllowedToPlay holds only currentPlayer, and
 * that player's command is wrapped alone in a TurnTask. Before each turn is sent,
 * onTurnReadyBeforeSend moves to the next player in list order, wrapping around, but only at start
 * or when the last turn produced changes. A turn with an empty ChangeSet leaves the same player to
 * move again.
 */
package com.elnezo.gain.server.game;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.shared.commands.Command;
import com.elnezo.gain.shared.commands.game.GainTurnCommand;
import com.elnezo.gain.shared.game.GameConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GainTurnByTurnGame extends GainTurnBasedGame {

	private String currentPlayer = null;
	/**
	 * -1 means no player has been chosen yet; start resets it so the first pass selects index 0.
	 */
	private int currentPlayerIndex=-1;
	
	private static final long serialVersionUID=1L;
	private ChangeSet lastTurnChanges;
	
	public GainTurnByTurnGame(String gameId,GameConfiguration configuration) {
		super(gameId,configuration);
	}

	@Override
	public Set<String> getAllowedToPlay() {
		Set<String> ret = new HashSet<String>();
		if(currentPlayer!=null)
			ret.add(currentPlayer);
		return ret;
	}

	@Override
	public void start() throws GainServerException{
		// Reset before super.start, whose empty onTurnReady then triggers the first passTurn.
		currentPlayerIndex=-1;
		super.start();
	}
	
	@Override
	public boolean processCommand(String playerName,Command command) {
		boolean doSuper = super.processCommand(playerName,command);
		if(doSuper)
			return true;
		
		if(command instanceof GainTurnCommand){
			// The command is processed only when it comes from currentPlayer; from anyone else it
			// is logged as an error and false is returned.
			if(currentPlayer!=null && currentPlayer.equals(playerName)){
				Map<String,GainTurnCommand> commands = new HashMap<String,GainTurnCommand>();
				commands.put(playerName, (GainTurnCommand) command);
				storeTurnStatus();
				glog("command:"+command+" player:"+playerName);
				processTurn(this.new TurnTask(commands));
				return true;
			}
			gerr("unexpected GainTurnCommand from " + playerName);
		}
		return false;
	}
	
	@Override
	public void onPeriodicServerStatusCheck() {
		glog("onPeriodicServerStatusCheck: active?"+isTurnExecutionActive()+" currentPlayer#:"+this.currentPlayer);
		return;
	}
	
	/**
	 * Advances the index with wrap-around, e.g. with three players, index 2 goes to 3, which is
	 * reset to 0; with no players currentPlayer becomes null and nobody may move.
	 */
	private void passTurn() {
		synchronized (players) {
			if(getPlayers().isEmpty()){
				currentPlayer=null;
				return;
			}
			currentPlayerIndex++;
			if(currentPlayerIndex>=getPlayers().size())
				currentPlayerIndex=0;
			currentPlayer= getPlayers().get(currentPlayerIndex);
		}		
	}
	
	@Override
	protected void onTurnReady(ChangeSet changes) {
		// Stored before super.onTurnReady because that call runs onTurnReadyBeforeSend, which
		// reads it.
		lastTurnChanges=changes;
		super.onTurnReady(changes);
	}
	
	@Override
	protected void onTurnReadyBeforeSend() {
		if(currentPlayerIndex == -1 || (lastTurnChanges!=null && !lastTurnChanges.isEmpty()))
			passTurn();
	}

	
}
