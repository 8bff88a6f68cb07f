/*
 * Keeps one player's client-side game state: GUI flags, connection and keepalive data, other
 * players' statuses, the full views received per turn time, and a time-sorted history of changes.
 * update() is the entry point for server data. It drops a turn already seen, then appends
 * incremental changes to the history against the still-current view, then records the new turn
 * time and makes the new view current. Most state mutators notify every ModelListener only when a
 * value actually changes. Player statuses are guarded by their own monitor, the history by
 * historyLock, and the connection and phase fields are volatile.
 */
package com.elnezo.hexgain.client.model;

import com.google.common.collect.TreeMultimap;
import com.elnezo.gain.shared.changes.ViewChange;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.GameIdProvider;
import com.elnezo.gain.shared.game.GainGameView;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.responses.GainInfoMessage;
import com.elnezo.gain.shared.responses.PlayerStatus;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.changes.CellChange;
import com.elnezo.hexgain.shared.changes.PieceChange;
import com.elnezo.hexgain.shared.changes.PieceFovChange;
import com.elnezo.hexgain.shared.changes.PieceSpotChange;
import com.elnezo.hexgain.shared.changes.PieceVisualChange;
import com.elnezo.hexgain.shared.changes.TimedChange;
import com.elnezo.hexgain.shared.entities.EntityFilter;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.fov.MergedFOV;
import com.elnezo.hexgain.shared.fov.SensorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** holds the client state of the gain game */
public class Model {
    /**
     * Shared fallback logger, used while no player name is available.
     */
    private static Logger staticLogger = LoggerFactory.getLogger(Model.class.getSimpleName());

    private Logger loggerInstance = null;

    /**
     * The per-player logger "Model_<name>" is created on the first call with a non-null name and
     * cached; with a null name the shared logger is returned and nothing is cached. Since the name
     * is final, the result never changes after construction.
     */
    Logger getLogger(){
        if (loggerInstance != null){
            return loggerInstance;
        } else  {
            if (getMyPlayerName() != null){
                 loggerInstance = LoggerFactory.getLogger(Model.class.getSimpleName() + "_" + getMyPlayerName());
                 return loggerInstance;
            } else {
                return staticLogger;
            }
        }
    }


    /**
     * A copy-on-write list, so the notification loops iterate a snapshot and a listener may add or
     * remove listeners from inside a callback.
     */
    final List<ModelListener> modelListeners;


    /** time last keepalive was received or -1 */
    private long lastKeepAliveReceived = -1;

    /** time between keepalive send and its receipt, or -1 */
    private long myLatencyMs = -1;
    /** the status of connection to server */
    private volatile ConnectionStatus connectionStatus = ConnectionStatus.OK;
    /** details about status */
    private volatile String connectionHint;
    /**for accessing map of player statuses */
    private Object playerStatusesLock = new Object();
    /** received from server or null */
    private Map<String, PlayerStatus> playerStatuses;
    /** last phase known from the server */
    private volatile GamePhase knownPhase;
    /** true iff game is in finished phase and we know about it*/
    private volatile boolean gameFinished;


    /**
     * Created at the end of the constructor and handed this model.
     */
    private final Plans plans;

    /**
     * Filled by issueAndRegisterClientSideEntityId and emptied by unregisterClientSideEntity;
     * getClientSideEntities exposes this live set, not a copy.
     */
    private final Set<Integer> issuedClientSideIds = new HashSet<>();
    private final GameIdProvider clientGameIdProvider;
    /**
     * Guards localHistory; addHistory takes it around its inserts, and outside callers can hold it
     * through lockHistory/unlockHistory.
     */
    private final Lock historyLock = new ReentrantLock();
    /**
     * Keys are change times in ascending order, and each time holds a sorted set of changes, so
     * two changes that compare equal at the same time are stored once.
     */
    private final TreeMultimap<Integer,TimedChange> localHistory= TreeMultimap.create();
    /**
     * The last change inserted by addHistory; because its input is sorted first, this is the
     * greatest change of the latest batch.
     */
    private TimedChange lastChange = null;
    /**
     * Sorted start times of every turn whose full view was accepted, used for floor lookups and
     * the turn history list.
     */
    private final TreeSet<Integer> turnStartTimes = new TreeSet<>();
    /** full fledged views, absolute source times acting as a key */
    private final Map<Integer,GainHTGGameView> fullViews;
    /** current view time, null until the first full view */
    private Integer currentTime;

    private final GUISystemState guiSystemState;

    private final String myPlayerName;
    private boolean paused;
    private String pausedReason;


    /**
     * currentTime stays null until update delivers a first full view, and most view accessors
     * depend on that.
     */
    public Model(String playerName){
        myPlayerName = playerName;

        fullViews = new HashMap<>();
        currentTime = null;
        modelListeners = new CopyOnWriteArrayList<>();
        localHistory.clear();

        guiSystemState = new GUISystemState();
        clientGameIdProvider = new GameIdProvider(false,0);
        plans = new Plans(this);

    }


    public Set<Integer> getClientSideEntities(){
        return issuedClientSideIds;
    }

    /**
     * A duplicate id is only logged; it is still returned to the caller.
     */
    public int issueAndRegisterClientSideEntityId(){
        int id = clientGameIdProvider.nextId();
        if (!issuedClientSideIds.add(id)){
            getLogger().error("failed to add client side ID:" + id);
        }
        return id;
    }

    public void unregisterClientSideEntity(int id){
        if (!issuedClientSideIds.remove(id)){
            getLogger().error("failed to remove client side ID:" + id);
        }
    }

    /**
     * An ascending copy, so callers cannot alter the turn list.
     */
    public List<Integer> getTurnHistoryReadonly(){
        return new ArrayList<>(turnStartTimes);
    }

    public String getMyPlayerName() {
        return myPlayerName;
    }

    /**
     * Returns the latest turn start at or before time, e.g. starts {0, 10, 20} and time 15 give
     * 10; a time before the first start gives null.
     */
    public Integer getPrevFullViewTime(int time){
        return turnStartTimes.floor(time);
    }

    /**
     * adds passed listener to listeners
     *
     * @param _listener listener
     * @return true if added. else false
     */
    public boolean addListener(ModelListener _listener) {
        // A newly added listener immediately receives systemStateChanged, and viewChanged too once
        // a view exists, so it starts in sync without waiting for the next change.
        boolean added = modelListeners.add(_listener);
        if (added) {
            _listener.systemStateChanged();
            if (getCurrentView() != null) {
                _listener.viewChanged();
            }
        }
        return added;
    }


    /**
     * removes passed listener from listeners
     *
     * @param _listener listener
     * @return true if removed, else false.
     */
    public boolean removeListener(ModelListener _listener) {
        return modelListeners.remove(_listener);
    }

    public GainHTGGameView getFullView(int fullViewTime){
        return fullViews.get(fullViewTime);
    }

    @Override
    public String toString() {
        return getMyPlayerName() + "@" + System.identityHashCode(this);
    }

    private void notifyAllListenersSystemStateChanged() {
        for (ModelListener listenr : modelListeners) {
            listenr.systemStateChanged();
        }
        getLogger().debug("all listeners updated");
    }


    public boolean canStart() {
        return guiSystemState.canStart;
    }

    public boolean isActive() {
        return guiSystemState.active;
    }

    /**
     * Like the other GUI flag setters, setting the same value only logs and sends no notification.
     */
    public void setCanStart(boolean canStart) {
        getLogger().debug("set canStart:" + canStart);
        if (guiSystemState.canStart != canStart) {
            getLogger().info("canStart changed");
            guiSystemState.canStart = canStart;
            notifyAllListenersSystemStateChanged();
        }
    }

    public void setActive(boolean active) {
        getLogger().debug("set active:" + active);
        if (guiSystemState.active != active) {
            getLogger().info("active changed");
            guiSystemState.active = active;
            notifyAllListenersSystemStateChanged();
        }
    }

    public void setCanPlay(boolean canPlay) {
        getLogger().debug("set canPlay:" + canPlay);
        if (guiSystemState.canPlay != canPlay) {
            getLogger().info("canPlay changed");
            guiSystemState.canPlay = canPlay;
            notifyAllListenersSystemStateChanged();
        }
    }


    public boolean canPlay() {
        return guiSystemState.canPlay;
    }

    public SubmitState getSubmitState() {
        return guiSystemState.submitState;
    }

    public boolean isOrdersLocked() {
        return guiSystemState.submitState.isOrdersLocked();
    }


    public void setSubmitState(SubmitState submitState) {
        getLogger().debug("set submitState:" + submitState);
        if (guiSystemState.submitState != submitState) {
            getLogger().info("submitState changed: " + guiSystemState.submitState + " -> " + submitState);
            guiSystemState.submitState = submitState;
            // The specific submitStateChanged goes to all listeners before the general
            // systemStateChanged.
            for (ModelListener listener : modelListeners) {
                listener.submitStateChanged(submitState);
            }
            notifyAllListenersSystemStateChanged();
        }
    }


    /**
     * Returns the times from..to inclusive, e.g. from 3 and to 5 give keys 3, 4 and 5. With to at
     * Integer.MAX_VALUE, to + 1 overflows to a negative bound.
     */
    public SortedMap<Integer, Collection<TimedChange>> getHistoryFromTo(int from, int to){

        //subMap excludes the upper bound, so add one to make 'to' inclusive
        return localHistory.asMap().subMap(from,to + 1);
    }

    public void addMessage(String message) {
        addMessage(new GainInfoMessage(message));
    }

    public void addMessage(GainInfoMessage message) {
        getLogger().info(message.toString());
        for (ModelListener listenr : modelListeners) {
            listenr.infoReceived(message);
        }
    }


    /** get the full view for the current time, or null if there is none */
    public GainHTGGameView getCurrentView(){
        // Before the first view currentTime is null, and HashMap lookup of a null key simply
        // yields null here.
        return fullViews.get(currentTime);
    }


    private void setCurrentView(GainHTGGameView newView){
        // The received view is rewrapped with the pass-through filter, and the copy is stored
        // under its own time, replacing any view already held for that time.
        GainHTGGameView workCopy = new GainHTGGameView(newView, new PassThruViewProjectionFilter(), getLogger());

        currentTime = workCopy.getCurrentTime();
        fullViews.put(currentTime,workCopy);
        getLogger().info("view:" + workCopy.toString());

        if (modelListeners != null) {
            for (ModelListener listenr : modelListeners) {
                listenr.viewChanged();
            }
        }
    }

    /** checks whether the local history holds changes past the passed reference change or key frame */
    public boolean hasUpdates(TimedChange ref, Integer lastKeyFrame) {
        if (ref == null){
            return lastKeyFrame != null && localHistory.keySet().contains(lastKeyFrame);
        } else if (lastKeyFrame != null && lastKeyFrame > ref.getTime()){
            return localHistory.keySet().contains(lastKeyFrame);

        } else
            return ref.getTime() == localHistory.keySet().last() && localHistory.get(ref.getTime()).last().compareTo(ref) != 0;
    }

    /** create history updates
     *
     * @param prevTimestamp known previous timestamp
     * @param htgChanges the changes
     */
    private void addHistory(Integer prevTimestamp, List<TimedChange> htgChanges){

        int lastChangeTime = 0;
        if (getCurrentView() == null){
            getLogger().error("cant apply changes - no current view:" + currentTime);
        } else if (prevTimestamp==null || getCurrentView().getCurrentTime() != prevTimestamp){
            getLogger().error("cant apply changes - the expected start time:" + prevTimestamp + " does not match actual " + getCurrentView().getCurrentTime() );
        } else {

            //check if all the changes have concurrent changes of the same type
            Collections.sort(htgChanges);

            lockHistory();
                for (TimedChange change :htgChanges){
                    lastChangeTime = change.getTime();

                    if (change instanceof PieceFovChange){
                        getLogger().error("PieceFovChange should be replaced in server now");
                    }

                    // The check runs before the put, so the set it sees holds only earlier changes
                    // at that time (empty if none); clashes are only logged, never rejected.
                    validateConcurrentChanges(change, localHistory.get(change.getTime()));
                    localHistory.put(change.getTime(), change);
                    lastChange =change;
                }
            unlockHistory();
        }
    }

    /**
     * get merged fov for current me for current turn
     * @return clone of merged fov for me from variable state, this is since its going to be changed but the original should remain
     */
    private MergedFOV getMergedFovClone(){
        getLogger().debug("getting merged FOV for " + myPlayerName + " time "+ currentTime);
        Entity vve = getCurrentView().getVariableViewEntity();
        Map<String, MergedFOV>  mfovs = ViewVar.getMergedFovs(vve, SensorType.Vision);
        MergedFOV mfov = null;
        if (mfovs != null && mfovs.containsKey(myPlayerName)){
            mfov = mfovs.get(myPlayerName);
            if (mfov != null) {
                mfov = (MergedFOV) mfov.clone();
            } else {
                getLogger().warn("cant find fov for player " + myPlayerName);
            }
            getLogger().debug("starting with mfov for time " + currentTime + ":" + mfov);
        } else {
            getLogger().warn("cant find merged fovs for player " + mfovs);
        }

        return  mfov;
    }

    /**
     * Only changes of the same concrete class at the same time are compared. For the same piece,
     * overlapping visual delta keys or a repeated spot change are logged as info, and any other
     * piece change as an error. For the same cell, any repeat is an error.
     */
    private void validateConcurrentChanges(TimedChange change, SortedSet<TimedChange> existingChanges) {

        for (TimedChange existingChange : existingChanges){
            if (change.getClass().equals(existingChange.getClass())){

                if (change instanceof PieceChange){
                    int newPid  = ((PieceChange) change).getPieceID();
                    int existingPid = ((PieceChange) existingChange).getPieceID();
                    if (newPid == existingPid){
                        if (change instanceof PieceVisualChange){
                            PieceVisualChange gpvpc = (PieceVisualChange) change;
                            Entity delta = gpvpc.getVisualViewChange().getDelta();
                            Set<String> newKeys = delta.keySet();
                            Set<String> existingKeys = ((PieceVisualChange) existingChange).getVisualViewChange().getDelta().keySet();
                            for (String key :newKeys){
                                if (existingKeys.contains(key)){
                                    getLogger().info("same VP change on key " + key+ " changes. new :" + change + " existing:" + existingChange );
                                }
                            }
                        } else if (change instanceof PieceSpotChange){
                            getLogger().info("same vis change for same piece. new :" + change + " existing:" + existingChange );
                        } else
                            getLogger().error("same change for same piece. new :" + change + " existing:" + existingChange );
                    }
                } else if (change instanceof CellChange){

                    int newHexid = ((CellChange) change).getCell();
                    int existingHexid = ((CellChange) existingChange).getCell();
                    if (newHexid == existingHexid){
                        getLogger().error("same change for same hex. new :" + change + " existing:" + existingChange );
                    }

                }
            }

        }
    }


    /**
     * Keeps only TimedChange entries in their original order and logs the rest; null input gives
     * an empty list.
     */
    private List<TimedChange> getTimedChanges(List<ViewChange> changes) {

        List<TimedChange> htgChanges = new LinkedList<>();
        if (changes != null){
            for (int i = 0; i < changes.size(); i++){
                ViewChange change = changes.get(i);
                if (change instanceof TimedChange){
                    htgChanges.add((TimedChange) changes.get(i));
                } else {
                    getLogger().error("bad change type : " + changes.get(i).getClass().getName()) ;
                }
            }
        }
        return htgChanges;
    }

    /** get the current turn number
     *
     * @return the number of the current turn*/
    public int getCurrentTurnNumber(){
        // Needs a current view; before the first one getCurrentView returns null and this throws.
        return ViewVar.getTurnNumber(getCurrentView().getVariableViewEntity());
    }

    /** returns true if a view for this turn time was already received, logging any mismatch with it */
    private boolean checkIfTurnExists(GainHTGGameView ghtView) {

        if (ghtView != null){
            int newTurnTime = ghtView.getCurrentTime();
            int newTurnNumber = ViewVar.getTurnNumber(ghtView.getVariableViewEntity());
            // A known time counts as an existing turn even when its view is missing or differs;
            // mismatches are only logged.
            if (turnStartTimes.contains(newTurnTime)){
                GainGameView existingView = fullViews.get(newTurnTime);
                if (existingView == null){
                    getLogger().info("turn time " + newTurnTime + " already appears in turn start times, but there is no view for it");
                    if (newTurnTime != 0){
                        getLogger().error("turns without view should only exist at zero time");
                    }
                }else {
                    int existingTurnNumberForTime = ViewVar.getTurnNumber(((GainHTGGameView)existingView).getVariableViewEntity());
                    if (newTurnNumber != existingTurnNumberForTime){
                        getLogger().error("new turn # " + newTurnNumber + " does not match existing #" + existingTurnNumberForTime + " for time " +newTurnTime);
                    }
                    if (!existingView.equals(ghtView)) {
                        getLogger().error("new turn view: " + ghtView + "  does not match existing: " + existingView );
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters. The duplicate-turn check runs first, so a repeated view discards its
     * accompanying changes too. Changes are applied while the old view is still current, because
     * addHistory checks prevTimeStamp against that view's time. Only after that is the new view
     * made current.
     */
    public void update( Integer prevTimeStamp, List<ViewChange> changes, GainGameView view) {
        getLogger().debug("prev:" + prevTimeStamp + " view:" + view + " changes#" + (changes == null ? 0 : changes.size()));

        // A view of any other type throws ClassCastException; null passes through, which is the
        // changes-only case.
        GainHTGGameView ghtView = (GainHTGGameView)view;
        if (checkIfTurnExists(ghtView)){
            getLogger().info("already have valid turn for :" + ghtView);
            return;
        }
        int numChanges = 0;

        boolean hasChanges = changes != null && !changes.isEmpty();
        if (hasChanges) {
            // Changes that arrive before any full view are dropped with a warning.
            if (currentTime == null) {
                getLogger().warn("changes can only be received after one full view");
            } else{
                getLogger().debug("adding changes to history");
                List<TimedChange> timedChanges = getTimedChanges(changes) ;
                addHistory(prevTimeStamp, timedChanges);
                // Counts converted changes even when addHistory rejected the batch.
                numChanges = timedChanges.size();
            }
        }


        if (ghtView != null){
            int newTurnNumber = ViewVar.getTurnNumber(ghtView.getVariableViewEntity());
              int newViewTime = ghtView.getCurrentTime();
            // Runs before setCurrentView because it compares against the view that is still
            // current.
            validateConsecutiveTurnAndTime(newTurnNumber, newViewTime);
            turnStartTimes.add(newViewTime);
            getLogger().debug("added turn " + newTurnNumber + " time:" + newViewTime);

            setCurrentView(ghtView);
            if (ghtView.getGamePhase() == GamePhase.FINISHED){
                setGameFinished();
            }
        }
        getLogger().info("newView:" + ghtView + " changes#" + numChanges);
    }

    /** simple sanity check - helper method*
     *
     * @param newTurnNumber the new turn number
     * @param newViewTime the new new view time
     */
    private void validateConsecutiveTurnAndTime(int newTurnNumber, int newViewTime) {
        if (getCurrentView() != null){
            int currentTurnNumber = getCurrentTurnNumber();
            int currentViewTime = getCurrentView().getCurrentTime();
            if (currentViewTime == newViewTime){
                if (currentTurnNumber != 0){
                    getLogger().warn("fishy - non turn 0>1, new turn stays at old time:" + getCurrentView().getCurrentTime() );
                }
            } else if (currentViewTime > newViewTime){
                getLogger().error("new view time is behind current view");
            }
            if (newTurnNumber != currentTurnNumber + 1){
                getLogger().warn("turn number mismatch. current:" + currentTurnNumber + " new:" + newTurnNumber);
            }
        }
    }


    public Set<Integer> getMyCurrentDeploymentZone(){
        // Looks up the same view getCurrentView returns; it throws before the first view.
        GainHTGGameView view = fullViews.get(getCurrentView().getCurrentTime());
        return view.getDeploymentZoneForPlayer(myPlayerName);
    }

    public MergedFOV getMyFov(int timeStamp, SensorType sensor){

        // Throws if no view is stored at timeStamp or it has no FOV map for the sensor, and
        // returns null if this player has no entry; unlike getMergedFovClone, no clone is made
        // here.
        GainHTGGameView view = fullViews.get(timeStamp);
        Map<String, MergedFOV> mergedFovs = ViewVar.getMergedFovs(view.getVariableViewEntity() ,sensor);
        MergedFOV mfov =  mergedFovs.get(myPlayerName);
        return mfov;
    }

    /**
     * Each lock must be paired with unlockHistory on the same thread; the lock is reentrant, so
     * nested locking by one thread works.
     */
    public void lockHistory() {
        historyLock.lock();
    }

    public void unlockHistory() {
        historyLock.unlock();
    }

    public Entity getFixedViewEntity(){
        // Null before the first full view instead of throwing.
        if (currentTime == null){
            return null;
        }
        return getCurrentView().getConstViewEntity();
    }

    /**
     * Notifies on every call, even if the game was already marked finished.
     */
    public void setGameFinished() {
        gameFinished = true;
        notifyAllListenersSystemStateChanged();

    }

    public boolean isGameFinished() {
        return gameFinished;
    }

    public boolean isPaused() {
        return paused;
    }

    public String getPausedReason() {
        return pausedReason;
    }

    public void setPaused(boolean paused, String reason) {
        // Changed means the flag flips or a non-null reason differs. Clearing the reason to null
        // alone still stores null but sends no notification; e.g. paused "x" followed by
        // setPaused(true, null) is silent.
        boolean changed = this.paused != paused || (reason != null && !reason.equals(pausedReason));
        this.paused = paused;
        this.pausedReason = reason;
        if (changed) {
            notifyAllListenersSystemStateChanged();
        }
    }


    public void notifyErrorAlert() {
        for (ModelListener listener : modelListeners) {
            listener.errorAlertOccurred();
        }
    }

    public void setConnectionBad(ConnectionStatus connectionStatus) {
        setConnectionBad(connectionStatus, null);
    }

    public void setConnectionBad(ConnectionStatus connectionStatus, String hint) {

        // Objects.equals lets null and non-null hints compare without throwing.
        boolean changed = this.connectionStatus != connectionStatus || !Objects.equals(this.connectionHint, hint);

        this.connectionStatus = connectionStatus;
        this.connectionHint = hint;
        if (changed) {
            notifyAllListenersSystemStateChanged();
        }

    }

    /**
     * keeps the passed map by reference rather than copying it
     *
     * @param playerStatuses the statuses newly arrived
     * @param keepAliveSendTime time the keepalive was sent, used to compute latency
     */
    public void setConnectionOk(Map<String, PlayerStatus> playerStatuses, long keepAliveSendTime) {
        lastKeepAliveReceived = System.currentTimeMillis();
        // Latency is receipt time minus the given send time, e.g. sent at 1000 and received at
        // 1040 gives 40 ms.
        myLatencyMs = lastKeepAliveReceived - keepAliveSendTime;

        // Only a move from a non-OK status notifies; keepalives while already OK replace the
        // statuses silently.
        boolean changed = this.connectionStatus != ConnectionStatus.OK;
        connectionStatus = ConnectionStatus.OK;
        connectionHint = null;
        // The caller's map is stored as-is under the monitor, and the readers copy from it under
        // the same monitor.
        synchronized (playerStatusesLock) {
            this.playerStatuses = playerStatuses;
        }
        if (changed) {
            notifyAllListenersSystemStateChanged();
        }

    }

    public List<String> getKnownPlayerNames() {
        synchronized (playerStatusesLock) {
            // Returns a fresh list, empty until statuses first arrive.
            return playerStatuses == null ? new ArrayList<>() : new ArrayList<>(playerStatuses.keySet());
        }
    }

    public GamePhase getKnownPhase() {
        return knownPhase;
    }

    public void setKnownPhase(GamePhase phase) {
        this.knownPhase = phase;
    }

    public PlayerStatus getPlayerStatus(String name) {
        synchronized (playerStatusesLock) {
            return playerStatuses == null ? null : playerStatuses.get(name);
        }
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public String getConnectionHint() {
        return connectionHint;
    }

    public long getLatencyMs() {
        return myLatencyMs;
    }

    public long getLastGoodKeepAlive() {
        return lastKeepAliveReceived;
    }

    public List<Entity> getMineOnBoardPieces(){
        EntityFilter mine = new EntityFilter.PlayersPieces(getMyPlayerName());
        // Both filters must match: the piece is on the board and belongs to this player.
        List<EntityFilter> tmpList = Arrays.asList(new EntityFilter[]{EntityFilter.onBoard, mine});
        EntityFilter mineOnBoard = new EntityFilter.CompositeAndFilter(tmpList);
        List<Entity> mineOnBoardPieces  = getPieces(mineOnBoard);
        return mineOnBoardPieces;
    }


    /**
     * Like the lookups below, this needs a current view and throws before the first one.
     */
    public List<Entity> getPieces(EntityFilter filter) {
        return getCurrentView().getEntities(filter);

    }

    public List<Entity> getMinePieceboxPieces() {
        return getCurrentView().getEntities(new EntityFilter.PlayersPieceboxPieces(getMyPlayerName()));
    }

    public Entity getCurrentPieceById(int id) {
        return getCurrentView().getPiece(id);
    }

    public boolean entityExists(int id) {
        return getCurrentView().hasEntity(id);
    }

    public Plans getPlans(){
        return plans;
    }

}
