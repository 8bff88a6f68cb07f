/*
 * Runs turn-driven games: a subclass collects player commands, wraps them in a TurnTask and hands
 * it to processTurn, which runs it on an executor. The task calls the abstract processTurn(Map) to
 * get a ChangeSet, then onTurnReady appends a HistoryRecord and caches each player's view,
 * saveState persists, and publishTurn sends every player a GainTurnMessage and stores the turn
 * status. The turnExecutionActive flag marks a running turn and is cleared on every exit path.
 * When a turn fails, the game is paused, a system message is posted and the game is evicted from
 * the server.
 */
package com.elnezo.gain.server.game;

import com.elnezo.gain.infra.Stopwatch;
import com.elnezo.gain.infra.platform.comm.rest.server.GameTurnStatus;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.shared.changes.ViewChange;
import com.elnezo.gain.shared.commands.Command;
import com.elnezo.gain.shared.commands.game.GainTurnCommand;
import com.elnezo.gain.shared.game.GainGameView;
import com.elnezo.gain.shared.game.GainTurnMessage;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GamePhase;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GainTurnBasedGame extends GainGame {

	private static final Logger staticLogger=LoggerFactory.getLogger(GainTurnBasedGame.class.getSimpleName());
	private static final long serialVersionUID=1L;
	
	/**
	 * One record per processed turn, in the order they were added; start adds an empty first
	 * record, and the last record is the turn currently shown to players.
	 */
	private final List<HistoryRecord> history=new LinkedList<HistoryRecord>();	
	/**
	 * Transient, so it is null after loading until generateTurnMessageForPlayer or onTurnReady
	 * rebuilds it.
	 */
	private transient Map<String,GainGameView> currentViewCache;	
	protected final Set<String> omniscient=new HashSet<String>();

	/**
	 * Not final; both methods that use it check for null and recreate the map.
	 */
	private Map<String,Set<Integer>> resolvedTurnsByPlayer=new HashMap<String,Set<Integer>>();
	
	private boolean started=false;
	private boolean finished=false;
	/**
	 * Transient, and onLoad also resets it, so a reloaded game is never paused.
	 */
	private transient volatile boolean paused=false;
	/**
	 * Volatile because the submitting thread sets it and the executor thread clears it.
	 */
	private transient volatile boolean turnExecutionActive;
	private transient ExecutorService turnExecutorService;
	
	public boolean isTurnExecutionActive() {
		return turnExecutionActive;
	}
	
	/**
	 * Catches anything thrown outside TurnTask's own try, such as creating its Stopwatch, so the
	 * error is logged and the flag does not stay set.
	 */
	class TurnTaskWrapper implements Runnable{
		Runnable delegate;
		public TurnTaskWrapper(Runnable delegate) {
			this.delegate=delegate;
		}
		@Override
		public void run() {
			try{
				delegate.run();
			}catch(Throwable e){
				turnExecutionActive = false;//clear the flag so a failed task does not keep the game marked as executing
				staticLogger.error(e.getMessage(),e);
				gexception(e.getMessage(),e);
			}
		}
	}
	
	/**
	 * A turn that is already active is only logged, not refused; the flag is set before submitting
	 * so isTurnExecutionActive is true right away.
	 */
	protected void processTurn(TurnTask task) {
		if(turnExecutionActive)
			gerr("execution already active when submitted turn:"+task);
		turnExecutionActive = true;
		// The executor field is transient, so after a load it is null until this fallback sets it.
		if(turnExecutorService==null)
			turnExecutorService=GainServer.commonExecutionService;//fall back to the shared server executor
		turnExecutorService.submit(new TurnTaskWrapper(task));
	}

	/**
	 * Adds the turn to each named player's set; because it is a set, recording the same turn twice
	 * has no effect.
	 */
	public synchronized void recordResolvedTurn(int turn,Set<String> players) {
		if(resolvedTurnsByPlayer==null)
			resolvedTurnsByPlayer=new HashMap<String,Set<Integer>>();
		for(String player : players)
			resolvedTurnsByPlayer.computeIfAbsent(player, k -> new HashSet<Integer>()).add(turn);
	}

	/**
	 * True if the turn was recorded for the player or, for a current player, if any history record
	 * is later; e.g. with records at times 0, 1 and 2, turn 1 is resolved but turn 2 is not unless
	 * recorded.
	 */
	public synchronized boolean isTurnResolvedForPlayer(String playerName,int turn) {
		if(resolvedTurnsByPlayer!=null){
			Set<Integer> turns=resolvedTurnsByPlayer.get(playerName);
			if(turns!=null && turns.contains(turn))
				return true;
		}
		if(getPlayers().contains(playerName)){
			for(HistoryRecord record : history){
				if(record.getCurTime().intValue()>turn)
					return true;
			}
		}
		return false;
	}

	/**
	 * Default for games without buffered submissions; GainWeGoGame overrides it.
	 */
	public boolean hasSubmittedForCurrentTurn(String playerName) {
		return false;
	}
	
	class TurnTask implements Runnable{
		private final Map<String,GainTurnCommand> turnCommands; 
		/**
		 * Captured at construction, before processing advances the game time, so it is the time of
		 * the turn the commands were sent for.
		 */
		private final int turnTime;
		
		public TurnTask(Map<String,GainTurnCommand> commands) {
			this.turnCommands = commands;
			this.turnTime = GainTurnBasedGame.this.getCurrentTime();
		}

		@Override
		public void run() {
			Stopwatch gtcSw=new Stopwatch("TurnTask",getGameLog());
			gtcSw.log("waiting for commands lock:"+turnCommands.hashCode());
			try{
				// Locks the same map that GainWeGoGame synchronizes on, so no command can be added
				// or cleared while the turn runs.
				synchronized (turnCommands) {
					gtcSw.log("got lock");
					ChangeSet changes;
					try{
						changes = processTurn(turnCommands);
						// A null key is a change with no ViewChange; it is only logged and the
						// turn continues.
						if(changes.containsKey(null))
							gerr("null change found , fix turn processor !");
					}catch(Throwable e){
						gexception("general error/exception caught on TurnTask", e);
						if(getPhase()!=GamePhase.FINISHED) {
							String reason = serverErrorReason(e);
							postSystemMessage(reason);
							GainTurnBasedGame.this.pauseGameOnTurnError(reason);
						}
						return;
					}
					gtcSw.log("processed");
					// Because of this order, history and the view cache already hold the new turn
					// when it is saved and when publishTurn builds messages from them.
					onTurnReady(changes);
					gtcSw.log("logged");
					saveState();
					gtcSw.log("saved");
					publishTurn();
					if(getPhase()!=GamePhase.FINISHED)
						GainTurnBasedGame.this.recordResolvedTurn(turnTime,turnCommands.keySet());
					gtcSw.log("sent");
				}
			}catch(Throwable t){
				gexception("error completing turn lifecycle on TurnTask",t);
				if(getPhase()!=GamePhase.FINISHED) {
					String reason=serverErrorReason(t);
					postSystemMessage(reason);
					GainTurnBasedGame.this.pauseGameOnTurnError(reason);
				}
				return;
			}finally{
				turnExecutionActive=false;
			}
		}
	}
	
	/**
	 * Every player is an admin, so any player can start a game in CAN_START.
	 */
	public Set<String> getGameAdmins() {
		Set<String> admins=new HashSet<String>();
		admins.addAll(getPlayers());
		return admins;
	}
	
	public GainTurnBasedGame(String gameId,GameConfiguration configuration){
		super(gameId,configuration);
	}

	@Override
	public boolean canStart(String playerName) {
		return getPhase()==GamePhase.CAN_START && getGameAdmins().contains(playerName);
	}

	@Override
	public boolean canView(String userName) {
		// Finished and private games can be seen only by joined users, server admins or the
		// creator; every other game can be seen by anyone.
		if(getPhase()==GamePhase.FINISHED || getGameConfiguration().isPrivateGame())
			return isUserJoined(userName) || GainServer.isAdmin(userName) || 
					(getGameConfiguration().getCreatedByUser()!=null && getGameConfiguration().getCreatedByUser().equals(userName));
		return true;
	}

	@Override
	public boolean canJoin(String userName) {
		return !isUserJoined(userName);
	}
	
	@Override
	public boolean processCommand(String playerName,Command command) {
		return false;
	}
	
	protected boolean isFinished() {
		return finished;
	}

	public List<HistoryRecord> getHistory() {
		return Collections.unmodifiableList(history);
	}
	
	@Override
	public void onLoad() {
		// Cleared before super.onLoad runs, so the turn status stored afterwards shows the loaded
		// phase and not PAUSED.
		this.paused = false;
		super.onLoad();
		storeTurnStatus();
	}

	/**
	 * Saves the reason as the finish reason and stores a PAUSED status that lists every player as
	 * waiting.
	 */
	protected void pauseGameOnTurnError(String reason) {
		paused=true;
		setFinishReason(reason);
		GainServer.evictGame(getName());
		GameTurnStatus.store(getName(), getPlayers(), getPlayers(), GamePhase.PAUSED.name(), reason, getCurrentTime());
	}

	@Override
	public GamePhase getPhase() {
		// Checked in priority order: a game that is both finished and paused reports FINISHED.
		GamePhase state;
		if(finished)
			state = GamePhase.FINISHED;
		else if(paused)
			state = GamePhase.PAUSED;
		else if(started)
			state = GamePhase.STARTED;
		else if(isReadyToStart())
			state = GamePhase.CAN_START;				
		else
			state = GamePhase.CANT_START;									
		return state;
	}

	protected boolean isReadyToStart() {
		return true;
	}

	public Set<String> getWaitingFor() {
		return getAllowedToPlay();
	}

	protected void publishTurn() {
		for(String pname : getPlayers())
			publishTurnToPlayer(pname);
		storeTurnStatus();
	}

	@Override
	public void storeTurnStatus() {
		GameTurnStatus.store(getName(), getPlayers(), getWaitingFor(), getPhase().name(), getFinishReason(), getCurrentTime());
	}

	protected void publishTurnToPlayer(String playerName) {
		getPlayer(playerName).sendTurn(generateTurnMessageForPlayer(playerName));
	}

	/**
	 * Changes come from the last history record, filtered for this player; prevTime is the time of
	 * the record before it, so it is null right after start, when only one record exists.
	 */
	public GainTurnMessage generateTurnMessageForPlayer(String pname) {
		List<ViewChange> changes = null;
		Integer prevTime = null;
		GainGameView view;
		if(history.size()>0) {
			HistoryRecord current=history.get(history.size()-1);
			if(history.size()>1)
				prevTime=history.get(history.size()-2).getCurTime();
			changes=current.getChangesForPlayer(pname, this);
			// After a load the cache is null, so it is built here; a player missing from the cache
			// gets a freshly computed view.
			if( currentViewCache == null )
				buildCurrentViewCache();
			view =  currentViewCache !=null ? currentViewCache.get(pname) : null;
			if(view==null)
				view = getView(pname);
		}else {
			changes=new LinkedList<ViewChange>();
			view = getView(pname);
		}
		if(view==null)
			gerr("no view for " + pname);
		GainTurnMessage gtm=new GainTurnMessage(prevTime,changes,view,getAllowedToPlay(),pname);
		glog("GainTurnMessage :" + gtm);
		return gtm;
	}

	protected abstract void onTurnReadyBeforeSend();
	
	/**
	 * The subclass hook runs first so that player rotation or clearing the command buffer is
	 * already reflected in the cached views and in getAllowedToPlay when messages are sent.
	 */
	protected void onTurnReady(ChangeSet changes) {
		onTurnReadyBeforeSend();
		//cache the per-player views of the state reached by this turn
		buildCurrentViewCache();
		HistoryRecord last = history.isEmpty() ? null:history.get(history.size()-1);
		// A turn whose time did not advance is only warned about and is still appended.
		if(last!=null && last.getCurTime() >= getCurrentTime())
			gwarn("new turn with same/prev time. current:"+getCurrentTime()+" last:"+last.getCurTime());
		history.add(new HistoryRecord(getCurrentTime(), changes));		
	}

	private void buildCurrentViewCache() {
		currentViewCache=new HashMap<String, GainGameView>();
		for(String pname : getPlayers()){
			GainGameView playerView = getView(pname);
			// Players without a view are left out, so generateTurnMessageForPlayer computes their
			// view on demand.
			if(playerView==null){
				gerr("no player view for "+pname);
				continue;
			}
			currentViewCache.put(pname, playerView);
		}
	}

	protected boolean started() {
		return getPhase()==GamePhase.STARTED;
	}

	@Override
	public boolean removePlayer(String playerName) throws GainServerException{
		// Players can only be removed before the game starts and while no turn is running, because
		// getPlayers drives rotation and turn completion.
		if(isTurnExecutionActive())
			throw new GainServerException("cannot remove player while turn execution is active");
		if(started())
			throw new GainServerException("game already started");
		boolean removed=super.removePlayer(playerName);
		storeTurnStatus();
		return removed;
	}

	@Override
	public String addPlayer(String userName,String slotId) throws GainServerException {
		if(started())
			throw new GainServerException("game already started");
		String playerName=super.addPlayer(userName,slotId);
		storeTurnStatus();
		return playerName;
	}
	
	@Override
	public void start() throws GainServerException {
		// Checks the started field itself, so a paused or finished game that had started is also
		// refused.
		if(started)
			throw new GainServerException("game already started");
		glog("started");
		started=true;
		saveState();
		// After this, history has one record, which generateTurnMessageForPlayer uses with a null
		// prevTime.
		onTurnReady(new ChangeSet()); //to allow the initial turn message to be created 
		publishTurn();
	}

	protected String serverErrorReason(Throwable t) {
		return "server error in turn "+timeStr(getCurrentTime())+": "+t;
	}

	@Override
	public void finish() {
		glog("finished");
		finished=true;
		storeTurnStatus();
	}
	
	public abstract GainGameView getView(String playerName);
	
	protected abstract ChangeSet processTurn(Map<String,GainTurnCommand> commands);	
	
	public abstract Set<String> getAllowedToPlay();

	@Override
	public boolean canPlay(String playerName) {
		return getAllowedToPlay().contains(playerName);
	}
	
	@Override
	public String shortStatus() {
		// turn# counts history records, including the empty one added by start.
		return super.shortStatus()+" turn#:"+history.size()+" time:"+getCurrentTime();
	} 
}
