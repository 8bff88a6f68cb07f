/*
 * Lets all players move at once. Each player in the STARTED phase puts one command into a shared
 * map, and when the map holds one command per player, a TurnTask runs on that same map. The task
 * clears the map through onTurnReadyBeforeSend, which makes every player able to move again. All
 * reads and writes lock the map, as TurnTask does while it runs.
 */
package com.elnezo.gain.server.game;

import com.elnezo.gain.shared.commands.Command;
import com.elnezo.gain.shared.commands.game.GainTurnCommand;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GamePhase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GainWeGoGame extends GainTurnBasedGame {
	
	private static final long serialVersionUID=1L;
	/**
	 * Keyed by player name; after submitting, a player drops out of getAllowedToPlay, so a second
	 * command in the same turn is refused.
	 */
	private final Map<String,GainTurnCommand> commands = new HashMap<String,GainTurnCommand>();

	public GainWeGoGame(String gameId, GameConfiguration configuration) {
		super(gameId,configuration);
	}
	
	@Override
	public Set<String> getAllowedToPlay() {
		Set<String> ret= new HashSet<String>();
		if(getPhase() == GamePhase.STARTED){
			synchronized (commands) {
				for(String pname : getPlayers())
					if(!commands.containsKey(pname))
						ret.add(pname);
			}
		}
		return ret;
	}

	@Override
	public boolean hasSubmittedForCurrentTurn(String playerName) {
		synchronized (commands) {
			return commands.containsKey(playerName);
		}
	}
	
	@Override
	public boolean processCommand(String playerName,Command command) {
		synchronized (commands) {
			boolean doSuper = super.processCommand(playerName,command);
			if(doSuper)
				return true;
			if(command instanceof GainTurnCommand){
				if(getAllowedToPlay().contains(playerName)){
					glog("processCommand [player:"+playerName+"] ["+command+"]");
					commands.put(playerName,(GainTurnCommand)command);
					storeTurnStatus();
					// With three players, the third accepted command brings the size to 3 and
					// launches the turn.
					if(commands.size()==getPlayers().size()){
						glog("commands received:"+commands.size()+". all players submitted, launching turn executor.");
						processTurn(this.new TurnTask(commands));
					}
					glog("command processing done [player:" + playerName+"]");
					return true;
				}
				gerr("unexpected GainTurnCommand from " + playerName+ " allowed:"+getAllowedToPlay());
			}
			return false;
		}		
	}

	/**
	 * When the map is full and no turn is running, this launches the turn that processCommand
	 * would have launched.
	 */
	@Override
	public void onPeriodicServerStatusCheck() {
		if(getPhase()!=GamePhase.STARTED)
			return;
		synchronized (commands) {
			gtrace("onPeriodicServerStatusCheck: active?"+isTurnExecutionActive()+" commands#:"+commands.size());
			if(commands.size()!=0){
				if(commands.size()==getPlayers().size() && !isTurnExecutionActive()){
					gwarn("command buffer is full, this should not happen here, but in processCommand. server crash ?"+commands.size()+". launching turn executor.");
					processTurn(this.new TurnTask(commands));
				}
			}
		}
	}

	
	/**
	 * Runs inside TurnTask while it holds the same lock, before views are cached and the turn is
	 * published, so messages list every player as allowed to play.
	 */
	@Override
	protected void onTurnReadyBeforeSend() {
		synchronized (commands) {
			commands.clear();
			glog("commands cleared");
		}
	}
	
	@Override
	public String shortStatus() {
		return super.shortStatus()+" waiting4:"+getAllowedToPlay();
	}
}
