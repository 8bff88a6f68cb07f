/*
 * Runs the server side of a simultaneous-turn hex game: it holds the master game state, drives
 * each turn's event loop, and keeps the location tracker and the per-sensor field-of-view trackers
 * in step with every entity change. Before start, players join, may commit owned assets into a
 * piecebox, and declare ready; start() maps scenario slots to real players, hands out zones,
 * pieces and goals, then rebuilds the transient caches from state. In each turn, player commands
 * become start-turn events that are queued with piece AI events and an end-turn event, and
 * processTurn pops them in time order while collecting a ChangeSet. Moves, removals and visual
 * changes go through the trackers, so each change is sent only to the players who perceive it. The
 * event queue, the lock, the logic and the trackers are rebuilt after loading, and subclasses
 * supply the rules, view logic and finish checks.
 */
package com.elnezo.hexgain.server;

import com.google.common.collect.ImmutableSet;
import com.thoughtworks.xstream.XStream;
import com.elnezo.gain.infra.GainRuntimeException;
import com.elnezo.gain.infra.GainTweaks;
import com.elnezo.gain.infra.platform.persistence.GainDataManager;
import com.elnezo.gain.infra.platform.persistence.GainNameNotBoundException;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.server.Gaintity;
import com.elnezo.gain.server.PlayerSessionHandler;
import com.elnezo.gain.server.assets.GainUserAssets;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.server.game.GainWeGoGame;
import com.elnezo.gain.shared.commands.game.GainCommitAsset;
import com.elnezo.gain.shared.commands.game.GainConfigureCommand;
import com.elnezo.gain.shared.commands.game.GainPlayerReady;
import com.elnezo.gain.shared.commands.game.GainTurnCommand;
import com.elnezo.gain.shared.commands.game.GainUncommitAsset;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.GameIdProvider;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.EntityVisualViewChange;
import com.elnezo.gain.shared.game.GainGameView;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.utils.Misc;
import com.elnezo.hexgain.server.entities.aspects.PieceServer;
import com.elnezo.hexgain.server.events.Event;
import com.elnezo.hexgain.server.events.EventEndTurn;
import com.elnezo.hexgain.server.events.EventMove;
import com.elnezo.hexgain.server.events.EventPiece;
import com.elnezo.hexgain.server.events.EventPieceAI;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.server.events.PlayerEventStartTurn;
import com.elnezo.hexgain.server.events.PlayerProjectionFilterFactory;
import com.elnezo.hexgain.server.fov.IFovTracker;
import com.elnezo.hexgain.server.fov.IViewGraph;
import com.elnezo.hexgain.server.fov.LightFovTracker;
import com.elnezo.hexgain.server.fov.MergedFovTracker;
import com.elnezo.hexgain.server.fov.ViewGraph;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.GainHTGTurnCommand;
import com.elnezo.hexgain.shared.GameParams;
import com.elnezo.hexgain.shared.Goal;
import com.elnezo.hexgain.shared.Score;
import com.elnezo.hexgain.shared.changes.PieceVisualChange;
import com.elnezo.hexgain.shared.changes.SoundChange;
import com.elnezo.hexgain.shared.entities.EntityFilter;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewConst;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.entities.aspects.Zone;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationInPiecebox;
import com.elnezo.hexgain.shared.location.LocationOffBoard;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.BasicLogic;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.LightViewLogic;
import com.elnezo.hexgain.shared.logic.LocationTracker;
import com.elnezo.hexgain.shared.logic.MoveResponseIllegal;
import com.elnezo.hexgain.shared.logic.ViewLogic;
import com.elnezo.hexgain.shared.steps.TargetDesc;
import com.elnezo.hexgain.shared.steps.WeaponDesc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * behavior of a specific kind of game:
 * <ul>
 * <li>model state</li>
 * <li>FOV computation</li>
 * <li>scoring rules</li>
 * <li>event expansions</li>
 * <li>game termination conditions</li>
 * </ul>
 */
public abstract class GainHTGWeGoGame extends GainWeGoGame implements PlayerProjectionFilterFactory,EventQueueListener {

	/**
	 * The logger is named by the simple class name, so its output shows only that short name.
	 */
	private static Logger logger = 
			LoggerFactory.getLogger(GainHTGWeGoGame.class.getSimpleName());
	static {
		// These aspect initializers run once, when the class loads, so they have run before any
		// game instance creates or reads entities.
		EntityShared.staticInit();
		EntityVisual.staticInit();
		PiecePhysical.staticInit();
		PieceShared.staticInit();
		CellShared.staticInit();
		Zone.staticInit();
		logger.info("***** server side entities aspect initalized (hexgain) ******");
	}
	
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the latest time of any queued event, kept by onAdd and onPop; it returns to
	 * Integer.MIN_VALUE each time the queue drains.
	 */
	protected int lastEventTime = Integer.MIN_VALUE;
	/**
	 * The queue is transient, so initTransientState recreates it when this field is null after
	 * deserialization.
	 */
	private transient EventQueue eventQueue = new EventQueue(this);

	/**
	 * used late as master state
	 */
	private final GainHTGGameView theState;

	/**
	 * Guards phase changes. addPlayer and removePlayer take the setup lock before this one, and
	 * start, finish and configure take only this one. It is transient, so it is recreated on load.
	 */
	private transient Object phaseLock = new Object();

	/** time sequence relative to in-game time or tick */
	private final AtomicInteger eventTick = new AtomicInteger(); // XXX must be kept across save/load
	
	/**
	 * for simulation + server
	 */
	private transient BasicLogic logic;

	/**
	 * update FOV cache on every move, drop, etc.
	 */
	private transient Map<SensorType, IFovTracker> fovTrackers;//XXX change from transient
	
	/**
	 * Seeded from the scenario's minimum entity id. generateNewGameOnlyEntity draws the ids of new
	 * in-game entities from it.
	 */
	protected final GameIdProvider gameIdProvider;

	/** entityId -> playerName. used only in virgin games */
	private final Map<Integer, String> committedAssets = new LinkedHashMap<>();
	/** players who declared ready to start. used only in virgin games */
	private final Set<String> readyPlayers = new LinkedHashSet<>();

	/**
	 * Adds the entity to the shared state. When a location is given, it also sets that location
	 * and records a move from off-board in the location tracker. Before the tracker is initialized
	 * that record is skipped, and syncTransientState later rebuilds the tracker from state.
	 */
	public void addGameEntity(Entity e, ILocation initialLocation) {
		getTheState().addSharedEntity(e);
		// With a null location the entity joins the state without a location, and the tracker is
		// left untouched.
		if (initialLocation != null) {
			PieceShared.setLocation(e, initialLocation);
			LocationTracker locationTracker = getLogic().getLocationTracker();
			if (locationTracker.isInitialized())
				locationTracker.trackPieceLocationChange(EntityShared.getId(e), LocationOffBoard.theSingleLocationOffBoard , initialLocation);
		}
		e.elog(timeStr(getCurrentTime()), "added as " + e);
		// XXX init state var tracking due to added entity
	}
	/**
	 * Passes a null ChangeSet, so tracker updates made during removal produce no outgoing changes.
	 */
	public void removeGameEntity(Entity e,EventPieceAction optionalCausingEvent) {
		removeGameEntity(e, optionalCausingEvent, null);
	}
	/**
	 * Removal runs in a fixed order: it clears tag variables, interrupts running actions, removes
	 * inventory items, then removes the entity from the location tracker and from the state,
	 * refreshes the FOV trackers, and strips its properties last.
	 */
	public void removeGameEntity(Entity e,EventPieceAction optionalCausingEvent,ChangeSet changes) {
		// clean state variables
		if (PieceShared.hasTags(e)) { // XXX efficiency
			// Each tag of the piece is unset, along with its mapping, on the variable view entity,
			// so no state variable still points at the removed piece.
			for (String tag : PieceShared.getAllTags(e))
				ViewVar.unsetTagAndMapping(getTheState().getVariableViewEntity(), e, tag);
		}

		// clean actions
		List<EventPieceAction> ia = PieceServer.getInAction(e);
		// The causing event is skipped, so the action that is carrying out this removal is not
		// intercepted in the middle of its own execution.
		for (EventPieceAction epa : ia) {
			if (epa != optionalCausingEvent) // XXX optionalCausingEvent used to clean: hand-coded (it calls interrupt anyway on completion)
				epa.intercept(getCurrentTime()); // interrupted event is left on eq to get completed , can be used to detect it
		}

		// clean inventory
		if (PieceShared.hasInventory(e)) {
			// Each inventory item is removed through the id overload, so nested inventories are
			// removed depth first. An id that is already gone only logs a warning.
			List<Integer> toRemove = PieceShared.getInventory(e);
			e.elog(timeStr(getCurrentTime()), "removing inventory size#" + toRemove.size());
			for (Integer itemID : toRemove) 
				removeGameEntity(itemID,changes);
		}

		// The location tracker is touched only for physical entities and only after it has been
		// initialized.
		int id = EntityShared.getId(e);
		if (PiecePhysical.isPhysical(e)) {
			LocationTracker locationTracker = getLogic().getLocationTracker();
			if (locationTracker.isInitialized())
				locationTracker.removeTracking(id);
		}
		// The entity leaves the state before the trackers run, so each tracker works against a
		// state that no longer contains it.
		theState.removeEntity(id);
		// The trackers map is null on a deserialized instance until onLoad runs
		// initTransientState. Removal then skips the FOV update.
		if (fovTrackers != null) {
			for (IFovTracker tracker : this.fovTrackers.values()) {
				tracker.updatePiece(id,changes); // XXX change to removePiece
			}
		}
		// Keeps only the cross-game property keys, so any reference to the entity kept elsewhere
		// holds no game-specific data.
		resetGameProperties(e); // shouldn't have effect, but in case entity ref is kept by something else
		e.elog(timeStr(getCurrentTime()), "removed");
	}
	public void removeGameEntity(int id) {
		removeGameEntity(id, null);
	}
	/**
	 * A missing id logs a warning and returns, so removing the same id twice does nothing the
	 * second time.
	 */
	public void removeGameEntity(int id, ChangeSet changes) {
		Entity e = theState.getPiece(id);
		if (null==e) {
			gwarn("already removed:" + id);
			return;
		}
		removeGameEntity(e, null, changes);
	}

	@Override
	public String toString() {
		// Reports the computed phase from getPhase, which can differ from the phase stored in the
		// state.
		return "GainHTGWeGoGame [state=" + getPhase() + ", scenario=" + getScenarioName() + ", name=" + getName() + "]";
	}
	
	/**
	 * Rebuilds the transient fields. The state must exist, the queue and lock are recreated only
	 * when null, and the logic is created before the trackers because every tracker takes the
	 * logic's location tracker.
	 */
	private void initTransientState() {
		if (null==theState) 
			throw new RuntimeException("no state");

		if (null==eventQueue) 
			eventQueue = new EventQueue(this);
		
		if (null==phaseLock) 
			phaseLock = new Object();
		
		// This must come before createFovTrackers, which reads logic.getLocationTracker().
		logic = createLogic(theState); // server logic, uses transient state 
		
		// createFovTrackers throws if trackers already exist, so this method can run only once per
		// instance: from the constructor, or from onLoad after deserialization.
		createFovTrackers();
		
		// Every entity rebinds its stored in-progress actions to this game, so the actions that
		// were running before a save continue after a load.
		for (Entity entity:theState.getEntities().values()) {
			PieceServer.rehydrateActions(entity,this);
		}
		glog("loaded from storage, re-initialized FOV and logic");
	}
	/**
	 * Rebuilds the location tracker first, then each FOV tracker from the state. The FOV trackers
	 * share that location tracker, so the order matters.
	 */
	private void syncTransientState() {
		logic.getLocationTracker().rebuildFromState();
		for (IFovTracker fovTracker : this.fovTrackers.values()) {
			fovTracker.initFromState();
		}		
	}
	/**
	 * Only started or finished games are synced here. Games still in setup are synced by start()
	 * once the pieces are assigned.
	 */
	@Override
	public void onLoad() {
		initTransientState();
		if (getPhase()==GamePhase.STARTED || getPhase()==GamePhase.FINISHED) {
			syncTransientState();
		}
	}
	
	/**
	 * Called once each for Vision, Sound and Smell. The Light tracker builds its own
	 * LightViewLogic over the basic logic.
	 */
	protected abstract ViewLogic createViewLogic(SensorType st);

	/**
	 * Builds four trackers that share the event tick, the location tracker and the state. Vision
	 * and Smell use view graphs, Sound uses a merged tracker, and Light is layered on the vision
	 * graph.
	 */
	private void createFovTrackers() {
		if (null != fovTrackers)
			throw new RuntimeException("tracker exists?");
			
		fovTrackers = new HashMap<>();
		
		IViewGraph viewGraph = new ViewGraph(SensorType.Vision,this,this,eventTick,createViewLogic(SensorType.Vision),logic.getLocationTracker(),theState);//uses logic, transient state
		fovTrackers.put(SensorType.Vision, viewGraph);
		
		IFovTracker soundFovTracker = new MergedFovTracker(SensorType.Sound,this,this,eventTick,createViewLogic(SensorType.Sound),logic.getLocationTracker(),theState); //uses logic, transient state
		fovTrackers.put(SensorType.Sound, soundFovTracker);

		IViewGraph smellViewGraph = new ViewGraph(SensorType.Smell,this,this,eventTick,createViewLogic(SensorType.Smell),logic.getLocationTracker(),theState); //uses logic, transient state
		fovTrackers.put(SensorType.Smell, smellViewGraph);
		
		// Light takes the vision graph, so the vision tracker has to be created before it.
		IFovTracker lightTracker = new LightFovTracker(this,new LightViewLogic(logic),theState,viewGraph); //uses logic, transient state
		fovTrackers.put(SensorType.Light, lightTracker);
	}
	
	/**
	 * The shared tick counter orders changes within one game time. processTurn resets it to 0
	 * whenever time advances, and applyInventoryChange takes the next value.
	 */
	public AtomicInteger eventTick() {
		return eventTick;
	}

	/**
	 * Resolves the scenario file by name and decodes its XML into a fresh GainHTGGameView. A
	 * missing file or any runtime decoding error is rethrown as GainServerException.
	 */
	public static GainHTGGameView loadScenarioFromXML(String scenarioName) throws GainServerException {
		String scenarioFileName = StandardServerDirectories.getScenarioFile(scenarioName);
		GainHTGGameView state = new GainHTGGameView();
		
		XStream scenarioDecode = new XStream(); 
		// XStream rejects classes that are not explicitly permitted, so only types under this
		// package wildcard can be decoded.
		scenarioDecode.allowTypesByWildcard(new String[] {"com.elnezo.**"});
		
		try {
			FileInputStream scenarioDecodeFis = new FileInputStream(scenarioFileName);
			scenarioDecode.fromXML(scenarioDecodeFis, state);
		} catch (FileNotFoundException e1) {
			throw new GainServerException("cant create scenario, file not found:" + e1.getMessage());
		} catch (RuntimeException e1) {
			throw new GainServerException("cant create scenario:" + e1.getMessage());
		}

		return state;
	}
	
	/**
	 * Loads the scenario named in the configuration and delegates to the protected constructor. A
	 * failure to load propagates before any game state exists.
	 */
	public GainHTGWeGoGame(String gameId, GameConfiguration configuration) throws GainServerException {
		this(gameId, configuration,loadScenarioFromXML(configuration.getScenario()));
	}
	
	/**
	 * Seeds the id provider from the scenario, copies the scenario state, sets turn 0, stores the
	 * phase and sets time -1, then builds the transient fields last because they read the copied
	 * state.
	 */
	protected GainHTGWeGoGame(String gameId, GameConfiguration configuration, GainHTGGameView initialState)  {
		super(gameId,configuration);
		this.gameIdProvider = new GameIdProvider(true,initialState.getMinEntityId());
		logger.info("started server ID provider : " + this.gameIdProvider);
		logger.info("cloning and resetting scenario game state");
		// A null filter gives an unfiltered copy, the same path getView uses for omniscient
		// players.
		theState = new GainHTGGameView(initialState,null,this.getGameLog());
		
		ViewVar.setTurnNumber(theState.getVariableViewEntity(), 0);
		updateStateGamePhase();
		// start() later replaces this placeholder with gameParams.gameStartTime.
		theState.setCurrentTime(-1); // XXX  will mess up save/load, read only last cached annotation and set current time by that (annotations are cached)
		
		initTransientState();
	}

	/**
	 * The casts below match the concrete types that createFovTrackers puts under each sensor type.
	 */
	protected IViewGraph getVisionFovTracker() {
		return (IViewGraph) fovTrackers.get(SensorType.Vision);
	}
	protected LightFovTracker getLightFovTracker() {		
		return (LightFovTracker) fovTrackers.get(SensorType.Light);
	}
	protected IViewGraph getSmellFovTracker() {
		return (IViewGraph) fovTrackers.get(SensorType.Smell);
	}
	protected MergedFovTracker getSoundFovTracker() {
		return (MergedFovTracker) fovTrackers.get(SensorType.Sound);
	}
	/**
	 * Joining is allowed only in CANT_START or CAN_START. The capacity check and the join run
	 * under the players lock, then the phase is recomputed and the game saved.
	 */
	@Override
	public String addPlayer(String userName,String slotId) throws GainServerException { 
		String ret;
		// the roster lock before the phase lock, in the order configure/start/removePlayer take them
		synchronized (getSetupLock()) { synchronized (phaseLock) {
			GamePhase phase = getPhase();
			if (phase != GamePhase.CANT_START && phase != GamePhase.CAN_START)
				throw new GainServerException("player joined on invalid phase:" + getPhase());

			synchronized (players) {
				GameParams gameParams = getParams();
				// With maxPlayers 4 and four players joined, the request is rejected. A count
				// above 4 is logged as an error before the same rejection.
				if (getPlayers().size() >= gameParams.maxPlayers) {
					if (getPlayers().size() > gameParams.maxPlayers)
						gerr("illegal # of players detected " + getPlayers().size());
					throw new GainServerException("too many players. limited to " + gameParams.maxPlayers + " joined:" + getPlayers().size());
				}
				ret = super.addPlayer(userName,slotId);
			}
			// The join can change the computed phase; for example, reaching minPlayers turns
			// CANT_START into CAN_START. This stores the new phase in the state.
			updateStateGamePhase();
			saveState();
		} }

		return ret;
	}
	public abstract ChangeSet onAttack(int pieceId,TargetDesc target,WeaponDesc weapon);
	
	/** true for games whose players build their army before start */
	protected boolean hasSetupStep() { return false; }

	/** hook: subclass validates game-specific readiness */
	protected void checkReady(String playerName) throws GainServerException {}

	/**
	 * Games without a setup step delegate. Otherwise only commit, uncommit and ready commands are
	 * accepted, and after any of them the phase is recomputed, because readiness feeds
	 * isReadyToStart.
	 */
	@Override
	public void configure(String playerName, GainConfigureCommand command) throws GainServerException {
		if (!hasSetupStep()) {
			super.configure(playerName, command);
			return;
		}

		if (command instanceof GainCommitAsset c)
			commitAsset(playerName, c.entityId);
		else if (command instanceof GainUncommitAsset u)
			uncommitAsset(playerName, u.entityId);
		else if (command instanceof GainPlayerReady)
		{
			// If checkReady throws, the player is not added to readyPlayers.
			checkReady(playerName);
			readyPlayers.add(playerName);
			glog("player ready:" + playerName);
		}
		else
			throw new GainServerException("unknown setup command: " + command);

		synchronized (phaseLock) {
			updateStateGamePhase();
		}
	}

	/** moves an owned asset of the player into this game's piecebox */
	private void commitAsset(String playerName, int entityId) throws GainServerException {
		// Committing the same entity again by the same player does nothing. Any other holder, or
		// an id already in the state, is rejected.
		String committedBy = committedAssets.get(entityId);
		if (playerName.equals(committedBy))
			return;
		if (committedBy != null || theState.hasEntity(entityId))
			throw new GainServerException("entity " + entityId + " is already in this game");

		String gameId = getName();
		// Ownership is checked and the asset is marked as in this game under the user's asset
		// lock. The lambda throws if the user does not own the entity, and then nothing is added.
		Entity asset = GainUserAssets.locked(getPlayer(playerName).getUserKey(), assets -> {
			Entity e = assets.getEntity(entityId);
			if (e == null)
				throw new GainServerException("you do not own entity " + entityId);
			assets.markInGame(entityId, gameId);
			return e;
		});
		// The asset goes into the player's piecebox at the lowest free index.
		addSinglePieceToStateAndAssignToPlayerAndPiecebox(playerName, asset);
		committedAssets.put(entityId, playerName);
		readyPlayers.remove(playerName); // changed setup: player must declare ready again
		glog("committed entity " + entityId + " for " + playerName);
	}

	/**
	 * Only the player who committed the entity may uncommit it. The asset is unmarked in the
	 * user's store first, then removed from the game state, and the player's ready flag is
	 * cleared.
	 */
	private void uncommitAsset(String playerName, int entityId) throws GainServerException {
		if (!playerName.equals(committedAssets.get(entityId)))
			throw new GainServerException("entity " + entityId + " is not committed by you");

		String gameId = getName();
		GainUserAssets.locked(getPlayer(playerName).getUserKey(), assets -> {
			assets.unmarkInGame(entityId, gameId);
			return null;
		});
		removeGameEntity(entityId);
		committedAssets.remove(entityId);
		readyPlayers.remove(playerName);
		glog("uncommitted entity " + entityId + " for " + playerName);
	}

	/**
	 * With players {a, b} and ready {a} the result is false. With no players it is also false, so
	 * an empty setup game never counts as ready.
	 */
	@Override
	protected boolean isReadyToStart() {
		return !hasSetupStep() || ( !getPlayers().isEmpty() && readyPlayers.containsAll(getPlayers()));
	}

	/**
	 * During setup this returns the players not yet ready, in join order because the set is
	 * linked. Otherwise it defers to the base class.
	 */
	@Override
	public Set<String> getWaitingFor() {
		GamePhase phase = getPhase();
		if (hasSetupStep() && (phase == GamePhase.CANT_START || phase == GamePhase.CAN_START)) {
			Set<String> notReady = new LinkedHashSet<>(getPlayers());
			notReady.removeAll(readyPlayers);
			return notReady;
		}
		return super.getWaitingFor();
	}

	/**
	 * Before start, the leaving player's committed assets are returned and the player's ready flag
	 * is dropped. The phase is then recomputed, while the setup lock is held throughout.
	 */
	@Override
	public boolean removePlayer(String playerName) throws GainServerException {
		boolean removed;
		synchronized (getSetupLock()) {
			if (!started()) {
				// Iterates over a copy, because uncommitAsset removes entries from
				// committedAssets.
				for (Integer entityId : new ArrayList<>(committedAssets.keySet()))
					if (playerName.equals(committedAssets.get(entityId)))
						uncommitAsset(playerName, entityId);
				readyPlayers.remove(playerName);
			}
			removed = super.removePlayer(playerName);
			synchronized (phaseLock) {
				updateStateGamePhase();
			}
		}
		return removed;
	}

	/**
	 * Decides what happens at start to a piece whose scenario slot maps to no player: NOT_ALLOWED
	 * stops the start, ERASE removes the piece, and ASSIGN_NATURE gives it to nature "N".
	 */
	public enum OrphanPiecesPolicy {
		NOT_ALLOWED,
		ERASE,
		ASSIGN_NATURE
	}
	
	
	@Override
	public int getCurrentTime() { return theState.getCurrentTime(); }

	/**
	 * With maxPlayers 2 and two players joined this returns false even if the base class allows
	 * the join.
	 */
	@Override
	public boolean canJoin(String userName) {
		return super.canJoin(userName) && getPlayers().size() < getParams().maxPlayers;
	}
	
	public GainHTGGameView getTheState() { return theState; }
	
	public EventQueue getEventQueue() { return eventQueue; }
	

	@Override
	public PlayerProjectionFilter createPlayerFilter(String _playerName) {
		return new PlayerProjectionFilter(this, _playerName);
	}
	/**
	 * Downgrades CAN_START to CANT_START when the player count falls outside [minPlayers,
	 * maxPlayers]. For example, with min 2 and max 4, one player gives CANT_START.
	 */
	@Override
	public GamePhase getPhase() {
		GamePhase state = super.getPhase();
		if (state == GamePhase.CAN_START) {	//check for min players
			if ( !checkRequiredNumberOfPlayers() ) {
				state = GamePhase.CANT_START;
			}
		} 
		return state;
	}

	@Override
	public String getDescription() {
		return super.getDescription();
	}	
	/**
	 * The parameters come from the constant view entity of the master state.
	 */
	private GameParams getParams() {
		return ViewConst.getGameParams(getTheState().getConstViewEntity());
	}
	
	private boolean checkRequiredNumberOfPlayers() {
		GameParams gameParams = getParams();
		int numPlayers = getPlayers().size();
		return (numPlayers >= gameParams.minPlayers && numPlayers <= gameParams.maxPlayers);
	}	
	
	/**
	 * called when view is sent to player
	 */
	@Override
	public GainGameView getView(String playerName) {
		// Omniscient players get an unfiltered copy. Everyone else gets a copy projected through
		// their own player filter.
		PlayerProjectionFilter filter = null;
		if (!omniscient.contains(playerName)) {
			filter = createPlayerFilter(playerName);
		}
		GainHTGGameView view = new GainHTGGameView(theState, filter,this.getGameLog());
		return view;
	}
	/**
	 * Raises the turn number before the base class sends the turn. The first turn becomes 1, which
	 * removeAllDeploymentZonesOnFirstTurn and onProcessTurnAfterEventProcessing test.
	 */
	@Override
	protected void onTurnReadyBeforeSend() {
		int currentTurn = ViewVar.getTurnNumber(theState.getVariableViewEntity());
		ViewVar.setTurnNumber(theState.getVariableViewEntity(), ++currentTurn);
		glog("logging turn : " + currentTurn);
		super.onTurnReadyBeforeSend();
	}
	
	/**
	 * Queues one start-turn event per player command and runs the setup hook, then pops events
	 * until the game ends or an end-turn event stops the loop. Every change set produced is merged
	 * into the result.
	 */
	@Override
	protected ChangeSet processTurn(Map<String, GainTurnCommand> commands) {
		ChangeSet ret = new ChangeSet();
		
		for (Map.Entry<String,GainTurnCommand> commandEntry : commands.entrySet()) {
			GainHTGTurnCommand command = (GainHTGTurnCommand) commandEntry.getValue();
			String player = commandEntry.getKey();
			
			if (command instanceof GainHTGTurnCommand) { //??
				eventQueue.add(generatePlayerEventStartTurn(player,command));
			} // add other command type
			else
				gerr("bad command type :" + command);
		}
		// scenario/rules hook
		onProcessTurnAfterPlayersStartEvents(ret);

		// start main event processing loop
		Event last = null;
		// The loop ends on FINISHED, on any phase other than STARTED, on a null event, or on an
		// end-turn event that does not keep processing.
		try {
			while (true) {
				if (getPhase() == GamePhase.FINISHED) {
					glog("game finished. breaking event loop");
					break;
				}
				if (getPhase() != GamePhase.STARTED) {
					gerr("game phase is not started. breaking event loop " + getPhase());
					break;
				}
				if (eventQueue.isEmpty())
					gerr("no more events - not expected ");

				Event e = eventQueue.pop();
				if (e == null) {
					gerr("null event polled");
					break;
				}
				// Two different consecutive events with equal precedence are logged at trace
				// level, because their relative order is not fixed.
				if (last!=null && last!=e && last.compareTo(e)==0)
					gtrace("non deterministic execution : last event " + last + " has same precedence/time as current event " + e);
				last = e;
				gtrace("next event:" + e.toString());

				// An event earlier than the current time is dropped. A later one advances time and
				// resets the tick: at time 10, an event at 15 sets time to 15 and tick to 0, and
				// another event at 15 keeps the tick running.
				if (theState.getCurrentTime() > e.getTime()) {
					gerr("(dumping) event occurs in the past:" + e.toString());
					continue;
				} else
					if (theState.getCurrentTime() < e.getTime()) {
						theState.setCurrentTime(e.getTime());
						glog("set game time:" + getCurrentTime() + " from:" + e);
						eventTick.set(0); // set tick related to this time
					}
				
				// The stored phase is refreshed before each event, so events read an up-to-date
				// phase.
				synchronized (phaseLock) {
					updateStateGamePhase();
				}
				
				// Every event gets beforeExecute, execute and afterExecute in that order. Changes
				// from execute are merged into the turn's result before the onAfterEvent hook sees
				// them.
				e.beforeExecute();
				ChangeSet changes = e.execute();
				if (changes != null) {
					ret.putAll(changes);
				}

				e.afterExecute();
				onAfterEvent(ret);
				
				// dependency : EventEndTurn is last.get() in queue 
				if (e instanceof EventEndTurn) {
					// When the end-turn event asks to keep processing, the loop continues with the
					// remaining queued events.
					EventEndTurn eet = (EventEndTurn)e;
					if (!eet.getKeepProcessingEvents()) {
						glog("breaking event loop (end turn). last:" + e.toString());
						break;
					}
				}
				
			}
		} catch (GainServerException e) {
			// A game-rule failure posts the message and finishes the game. The loop exits, but the
			// post-processing below still runs.
			gerr("failed process command:" + e.getMessage());
			postSystemMessage(e.getMessage());
			finish(e.getMessage()); // XXX hard-core hack
		} catch (GainRuntimeException gre) {
			// onSecurityViolation throws this type, so the game finishes with a "security
			// violation" reason.
			gerr("failed process command. runtime exception:" + gre.getMessage());
			String reason = "security violation : " + gre.getMessage();
			postSystemMessage(reason);
			finish(reason);
		} catch (RuntimeException rte) { // remove later. problem: exception skips save state
			// Any other runtime exception is logged with the last event and its step, then
			// rethrown, which skips the post-processing and the return.
			gexception("unexpected exception executing event " + last + describeStep(last), rte);
			throw rte;
		}
		onProcessTurnAfterEventProcessing(ret);
		return ret;
	}

	/**
	 * Writes the computed phase into the state only when it differs from the stored one.
	 */
	private void updateStateGamePhase() {
		GamePhase calculatedPhase = getPhase();
		GamePhase storedPhase = theState.getGamePhase();
		if (storedPhase != calculatedPhase) {
			theState.setGamePhase(calculatedPhase);
		}
	}
	/**
	 * Queues one AI event, at the current time, for each physical entity.
	 */
	private void schedulePlayerPiecesAIEvents() {
		for (int pid:theState.getEntityIds(EntityFilter.physicalOnly)) {
			Event firstAIEvent = generatePieceAIEvent(pid);
			getEventQueue().add(firstAIEvent);
		}
	}

	/**
	 * The default schedules piece AI and, unless turnLength is -1, an end-turn event. At time 100
	 * with length 20, that event is set for 120. An override that skips this call drops both.
	 */
	protected void onProcessTurnAfterPlayersStartEvents(ChangeSet ret) { 
		schedulePlayerPiecesAIEvents();
		GameParams gameParams = getParams();
		if (gameParams.turnLength != -1) {
			final int nextTurnTime = getCurrentTime() + gameParams.turnLength;
			eventQueue.add(new EventEndTurn(nextTurnTime,this)); // auto event to stop turn
		}
	}
	protected void onAfterEvent(ChangeSet turnChanges) throws GainServerException { }
	
	/**
	 * The finish check runs before the deployment zones are removed, so it still sees the zones on
	 * the first turn.
	 */
	public void onEndTurn(ChangeSet changes) throws GainServerException {
		checkGameFinish(changes);
		removeAllDeploymentZonesOnFirstTurn(changes);
	}
	
	/**
	 * Runs only when the turn number is 1. Each player's zone loses its magic vision FOV and is
	 * then removed, and the deployment area map is cleared.
	 */
	private void removeAllDeploymentZonesOnFirstTurn(ChangeSet changes) {
		int currentTurn = ViewVar.getTurnNumber(theState.getVariableViewEntity());
		if (currentTurn == 1) {
			Map<String, Integer> dzs = ViewVar.getDeploymentAreas(getTheState().getVariableViewEntity());
			for (Map.Entry<String,Integer> dzEntry:dzs.entrySet()) {
				int zoneId = dzEntry.getValue();
				String player = dzEntry.getKey();
				// A zone id no longer in the state is skipped, so the loop does not fail on a
				// missing piece.
				if (theState.hasEntity(zoneId)) { // something deleted it already (prevent crash on restore ???)
					glog("removing deployment area of player " + player + " zone id:" + zoneId);
					Entity zone = theState.getPiece(zoneId);
					if (PieceShared.hasAnyMagicFov(zone)) // handle zone with fov
						removeEntityWithMagicVisionFov(changes,zone);
					removeGameEntity(zone,null);
				}
			}
			// After clearing, the variable view holds no deployment areas for later turns.
			dzs.clear();
		}
	}
	/**
	 * Empties the zone's magic vision FOV before refreshing the vision tracker, so the tracker
	 * drops that zone's coverage before the entity is removed.
	 */
	private void removeEntityWithMagicVisionFov(ChangeSet changes, Entity e) {
		PieceShared.getMagicFov(e,SensorType.Vision).clear(); // prevent double counting of graph (??? implement removePiece))
		getVisionFovTracker().updatePiece(EntityShared.getId(e),changes); // XXX that should be removePiece
	}
	/**
	 * Piecebox pieces are purged once the turn number is non-zero, that is, after the first turn
	 * has been counted. Scores are recomputed on every call.
	 */
	protected void onProcessTurnAfterEventProcessing(ChangeSet ret) {
		int currentTurn = ViewVar.getTurnNumber(theState.getVariableViewEntity());
		if (currentTurn != 0) 
			removeAllPieceboxPieces();
		
		calculateScores();
	}

	/**
	 * Builds a fresh score list for each player from their goals, in goal order, and replaces all
	 * stored scores. With no goals defined, the existing scores stay as they are.
	 */
	protected void calculateScores() {
		Map<String, List<Goal>> goals = ViewVar.getGoals(theState.getVariableViewEntity());
		if (null == goals) {
			gtrace("no goals defined");
			return;
		}

		Map<String, List<Score>> updatedScores = new HashMap<>();
		for (String playerWithGoals:goals.keySet()) { 
			List<Score> aggregatedScore = new LinkedList<>();
			List<Goal> playerGoals = goals.get(playerWithGoals);
			for (Goal g:playerGoals) {
				Score s = g.calculateScoreForPlayer(getTheState(),playerWithGoals);
				aggregatedScore.add(s);
			}
			updatedScores.put(playerWithGoals, aggregatedScore);
		}
		ViewVar.setScores(theState.getVariableViewEntity(), updatedScores);
	}
	protected abstract void checkGameFinish(ChangeSet changes) throws GainServerException;
	
	/**
	 * Players with an explicit slot take it first. A taken slot or "?" sends the player to the
	 * smallest free numeric slot. For example, a→"1", b→"?" and c→"1" give "1"=a, "0"=b and "2"=c.
	 */
	protected Map<String, String> getGeneric2realPlayerName() {
		Map<String, String> generic2realPlayerNames = new HashMap<>();
		List<String> playersWithoutRequestedSlot = new LinkedList<>();
		for (String pname:getPlayers()) { 
			PlayerSessionHandler player = getPlayer(pname);
			String requestedSlot = player.getPlayerSlotId();
			// The literal "?" marks a player who did not ask for a particular slot.
			if (!requestedSlot.equals("?")) {
				if (generic2realPlayerNames.containsKey(requestedSlot)) {
					gerr("player " + pname + " requested taken slot " + requestedSlot + " . ignoring request");
					playersWithoutRequestedSlot.add(pname);
				} else {
					generic2realPlayerNames.put(requestedSlot,pname);
					glog("player " + pname + " assigned to requested slot " + requestedSlot);
				}
			} else {
				playersWithoutRequestedSlot.add(pname);
			}
		}
		
		int pseudoPlayerNameGenerator = 0;
		for (String unassignedPlayer:playersWithoutRequestedSlot) {
			while (generic2realPlayerNames.containsKey(String.valueOf(pseudoPlayerNameGenerator)))
				pseudoPlayerNameGenerator++;
			generic2realPlayerNames.put(String.valueOf(pseudoPlayerNameGenerator), unassignedPlayer);
			glog("player " + unassignedPlayer + " assigned to arbitrary slot " + String.valueOf(pseudoPlayerNameGenerator));
		}
		// Nature maps to itself, so slot "N" pieces and goals stay with nature.
		generic2realPlayerNames.put("N", "N"); // nature
		
		return generic2realPlayerNames;
	}
	
	
	/**
	 * Owner-less pieces and pieces already owned by a real player stay as they are. A slot-owned
	 * piece moves to the mapped player, and an unmapped slot falls back to the orphan policy.
	 */
	private void assignAvailablePhysicalPieces(Map<String, String> generic2realPlayerNames) throws GainServerException {
		Set<Integer> removed = new HashSet<>();
		List<Entity> entities = theState.getEntities(EntityFilter.physicalOnly);
		glog("assignAvailablePhysicalPieces, starting with " + entities.size() + " pieces");
		for (Entity entity:entities) {
			String currentPlayerName = PieceShared.getPlayerName(entity);
			if (currentPlayerName==null) {
				gtrace("keeping entity w/o player :" + entity);
				continue;
			}
			if (getPlayers().contains(currentPlayerName)) {
				gtrace("keeping entity already assigned to valid player " + currentPlayerName + " entity:" + entity);
				continue;
			}
			String realPlayerName = generic2realPlayerNames.get(currentPlayerName);
			if (realPlayerName == null) {				
				// NOT_ALLOWED aborts the start, ERASE removes the piece completely, and
				// ASSIGN_NATURE hands the piece to "N".
				switch (getOrphanPiecesPolicy()) {
					case NOT_ALLOWED:
						throw new GainServerException("orphan piece " + entity + " - not enough players for this scenario");
					case ERASE:
					{
						removeGameEntity(entity, null);	 // XXX ERASE  will not work to make all pieces dissapear. move this to scenario, as killAll(player)
						gtrace("removed orphan piece " + entity);
						removed.add(Integer.valueOf(EntityShared.getId(entity)));
					}
					break;
					case ASSIGN_NATURE:
						gtrace("assigned orphan piece to nature" + entity);
						realPlayerName = "N";  // assign to nature -> unmovable
						break;
				}
			}
			// An erased piece leaves realPlayerName null here, so it is not reassigned.
			if (realPlayerName != null) {
				PieceShared.setPlayerName(entity, realPlayerName);
				glog("assigned piece " + entity + " to " + realPlayerName);
			}
		}
	}
	
	/**
	 * All three steps use the same slot mapping, so a slot's zone, pieces and goals all go to the
	 * same real player.
	 */
	protected void prepareEntities() throws GainServerException {
		//XXX check that every deployment area has valid player (otherwise this player will be skipped over?) 
		Map<String, String> generic2realPlayerNames = getGeneric2realPlayerName(); // map: generic(slot , ?-> '0','1'...) -> actual 
		assignDeploymentZones(generic2realPlayerNames);
		assignAvailablePhysicalPieces(generic2realPlayerNames);
		assignGenericPresetGoalsToActualPlayers(generic2realPlayerNames);
	}
	
	
	@Override
	public void start() throws GainServerException {
		// Requires CAN_START. It sets the start time, assigns entities and syncs the trackers
		// before storing STARTED, and calls the base start last, once the state is consistent.
		synchronized (phaseLock) {
			glog("starting HTG game");
			if ( getPhase() != GamePhase.CAN_START) {
				throw new GainServerException ("can't start game. phase:" + getPhase());
			}
			theState.setCurrentTime(getParams().gameStartTime);
			prepareEntities();
			//now state is sync-ed
			syncTransientState();
			theState.setGamePhase(GamePhase.STARTED);
			
			// this is the start initiation call: call after state is synced
			super.start();
		}
	}
	
	@Override
	public void finish() {
		// A second finish is logged but still proceeds. Actions are cleared and the queue emptied
		// before saving, so a reload does not restart them.
		synchronized (phaseLock) {
			if (getPhase()==GamePhase.FINISHED)
				gerr("already finished");//not good? overwritten message
			super.finish(); // only check not same as last, then store
			clearOngoingActions();
			updateStateGamePhase();
			saveState();
		}
	}
	/**
	 * Clears every entity's in-progress actions, then empties the queue.
	 */
	private void clearOngoingActions() { // from state (otherwise will be activated when piece is loaded)
		for (Entity entity:theState.getEntities().values()) {
			PieceServer.clearInAction(entity);
		}
		eventQueue.clear();
	}
	/**
	 * A null event fails the instanceof test and yields "", so this can be called with a null last
	 * event.
	 */
	private static String describeStep(Event e) {
		return e instanceof EventPiece ? " step:" + ((EventPiece)e).getStep() : "";
	}

	/**
	 * Ids are collected first and removed afterwards, so the state is not modified while its
	 * filtered entities are being iterated.
	 */
	protected void removeAllPieceboxPieces() {
		glog("removing piece box pieces");
		List<Integer> pbPieces = new LinkedList<>();
		for (Entity entity:getTheState().getEntities(EntityFilter.pieceBoxOnly)) {
			entity.elog(timeStr(getCurrentTime()), " removing piecebox piece from state" );
			pbPieces.add(EntityShared.getId(entity));
		}
		for (Integer pbPieceIndex:pbPieces) {
			removeGameEntity(pbPieceIndex);
		}
	}
	
	/**
	 * Returns the smallest non-negative index missing from taken and adds it to the set. For
	 * example, {0,1,3} gives 2 and leaves {0,1,2,3}.
	 */
	public static int assignNextFreePieceboxPlace(Set<Integer> taken) {
		int i = 0;
		while (taken.contains(i)) {
			i++;
		}
		taken.add(i);
		return i;
	}	
	
	/**
	 * load a copy of a piece from persistent storage
	 * XXX may not be used !!!
	 */
	public Entity loadPiece(String dbKey) throws GainNameNotBoundException, IOException {
		// Fetches the stored record by key and returns a clone of its entity rather than the
		// stored instance.
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		Gaintity piece = dataMgr.get(dbKey,Gaintity.class);		
		Entity e = (Entity) piece.getEntity().clone();
		return e;
	}

	private void resetGameProperties(Entity p) {
		// Removes every key except the cross-game property names.
		p.keySet().retainAll( EntityShared.crossGameProperties.names()); 
	}
	
	public Set<Integer> findTakenPbIndexes(String player) {
		// Collects the piecebox indices used by the player. The cast relies on the filter
		// returning only pieces located in a piecebox.
		List<Integer> pids = getTheState().getEntityIds(new EntityFilter.PlayersPieceboxPieces(player));
		Set<Integer> pbIdxs = new HashSet<>();
		for (int pid:pids) {
			Entity e = getTheState().getPiece(pid);
			LocationInPiecebox pbLoc = (LocationInPiecebox) PiecePhysical.getLocation(e);
			pbIdxs.add(pbLoc.getIndex());
		}
		return pbIdxs;
	}
	/**
	 * Computes the taken indices fresh for one piece. To add several pieces, use the set-taking
	 * overload with one shared set so the indices do not collide.
	 */
	public void addSinglePieceToStateAndAssignToPlayerAndPiecebox(String player, Entity piece) {
		Set<Integer> pbPlacesTaken = findTakenPbIndexes(player);
		addPieceToStateAndAssignToPlayerAndPiecebox(player,piece,pbPlacesTaken);
	}	

	/** needs to know what used pb indexes are taken */
	public void addPieceToStateAndAssignToPlayerAndPiecebox(String player, Entity ent,Set<Integer> taken) {
		// Properties are reset before the player and location are set, so the reset does not wipe
		// them.
		onPieceLoad(ent); // reset/remove properties
		int nextPieceboxLocation = GainHTGWeGoGame.assignNextFreePieceboxPlace(taken);
		LocationInPiecebox location = new LocationInPiecebox(player,nextPieceboxLocation);
		PieceShared.setPlayerName(ent, player);
		ent.elog(timeStr(getCurrentTime()), " assigned to:" + player + " location:" + location);
		addGameEntity(ent,location);
	}
	
	/** abstract player names -> real player names */
	private void assignDeploymentZones(Map<String, String> generic2realPlayerNames) {
		// Only slot names that are not already real player names are processed, in shuffled order.
		// Each slot that maps to a player gets its zone, and unmapped slots are logged as free.
		List<String> abstractPlayers = new LinkedList<>(ViewVar.getDeploymentAreas(theState.getVariableViewEntity()).keySet()); 
		abstractPlayers.removeAll(getPlayers());
		Collections.shuffle(abstractPlayers);

		for (String abstractPlayer:abstractPlayers) {
			String player = generic2realPlayerNames.get(abstractPlayer);
			if (player == null) { //XXX null can also be "?"
				glog("free slot:" + abstractPlayer);
				continue;
			}

			int zoneId = ViewVar.getDeploymentAreas(theState.getVariableViewEntity()).get(abstractPlayer);
			glog("assigning deployment zone " + zoneId + " from slot " + abstractPlayer + " to actual " + player);
			assignDeploymentZone(player, zoneId);
		}
	}

	/** gives the zone to the player, with a magic vision fov covering the zone */
	protected void assignDeploymentZone(String player,int zoneId) {
		// Records the zone under the real player, marks it client-side and owned, and gives it a
		// magic vision FOV in which every zone cell is FovCell.BestFovCell.
		Entity zone = theState.getEntity(zoneId);
		ViewVar.setDeploymentArea(theState.getVariableViewEntity(),player,zoneId);
		EntityShared.setClientSide(zone);			
		PieceShared.setPlayerName(zone, player);
		// set magic fov which encompasses exactly the deployment zone, unit FovCell.BestFovCell
		Fov deployFov = new Fov();
		Set<Integer> deploymentArea = Zone.getZone(zone);
		for (int cell:deploymentArea) {
			deployFov.put(cell, FovCell.BestFovCell);
		}
		PieceShared.setMagicFov(zone, SensorType.Vision, deployFov);
		glog("set deployment area for " + player + " zoneID:" + zoneId + " mgk.fov:" + deployFov.toShortDetailedString());
	}
	
	private void assignGenericPresetGoalsToActualPlayers(Map<String, String> generic2realPlayerNames) {
		//check pre-declared goals
		Map<String, List<Goal>> goals = ViewVar.getGoals(theState.getVariableViewEntity());
		if (null == goals) {
			glog("no preset goals defined");
			return;
		}
		Set<String> abstractPlayers = new HashSet<>(goals.keySet()); 
		abstractPlayers.removeAll(getPlayers());

		for (String abstractPlayer:abstractPlayers) {
			String player = generic2realPlayerNames.get(abstractPlayer);
			if (player == null) { //XXX null can also be "?"
				gwarn("no player found for abstract player goal : " + abstractPlayer);
				continue;
			}
			//switch goals from abstract player to real player
			List<Goal> playerGoals = goals.get(abstractPlayer);
			glog("assigning goals  " + goals + " from abstract " + abstractPlayer + " to real " + player);
			
			goals.put(player, playerGoals);
			// "N" maps to itself, so removing the key would delete nature's goals.
			if (!player.equals(abstractPlayer)) // same name (nature): keep the goals
				goals.remove(abstractPlayer);
		}
	}

	public ImmutableSet<String> getOwnerAsSet(int pieceID) {
		// Returns the owner as a one-element set, or an empty set for no owner or nature "N".
		Entity piece = theState.getPiece(pieceID);
		Set<String> ownerAsSet = new HashSet<>();
		String owner = PieceShared.getPlayerName(piece);
		if (owner != null && !owner.equals("N")) {
			ownerAsSet.add(owner);
		}		
		return ImmutableSet.copyOf(ownerAsSet);
	}

	public abstract ChangeSet onMoveStart(EventMove move);
	
	public ChangeSet onMoveEnd(EventMove move) {
		ChangeSet ret = new ChangeSet();
		return ret;
	}
	/**
	 * Asks the logic for a move response first. An illegal response is logged and returned with
	 * nothing moved. Otherwise the piece moves and the views update. Callers read the outcome from
	 * the returned response.
	 */
	public IMoveResponse changePieceLocation(int pieceID, ILocation to,ChangeSet changes) {
		IMoveResponse validateImminentMove = getLogic().getMoveResponse(pieceID, null, true, to) ;
		if (validateImminentMove instanceof MoveResponseIllegal) { // check move legality
			glog("failed imminent move check for " + pieceID + " to " + to + " res:" + validateImminentMove);
		} else {
			ILocation from = moveLocked(pieceID, to);
			handleViewChanges(pieceID, from, changes);
		}

		return validateImminentMove;
	}

	/**
	 * For a piece that affects hex view, the departure and arrival cells are re-checked. Light
	 * sources refresh the light tracker for the piece and its holders, and every piece then
	 * updates in the vision, sound and smell trackers.
	 */
	protected void handleViewChanges(int pieceID, ILocation from, ChangeSet changes) {
		Entity piece = getTheState().getPiece(pieceID);
		ILocation current = PiecePhysical.getLocation(piece);
		if (PiecePhysical.isAffectsHexView(piece)) { // including if dropped or picked up from piecebox
			gwarn("untested !!! checking again watchers of src " + from + " + dest " + current + " cells. due to move of " + piece);
			if (from instanceof LocationOnBoard) {
				getVisionFovTracker().updateCell(((LocationOnBoard)from).getCell(), false,changes); // check watchers of departure cell again
			}
			
			if (current instanceof LocationOnBoard) {
				getVisionFovTracker().updateCell(((LocationOnBoard)current).getCell(), false,changes); //check watchers of arrival cell again
			}
		}
		if (PiecePhysical.isLightSource(piece)) { // handle changes to light fov
			getLightFovTracker().updatePiece(pieceID,changes);

			updateLightFovAfterLightDropOrTake(from, changes, current);
		}
	
		getVisionFovTracker().updatePiece(pieceID,changes);
		getSoundFovTracker().updatePiece(pieceID,changes);
		getSmellFovTracker().updatePiece(pieceID,changes);
	}
	
	/** a light source taken or dropped changes the light of its inventory holder */
	private void updateLightFovAfterLightDropOrTake(ILocation from, ChangeSet changes, ILocation current) {
		// A move between two inventories refreshes both holders.
		if (current instanceof LocationInInventory lii) {
			getLightFovTracker().updatePiece(lii.getInventoryHolder(),changes);
		}
		
		if (from instanceof LocationInInventory lii) {
			getLightFovTracker().updatePiece(lii.getInventoryHolder(),changes);
		}
	}		
	
	/**
	 * The new entity carries only a fresh id from the game's provider.
	 */
	public Entity generateNewGameOnlyEntity() {
		int id = gameIdProvider.nextId();
		Entity newPiece = new Entity();
		EntityShared.setId(newPiece, id);
		return newPiece;
	}
	
	/**
	 * Sets the location, updates the location tracker and the holder inventories, and returns the
	 * old location that handleViewChanges needs.
	 */
	protected ILocation moveLocked(int pieceID, ILocation to) {
		Entity piece = theState.getPiece(pieceID);
		ILocation old = PieceShared.getLocation(piece);
		PiecePhysical.setLocation(piece, to);
		// XXX move out of lock
		getLogic().getLocationTracker().trackPieceLocationChange(pieceID,old,to);
		updateInventoriesIfShould(pieceID,to,old);
		piece.elog(timeStr(getCurrentTime()), " moved from:" + old + " to: " + to);
		return old;
	}
	/**
	 * Equipping adds the item to the holder and passes the item's light level. Dropping removes
	 * the item and passes the negated level, so an equip followed by a drop nets zero.
	 */
	private void updateInventoriesIfShould(int pieceID, ILocation to, ILocation old) {
		Entity item =  theState.getPiece(pieceID);
			if (to instanceof LocationInInventory lii) {
				Entity holder = theState.getPiece(lii.getInventoryHolder());
				if (!PieceShared.addItemToInventory(holder, pieceID))
					gerr("failed to add item " + pieceID + " to inventory of " + holder);

				//light source?
				if (PiecePhysical.isLightSource(item)){
					PiecePhysical.changeLightSourceLevel(holder,PiecePhysical.getLightSourceLevel(item));
					holder.elog(timeStr(getCurrentTime()), "set light source after equipping " + item + " to " + PiecePhysical.getLightSourceLevel(holder));
				}
			}
			if (old instanceof LocationInInventory lii) {
				Entity holder = theState.getPiece(lii.getInventoryHolder());
				if (!PieceShared.removeItemFromInventory(holder, pieceID))
					gerr("failed to remove item " + pieceID + " from inventory of " + holder);
					//light source?
				if (PiecePhysical.isLightSource(item)){
					PiecePhysical.changeLightSourceLevel(holder,-PiecePhysical.getLightSourceLevel(item));
					holder.elog(timeStr(getCurrentTime()), "set light source after dropping " + item + " to " + PiecePhysical.getLightSourceLevel(holder));  // different message
				}
			}
	}
	
	protected Event generatePlayerEventStartTurn(String player, GainHTGTurnCommand c) {
		return new PlayerEventStartTurn(player, c,this);
	}

	/**
	 * The AI event is stamped with the current game time.
	 */
	public Event generatePieceAIEvent(int pid) {
		return new EventPieceAI(getCurrentTime(), this, pid);
	}
	
	/**
	 * processTurn catches this exception type and finishes the game with a "security violation"
	 * reason.
	 */
	public void onSecurityViolation(String error) {
		throw new GainRuntimeException(error);
	}
	
	protected abstract BasicLogic createLogic(GainHTGGameView state);
	public BasicLogic getLogic() { return logic; } // server related logic (might need to verify the move of piece is legal ...)
	
	protected abstract OrphanPiecesPolicy getOrphanPiecesPolicy();

	/**
	 * Merges the visual delta into the master piece, then addresses the change to the players
	 * whose vision currently covers that piece.
	 */
	public void applyPieceVisualChange(PieceVisualChange gpc, ChangeSet changes) {
		theState.getPiece(gpc.getPieceID()).mergeFrom(gpc.getVisualViewChange().getDelta());
		
		// create event for player without view, remove hidden attachments
		ImmutableSet<String> viewers = getVisionFovTracker().getPieceVieweingPlayers(gpc.getPieceID());
		// In debug runtime mode the change is test-serialized to catch anything that cannot be
		// sent.
		if (GainTweaks.getDebugRt()) { // slow, extreme debug : prevent any coding mistake
			Misc.testSerialize(gpc);
		}
		
		glog(gpc + " viewers:" + viewers);
		changes.put(gpc, viewers);		
	}
	
	/**
	 * Sends the holder's visual inventory, stamped with the current time and the next tick, to the
	 * players viewing the holder.
	 */
	public void applyInventoryChange(int holderId, ChangeSet changes) {
		ImmutableSet<String> viewers = getVisionFovTracker().getPieceVieweingPlayers(holderId);
		EntityVisualViewChange evvc = new EntityVisualViewChange(holderId);
		PieceShared.setInventory(evvc.getDelta(),getTheState().getVisualInventory(holderId));
		PieceVisualChange gpc = new PieceVisualChange(getCurrentTime(),holderId,eventTick().getAndIncrement(),evvc);
		changes.put(gpc, viewers);		
	}
	/**
	 * A located sound goes to the players whose sound FOV covers the cell, with Double.MAX_VALUE
	 * passed as the limit. A sound without a location goes to all players.
	 */
	public void applySound(LocationOnBoard loc, SoundChange sound,ChangeSet changes) {
		ImmutableSet<String> hearingPlayers;
		if (loc != null) {
			int cell = loc.getCell();
			hearingPlayers = ImmutableSet.copyOf( getSoundFovTracker().getCellVieweingPlayers(cell,Double.MAX_VALUE));
		} else {
			hearingPlayers = ImmutableSet.copyOf(getPlayers()); // XXX think whether everybody should hear (everybody hears everything)
		}
		changes.put(sound, hearingPlayers);
	}
	public void setSignal(String signal) {
		throw new RuntimeException("not implemented");
		
	}
	public void onPieceLoad(Entity entity) {
		resetGameProperties(entity); // clear all properties not compliant with adding game played
	}
	/**
	 * Keeps the latest event time added.
	 */
	@Override
	public void onAdd(Event e) {
		if (e.getTime()>lastEventTime)
			lastEventTime = e.getTime();
	}
	/**
	 * Resets when the queue drains, so the next add sets a fresh latest time.
	 */
	@Override
	public void onPop(Event ret,int sizeAfterPop) {
		if (sizeAfterPop==0)
			lastEventTime = Integer.MIN_VALUE;
	}
}
