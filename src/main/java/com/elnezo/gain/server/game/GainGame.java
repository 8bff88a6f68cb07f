/*
 * Base for a server-side game. It keeps the roster of player records, hands out one runtime
 * session handler per player, saves the whole game object under its name through the data manager,
 * and writes log lines stamped with the game time. Roster changes run under the players list's
 * monitor, which getSetupLock also hands out; each change then rebuilds the cached name list and
 * saves the game. The session map, logger, random source and name cache are transient and are
 * rebuilt lazily after deserialization. Subclasses supply command handling, start, finish, the
 * phase, the permission checks, the current game time and the internal settings.
 */
package com.elnezo.gain.server.game;

import com.google.common.collect.ImmutableSet;
import com.elnezo.gain.infra.platform.persistence.GainDataManager;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.server.GainObject;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.PlayerRecord;
import com.elnezo.gain.server.PlayerSessionHandler;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.commands.Command;
import com.elnezo.gain.shared.commands.game.GainConfigureCommand;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GamePhase;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GainGame extends GainObject implements Gamelog {

  private static final long serialVersionUID = 1L;

  /**
   * Pads game times to at least six digits, e.g. 42 becomes 000042, while 1234567 stays 1234567.
   */
  private static final DecimalFormat GTIME = new DecimalFormat("000000");

  private transient Logger gameLog;

  private transient Random random;

  /**
   * Seeded from the game name's hash, so each rebuild after deserialization restarts the same
   * sequence, and games with equal names draw identical numbers.
   */
  public Random getRandom() {
    if (random==null){
      this.random = new Random(getName().hashCode());
    }
    return this.random;
  }
  
  protected Logger getGameLog() {
    // The logger category carries the game name, so each game's lines can be told apart.
    if (gameLog == null) {
      gameLog = LoggerFactory.getLogger("[GLOG " + getName() + "]");
    }
    return gameLog;
  }

  public GainGame(String gameId, GameConfiguration gameConfiguration) {
    super(gameId);
    this.gameConfiguration = gameConfiguration;
  }

  public String getScenarioName() {
    return gameConfiguration.getScenario();
  }

  public static String timeStr(int gameTime) {
    return GTIME.format(gameTime);
  }

  /**
   * Rebuilt by recalcPlayerNames after each roster change; null after deserialization until
   * getPlayers refills it.
   */
  private transient List<String> playerNamesCache;

  protected final List<PlayerRecord> players = new LinkedList<PlayerRecord>();

  /**
   * Transient, so it is null after deserialization, which is why every session method checks it
   * before use.
   */
  private transient Map<String,PlayerSessionHandler> runtimePlayerSessions=new ConcurrentHashMap<String,PlayerSessionHandler>();
  
  private final GameConfiguration gameConfiguration;

  protected boolean archiveOnClose=false;

  private String finishReason;
  
  /**
   * Returns the cached list itself, not a copy.
   */
  public List<String> getPlayers() {
    if (playerNamesCache == null) {
      recalcPlayerNames();
    }
    return playerNamesCache;
  }

  public void recalcPlayerNames() {
    List<String> newList = new ArrayList<String>(players.size());
    for (PlayerRecord psh : players) {
      newList.add(psh.getName());
    }
    this.playerNamesCache = newList;
  }
  
  /**
   * Equal names collapse into a single entry.
   */
  public ImmutableSet<String> allPlayersAsSet() {
    return ImmutableSet.copyOf(new HashSet<String>(getPlayers()));
  }

  /**
   * Locks the players list, the monitor that addPlayer and removePlayer already hold, so calling
   * it from them re-enters the lock; the first record with a matching name wins.
   */
  public PlayerRecord getPlayerRecord(String playerName) {
    synchronized (players) {
      for (PlayerRecord pr : players) {
        if (pr.getName().equals(playerName)) {
          return pr;
        }
      }
    }
    return null;
  }

  /**
   * Only players already in the roster get a session. computeIfAbsent on the concurrent map
   * creates at most one handler per name, and later calls return that same handler until
   * removeActivePlayerSession drops it.
   */
  public PlayerSessionHandler getPlayer(String playerName) {
    PlayerRecord record = getPlayerRecord(playerName);
    if (record == null) {
      return null;
    }
    if (this.runtimePlayerSessions == null) {
      this.runtimePlayerSessions = new ConcurrentHashMap<String, PlayerSessionHandler>();
    }
    return runtimePlayerSessions.computeIfAbsent(
        playerName,
        p -> new PlayerSessionHandler(record)
    );
  }
  
  /**
   * Gets the current runtime player session, if one exists.
   * <p>
   * This is a pure lookup and must not reconnect or create sessions.
   */
  public PlayerSessionHandler getActivePlayerSession(String playerName) {
    if (this.runtimePlayerSessions == null) {
      return null;
    }
    return this.runtimePlayerSessions.get(playerName);
  }
  
  /**
   * Drops the current runtime session for the given player name.
   * <p>
   * The player record remains in {@link #players}. This only clears the
   * transient session object so a later lookup can create a fresh one.
   */
  public void removeActivePlayerSession(String playerName) {
    if (this.runtimePlayerSessions != null) {
      this.runtimePlayerSessions.remove(playerName);
    }
  }

  /**
   * Accepts a name with or without the User: prefix, so alice and User:alice map to the same
   * player name for this game.
   */
  protected boolean isUserJoined(String userName) {
      String userKey = userName.startsWith("User:") ? userName : "User:" + userName;
      String playerName = GainServerProtocol.playerName(userKey, this.getName());
      return getPlayerRecord(playerName) != null;
  }

  /**
   * Under the roster lock it removes the record, drops the session, refreshes the name cache and
   * saves. An unknown name returns false and saves nothing.
   */
  public boolean removePlayer(String playerName) throws GainServerException {
    synchronized (players) {
      PlayerRecord toRemove = getPlayerRecord(playerName);
      if (toRemove != null) {
        this.players.remove(toRemove);
        removeActivePlayerSession(playerName);
        recalcPlayerNames();
        saveState();
        return true;
      }
    }
    return false;
  }

  /**
   * Refuses a second join by the same user, then builds the player name from the prefixed user key
   * and the game name, adds the record, refreshes the cache and saves before returning that name.
   */
  public String addPlayer(String userName, String slotId) throws GainServerException {
        synchronized (players) {
            if (isUserJoined(userName)) {
                throw new GainServerException("player already exists for user :" + userName);
            }
            String userKey = userName.startsWith("User:") ? userName : "User:" + userName;
            String playerName = GainServerProtocol.playerName(userKey, this.getName());
            PlayerRecord newPlayer = new PlayerRecord(playerName, userKey, this.getName(), slotId);
            this.players.add(newPlayer);
            recalcPlayerNames();
            saveState();
            return playerName;
        }
  }

  public void postSystemMessage(String text) {
			// store a chat message from the system sender for this game
			glog("system message:" + text);
			GainServer.saveChatMessage(this.getName(), "gain:system", text);
  }
  
  /**
   * An IOException from the store is only logged, not thrown, so callers go on as if the save had
   * worked.
   */
  public void saveState() {
    GainDataManager dataMgr = GainPersistenceContext.getDataManager();
    try {
			dataMgr.set(this.getName(), this);
			glog("saved");
		} catch (IOException e) {
			gerr("failed saving :"+e);
		}
  }
  
  /**
   * A null session gives false, and a GainServerException from the name-based overload is logged
   * and also turned into false.
   */
  public boolean removePlayer(PlayerSessionHandler player) {
    if (player == null) {
      return false;
    }
    try {
      return removePlayer(player.getName());
    } catch (GainServerException e) {
      gerr("failed removing player session :" + e);
    }
    return false;
  }
  
  public void disconnected(PlayerSessionHandler gainPlayer, boolean graceful){
    if (!graceful){
      gwarn("disconnected(non-graceful):"+gainPlayer);
    }else{
      glog("disconnected(graceful):"+gainPlayer);
    }
  }
  
  public abstract boolean processCommand(String playerName, Command gainCommand);

  public abstract void start() throws GainServerException ;
  
  /**
   * Applies a configuration command before {@link #start()}. The default
   * implementation rejects the command; games that have a configuration step
   * override it.
   */
  public void configure(String playerName, GainConfigureCommand command) throws GainServerException {
    throw new GainServerException("this game has no configuration step");
  }
  
  /**
   * The lock guarding the player roster.
   */
  public Object getSetupLock() {
    return players;
  }

  public abstract void finish();
  
  /**
   * Sets the reason before the subclass's finish runs, so finish can read it, then saves the game.
   */
  public void finish(String reason) {
    finishReason=reason;
    finish();
    saveState();
  }
  
  protected void setFinishReason(String reason) {
    finishReason=reason;
  }
  
  public String getFinishReason(){
    return finishReason;
  }

  /** Hook for storing turn state; does nothing by default. */
  public void storeTurnStatus() {    
  }

  public abstract GamePhase getPhase();

  public abstract boolean canStart(String playerName);

  public abstract boolean canView(String playerName);

  public abstract boolean canPlay(String playerName);

  public abstract boolean canJoin(String playerName);
  
	public abstract int getCurrentTime() ;
  
  /**
   * Names the right caller only when invoked straight from one of the logging methods below; a
   * different call depth reports some other frame.
   */
  public String getCallerInfo() {
    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
    // index 3 is the caller of the log method (after getStackTrace, getCallerInfo and the log method)
    StackTraceElement caller = stackTraceElements[3];
    return caller.toString();
  }
  
  /**
   * Each log line is the padded game time, a tab, the message, a tab and @ with the caller, e.g.
   * 000042, saved, then the caller frame.
   */
  @Override
  public void gdbg(String msg) {
    getGameLog().debug(timeStr(getCurrentTime())+"\t"+msg+"\t@"+getCallerInfo());
  }

  @Override
  public void glog(String msg) {
    getGameLog().info(timeStr(getCurrentTime())+"\t"+msg+"\t@"+getCallerInfo());
  }
  
  @Override
  public void gtrace(String msg) {
    getGameLog().trace(timeStr(getCurrentTime())+"\t"+msg+"\t@"+getCallerInfo());
  }
  
  @Override
  public void gerr(String err) {
    getGameLog().error(timeStr(getCurrentTime())+"\t"+err+"\t@"+getCallerInfo());
  }
  
  /**
   * Gives an empty string for null, otherwise the throwable's full printed trace.
   */
  public static String formatStackTrace(Throwable t) {
    if (t == null) {
      return "";
    }
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
}

@Override
public void gexception(String err, Throwable t) {
   // The formatted trace is appended to the message and the throwable is also passed to the
   // logger, so the trace can show up twice in the output.
   String msg=timeStr(getCurrentTime())+logSep+err+logSep+"@"+getCallerInfo();
   if (t!=null){
    msg+=" stack:\n"+formatStackTrace(t);
   }
    getGameLog().error(msg, t);
}
  
  @Override
  public void gwarn(String err) {
    getGameLog().warn(timeStr(getCurrentTime())+"\t"+err+"\t@"+getCallerInfo());
  }

  /**
   * Declared after its first use; static initialization still finishes before any instance method
   * reads it.
   */
  private static final String logSep = "\t";

  /**
   * Passes the name and the archive flag to the server, which performs the close.
   */
  public void close() {
    GainServer.close(getName(),archiveOnClose);
  }

  public String getDescription() {
    return gameConfiguration.getTitle();
  }

  public GameConfiguration getGameConfiguration() {
    return gameConfiguration;
  }
  /**
   * Called when the server periodically checks the status of all games.
   */
  public abstract void onPeriodicServerStatusCheck();

  /**
   * Builds a short status of this game, e.g for server level status
   */
  public String shortStatus() {
        return "name:" + this.getName() + " phase:" + this.getPhase();
  }

  public abstract GameInternalSettings getInternalSettings();
  
}
