/*
 * Runs the server side of a two-player, turn-based board game on a grid, extending the generic
 * simultaneous-turn game with goblins, smells, sounds, burning straw, circles, light switches and
 * a goat's head. Before the game starts, prepareEntities assigns player colours and handicaps,
 * builds reinforcement zones, lets the base class prepare entities, then places the goat's head,
 * circles and the single goal. During play, move and location hooks emit footstep sounds, toggle
 * feign mode and concealment, queue smell and conflict events, and keep the vision, sound and
 * light trackers current. After each event onAfterEvent records the first win, and checkGameFinish
 * ends the game with that win or on scores after turn 60. A parked list of cycle-boundary events
 * and the latest in-cycle event time are shared with the cycle events this class schedules.
 */
package com.elnezo.gbd.server;

import com.google.common.collect.ImmutableSet;
import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.GainSoundDescriptor;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.server.game.GainGameDefinition;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.server.game.GameInternalSettings;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gbd.metagame.GbdUserRequestHandler;
import com.elnezo.gbd.server.entities.aspects.PieceGbdServer;
import com.elnezo.gbd.server.events.EventSmellTraceFadeOut;
import com.elnezo.gbd.server.events.GbdCycleEvent;
import com.elnezo.gbd.server.events.GbdPlayerEventStartTurn;
import com.elnezo.gbd.shared.GbdGoal;
import com.elnezo.gbd.shared.GbdSharedVisualDefs;
import com.elnezo.gbd.shared.GbdSoundDefs;
import com.elnezo.gbd.shared.GbdTweaks;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.aspects.CellGbdShared;
import com.elnezo.gbd.shared.entities.aspects.GbdPlayerInfo;
import com.elnezo.gbd.shared.entities.aspects.GbdUserInfo;
import com.elnezo.gbd.shared.entities.aspects.GbdViewConst;
import com.elnezo.gbd.shared.entities.aspects.GbdViewVar;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.logic.BoardUtils;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.gbd.shared.logic.GbdSmellViewLogic;
import com.elnezo.gbd.shared.logic.GbdSoundViewLogic;
import com.elnezo.gbd.shared.logic.GbdVisionViewLogic;
import com.elnezo.gbd.shared.logic.MoveResponseConflictExpected;
import com.elnezo.gbd.shared.steps.GbdMoveMod;
import com.elnezo.gbd.shared.wire.GbdSharedWireModule;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.PlayerProjectionFilter;
import com.elnezo.hexgain.server.events.Event;
import com.elnezo.hexgain.server.events.EventMove;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.server.fov.MergedFovTracker;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.GainHTGTurnCommand;
import com.elnezo.hexgain.shared.changes.EndGameChange;
import com.elnezo.hexgain.shared.changes.SoundChange;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewConst;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationOffBoard;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.BasicLogic;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;
import com.elnezo.hexgain.shared.logic.ViewLogic;
import com.elnezo.hexgain.shared.space.BoardParams;
import com.elnezo.hexgain.shared.space.grid.GridCellSpace;
import com.elnezo.hexgain.shared.space.grid.GridParams;
import com.elnezo.hexgain.shared.steps.IMoveMod;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepGateIn;
import com.elnezo.hexgain.shared.steps.StepMove;
import com.elnezo.hexgain.shared.steps.TargetDesc;
import com.elnezo.hexgain.shared.steps.TargetDescCell;
import com.elnezo.hexgain.shared.steps.WeaponDesc;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotation binds the game to its user request handler and to the wire protocol id that
 * clients must speak.
 */
@GainGameDefinition(userRequestHandler = GbdUserRequestHandler.class, gameProtocol = "gbd-wire-v14")
public class GbdGame extends GainHTGWeGoGame {
    private static final long serialVersionUID = 1L;
    /**
     * Static logger, used where no instance exists yet (the static initializer) and in
     * onPieceLoad.
     */
    private static Logger staticLogger = LoggerFactory.getLogger(GbdGame.class.getSimpleName());
    private void sgDbg(String msg) {
        gdbg("[gbd] "+msg);
    }
    /**
     * One settings object shared by every game instance; the static block configures it and
     * getInternalSettings returns it.
     */
    private static GameInternalSettings settings = new GameInternalSettings();

    // largest end-time of an in-cycle event
    int lastInCycleEventTime = Integer.MIN_VALUE;

    // events parked until the cycle boundary, then added to the event queue
    private final List<Event> cycleBoundaryEvents = new LinkedList<>();

    /**
     * Filled per player by assignPlayerColors from the user profile and read by getPlayerHandicap.
     * Unlike the first-win fields below, it is not transient.
     */
    private Map<String, Integer> playerHandicaps = new HashMap<>();

    /**
     * Set once per game by setFirstWin while firstWinner is still null, and consumed by
     * checkGameFinish. Being transient, a serialized copy of the game does not carry them.
     */
    private transient String firstWinMessage;
    private transient String firstWinner;

    /**
     * Supplies the game-specific start-turn event; it receives this game so it can call back into
     * it.
     */
    @Override
    protected Event generatePlayerEventStartTurn(String player, GainHTGTurnCommand c) {
        return new GbdPlayerEventStartTurn(player, c, this);
    }

    /**
     * Each sensor type gets its own view logic, and all of them share the single GbdGameLogic
     * instance. Any other sensor value fails fast with a RuntimeException.
     */
    @Override
    protected ViewLogic createViewLogic(SensorType sensor) {
        switch (sensor) {
            case Smell:
                return new GbdSmellViewLogic(getGbdGameLogic());
            case Sound:
                return new GbdSoundViewLogic(getGbdGameLogic());
            case Vision:
                return new GbdVisionViewLogic(getGbdGameLogic());
        default:
            throw new RuntimeException("sensor not supported:"+sensor); // NOSONAR
        }
    }

    static  {
        // Runs once, when the class is loaded: the settings are set, the piece and cell aspects
        // are statically initialised, and the wire module is checked, all before any game instance
        // exists.
        settings.maskVisualLocForItemsInInventory = true;
        PieceGbdShared.staticInit();
        CellGbdShared.staticInit();
        staticLogger.info("***** server side entities aspect initalized (gbd) ******");
        GbdSharedWireModule.verifyLoaded(true);
    }

    public GbdGame(String gameId, GameConfiguration configuration) throws GainServerException {
        // Constructor for a new game; preparing the entities goes through the base class and
        // prepareEntities below.
        super(gameId, configuration);

    }

    /** loading ctor */
    public GbdGame(String gameId, GameConfiguration configuration, GainHTGGameView initialState) {
        // Builds a game from a saved state; the pieces pass through onPieceLoad, which restores
        // server-side visual mappings and derived state.
        super(gameId, configuration, initialState);
    }

    /** calls GainHTGWeGoGame.syncTransientState() via reflection
     */
    public void syncTransientTrackers() {
        // getDeclaredMethod only finds a method declared directly on GainHTGWeGoGame, and
        // setAccessible lifts Java access checks so the method can be called from this subclass.
        // Any failure, including an exception thrown inside the invoked method, is rethrown
        // wrapped in a RuntimeException.
        try {
            final Method m = GainHTGWeGoGame.class.getDeclaredMethod("syncTransientState");
            m.setAccessible(true);
            m.invoke(this);
        } catch (Exception e) {
            throw new RuntimeException("Failed to sync transient trackers", e);
        }
    }

    /**
     * Emits a footstep sound for a goblin that starts a move. The sound is placed at the goblin's
     * current (starting) location, and the goblin is its source piece. Pieces that are not
     * goblins, and destinations that are not on the board, produce no sound.
     */
    private void footsteps(EventMove eventMove, ILocation to, ChangeSet changes) {
        Entity moved = eventMove.getPiece();
        if (!PieceGbdShared.isGoblin(moved))
            return;

        ILocation from = PiecePhysical.getLocation(moved);

        if (!(to instanceof LocationOnBoard))
            return;

        GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(moved);

        // The sound's duration is the time left in the move: a move ending at 1300 that starts at
        // 1000 yields 300. Its loudness comes from the goblin's hidden noise property.
        GainSoundDescriptor footstep = GbdSoundDefs.createFootstepsSound(
                eventMove.getEndTime() - getCurrentTime(),
                gup.getNoise());
        this.applyGbdSound(eventMove.getPieceId(), (LocationOnBoard) from, footstep, changes);
    }

    @Override
    public ChangeSet onMoveStart(EventMove move) {
        // Only goblin moves with a StepMove get feign mode and footsteps. A gate-in step is
        // accepted silently, any other step is logged as a warning, and a missing step is traced.
        ILocation destination = move.getTo();
        Step step = move.getStep();
        Entity e = move.getPiece();
        ChangeSet ret = new ChangeSet();

        if (PieceGbdShared.isGoblin(e)) {
            if (step == null) {
                gtrace("goblin move w/o step:"+e); // should not happen
            } else {
                if (step instanceof StepMove sm) {
                    IMoveMod mm = sm.getMoveMod();
                    if (mm instanceof GbdMoveMod gmm) {
                        // Feign mode stays set for the whole move; onMoveEnd clears it.
                        if (gmm.isFeign()) {
                            e.elog(GainGame.timeStr(getCurrentTime()) , "setting feign mode");
                            PieceGbdShared.getGoblinState(e).setFeignMode(true);
                        }
                    }
                    // The footstep sound is added to the returned change set, so it reaches
                    // players with this move's start changes.
                    footsteps(move, sm.getDestination(), ret);
                } else {
                    if (!(step instanceof StepGateIn)) {
                        gwarn("goblin move with non gate/move step ? "+e+" step:"+step);
                    }
                }
            }
        }

        // This is an identity check against the single shared off-board location. A piece leaving
        // the board takes its smell, and the smells of what it carries, off the board with it.
        if (destination == LocationOffBoard.theSingleLocationOffBoard) {
            moveSmellsOfPiece(e, destination);
        }
       
        return ret;

    }
    @Override
    public ChangeSet onMoveEnd(EventMove move) {
        // The base class handles the end of the move first. The piece is then fetched again by id
        // rather than taken from the event, because it may have been removed in the meantime.
        ChangeSet ret = super.onMoveEnd(move);
        Entity e = getTheState().getPiece(move.getPieceId());

        // may be deleted by now
        if (PieceGbdShared.isGoblin(e)) {
            // This undoes the feign mode set in onMoveStart; arriving also breaks the goblin's
            // concealment.
            if (PieceGbdShared.getGoblinState(e).isFeignMode()) {
                e.elog(GainGame.timeStr(getCurrentTime()) , "unsetting feign mode");
                PieceGbdShared.getGoblinState(e).setFeignMode(false);
            }
            breakConcealment(e, ret);
        }

        // In this case the trace and the smells are computed from the piece's actual location, not
        // from the move's destination. Unlike changePieceLocation, the trace call here passes true
        // for its last flag.
        if (move.isCrossed() && e != null) {
            List<Event> smellTraceFadeIn = EventsGenerator.
                leaveSmellTraceIfShould(this, e, move.getStartLoc(),
                    PieceShared.getLocation(e), true);
                getEventQueue().addAll(smellTraceFadeIn);


            // need to move the offset smell visual to where the piece is now
            moveSmellsOfPiece(e, PieceShared.getLocation(e));
        }
        return ret;
    }


    /** hide a goblin
     * @param pieceId
     */
    public void hideGoblin(int pieceId, ChangeSet changes) {
        // A piece that no longer exists is ignored.
        Entity gob = getTheState().getPiece(pieceId);
        if (gob == null)
            return;
        boolean wasConcealed = PieceGbdShared.isConcealed(gob);
        getGbdGameLogic().hideGoblin(gob);
        // The tracker is updated only when this call changes the goblin from unconcealed to
        // concealed. When changes is null, the updates go into a temporary set and are discarded.
        if (!wasConcealed && PieceGbdShared.isConcealed(gob) && getVisionFovTracker() != null) {
            getVisionFovTracker().updatePiece(pieceId, changes != null ? changes : new ChangeSet());
        }
    }

    /** reveal a sneaking goblin
     * @param gob
     */
    public void breakConcealment(Entity gob, ChangeSet changes) {
        // Mirror of hideGoblin: the vision tracker is refreshed only on a change from concealed to
        // revealed, so that players who can now see the goblin receive it.
        if (gob == null)
            return;
        boolean wasConcealed = PieceGbdShared.isConcealed(gob);
        getGbdGameLogic().breakConcealment(gob);
        // reavealling a concealed goblin needs to re-enter the vision tracker for its viewers
        if (wasConcealed && !PieceGbdShared.isConcealed(gob) && getVisionFovTracker() != null) {
            getVisionFovTracker().updatePiece(EntityShared.getId(gob), changes != null ? changes : new ChangeSet());
        }
    }

    /** ignite a straw entity. starts combustion and
     * republishes its lit state to the light tracker.
     * @param straw the straw entity
     * @param changes where to collect view updates
     */
    public void igniteStraw(Entity straw, ChangeSet changes) {
        // Null straw, straw already burnt to ash and straw that is already burning are left
        // untouched, so igniting twice has no effect.
        if (straw == null || PieceGbdShared.isAsh(straw) || PieceGbdShared.isBurning(straw))
            return;
        ChangeSet targetChanges = changes != null ? changes : new ChangeSet();
        getGbdGameLogic().igniteStrawState(straw);
        // A straw with no height gets 10.0 before the light tracker reads it. onPieceLoad and
        // processStrawCombustion apply the same default.
        if (PiecePhysical.getHeight(straw) == null)
            PieceShared.setHeight(straw, 10.0);
        if (getLightFovTracker() != null) {
            getLightFovTracker().updatePiece(EntityShared.getId(straw), targetChanges);
        }

        // goblins at the straw's location lose their concealment
        for (Integer gobId : getGbdGameLogic().getGoblinsAt(PieceShared.getLocation(straw))) {
            breakConcealment(getTheState().getPiece(gobId), targetChanges);
        }
    }

    /** advance the combustion of every burning straw entity.
     * @param changes where to collect view updates
     */
    public void processStrawCombustion(ChangeSet changes) {
        // Called once per turn from onProcessTurnAfterPlayersStartEvents. Each burning straw
        // advances one combustion step, and its light is republished whether or not it is still
        // burning afterwards.
        ChangeSet targetChanges = changes != null ? changes : new ChangeSet();
        List<Entity> straws = getTheState().getEntities(GbdEntityFilters.StrawOnly);
        for (Entity straw : straws) {
            if (!PieceGbdShared.isBurning(straw))
                continue;
            getGbdGameLogic().stepStrawCombustion(straw);
            if (PiecePhysical.getHeight(straw) == null)
                PieceShared.setHeight(straw, 10.0);
            if (getLightFovTracker() != null) {
                getLightFovTracker().updatePiece(EntityShared.getId(straw), targetChanges);
            }
        }
    }

    @Override
    public ChangeSet onAttack(int attacker, TargetDesc target, WeaponDesc weaponDesc) {
        // Only cell targets are handled. An unsupported target, a missing weapon or an unknown
        // weapon type is logged and gives a null change set.
        if (!(target instanceof TargetDescCell)) {
            gerr("attack target not supported:"+target);
            return null;
        }
        TargetDescCell tdc = (TargetDescCell) target;
        Entity weapon = getTheState().getPiece(weaponDesc.getWeaponId());
        if (weapon == null) {
            gerr("weapon not found:"+weaponDesc);
            return null;
        }
        
        PieceGbdShared.GbdEntityType type = PieceGbdShared.getGbdEntityType(weapon);
        // The weapon's entity type picks the handler: crossbow or mortar. Each handler receives
        // the weapon id and the attacker id.
        if (type == PieceGbdShared.GbdEntityType.CROSSBOW) {
            return CrossbowChanges.attack(this, tdc, weaponDesc.getWeaponId(), attacker);
        } else if (type == PieceGbdShared.GbdEntityType.MORTAR) {
            return MortarChanges.attack(this, tdc, weaponDesc.getWeaponId(), attacker);
        } else {
            gerr("unknown weapon type:"+type);
            return null;
        }
    }

    @Override
    protected BasicLogic createLogic(GainHTGGameView state) {
        // getGbdGameLogic casts getLogic() to GbdGameLogic, so this factory must keep returning
        // that type.
        BasicLogic logic = new GbdGameLogic(state);
        return logic;

    }

    @Override
    protected OrphanPiecesPolicy getOrphanPiecesPolicy() {
        // Pieces left without an owner are erased rather than kept.
        return OrphanPiecesPolicy.ERASE;
    }

    @Override
    protected void onTurnReadyBeforeSend() {
        super.onTurnReadyBeforeSend();
        // Command trackers are refilled every turn, after the base class has prepared the turn and
        // before it is sent.
        resetCommandTrackers();
    }

    @Override
    public void onPieceLoad(Entity e) {
        super.onPieceLoad(e);
        // The server-side visual mapping must be restored for each loaded piece. Goblins then get
        // their concealment recomputed, and straw gets the default height if it has none.
        GbdSharedVisualDefs.addVisualPieceInfo(e, true); // server side mapping
        if (PieceGbdShared.isGoblin(e)) {
            getGbdGameLogic().updateGoblinConcealment(e);
        } else if (PieceGbdShared.isStraw(e)) {
            if (PiecePhysical.getHeight(e) == null)
                PieceShared.setHeight(e, 10.0);
        }
        staticLogger.info("loaded:"+e);
    }

    @Override
    protected void onProcessTurnAfterPlayersStartEvents(ChangeSet ret) {
        // Order per turn: straw burns one step, the start sound plays (turn 1 only), and then a
        // cycle event is queued at the current time.
        processStrawCombustion(ret);
        playGameStartSound(ret);
        getEventQueue().add(new GbdCycleEvent(getCurrentTime(), this));
    }

    /** play the game start sound at the beginning of the game
     * @param ret
     */
    public void playGameStartSound(ChangeSet ret) {
        // The sound plays only on turn 1. It has no location and no source piece, full quality 1f,
        // and is marked as seen.
        int currentTurn = ViewVar.getTurnNumber(getTheState().getVariableViewEntity());
        if (currentTurn != 1)
            return;

        SoundChange gameStartSound = new SoundChange(
            getCurrentTime(), eventTick().getAndIncrement(), 
            GbdSoundDefs.gameStartSound, null, 1f, true, null, getCurrentTime());
        applySound(null, gameStartSound, ret);
    }

    @Override
    public PlayerProjectionFilter createPlayerFilter(String _playerName) {
        return new GbdPlayerProjectionFilter(this, _playerName);
    }

    /**
     * Throws if assignPlayerColors has not recorded a handicap for the player, since that is the
     * only place the map is filled.
     */
    protected int getPlayerHandicap(String player) {
        Integer handicap = playerHandicaps.get(player);
        if (handicap == null)
            throw new IllegalStateException("no handicap for "+ player +": it is read from the profile at start");
        return handicap.intValue();
    }
    
    private void resetCommandTrackers() {
        Entity vve = getTheState().getVariableViewEntity();
        // Each player gets the logic's base tracker count plus twice their handicap: a base of 3
        // with handicap 2 gives 7. The map is stored on the variable view entity.
        Map<String, Integer> cmdTrackers = new HashMap<>();
        int numTrackers = getGbdGameLogic().getCommandTrackers();
        for (String player : getPlayers()) {
            cmdTrackers.put(player, numTrackers + (getPlayerHandicap(player) * 2)); 
        }
        GbdViewVar.setCommandTrackers(vve, cmdTrackers);
        glog("reset command trackers : "+cmdTrackers);
    }

    private void assignPlayerColors() throws GainServerException {
        Map<String, GbdPlayerInfo> playerInfos = new HashMap<>();
        Set<PieceGbdShared.GbdColor> takenMains = new HashSet<>();
        // Players are handled in getPlayers order, so an earlier player keeps their primary main
        // colour and a later player with the same one falls back to their secondary.
        for (String player : getPlayers()) {
            String user = GainServerProtocol.playerToUser(player);
            Entity e = GbdPieceUtils.getProfile(user);
            playerHandicaps.put(player, GbdUserInfo.getHandicap(e));
            boolean usePrimary = true;
            // Example: A's primary main colour is red. B's primary is also red and B's secondary
            // is blue, so B gets the secondary set. If B's secondary were red too, setup would
            // fail.
            if (takenMains.contains(GbdUserInfo.getMainColor(GbdUserInfo.getPrimaryColors(e)))) {
                usePrimary = false;
                if (takenMains.contains(GbdUserInfo.getMainColor(GbdUserInfo.getSecondaryColors(e)))) {
                    throw new GainServerException("both primary and secondary main colors taken: "+user);
                }
            }
            GbdPlayerInfo playerInfo = GbdUserInfo.getPlayerInfo(usePrimary, e);
            // The main colour of the set actually chosen is reserved, so later players are checked
            // against it.
            takenMains.add(GbdUserInfo.getMainColor(usePrimary ? GbdUserInfo.getPrimaryColors(e):  GbdUserInfo.getSecondaryColors(e)));

            glog("player:"+player+" info: "+playerInfo + " primary?"+usePrimary);
            playerInfos.put(player, playerInfo);
        }
        Entity cve = getTheState().getConstViewEntity();
        GbdViewConst.setPlayersInfo(cve, playerInfos);

        // add configurations of the directional lamp switches.
        // assumes a duel game here.
        List<String> players = getPlayers();
        // The player infos are already stored when this check runs. The first player gets the
        // green switches and the second the red.
        if (players.size() != 2) {
            throw new GainServerException("switch colours need exactly 2 players, got: "+players);
        }
        Map<String, String> switchColors = new HashMap<>();
        switchColors.put(players.get(0), "green");
        switchColors.put(players.get(1), "red");
        GbdViewConst.setSwitchColors(cve, switchColors);
    }

    private void moveSmellIfShould(Entity piece, ILocation to) {
        String name;
        SpriteSource source;
        int smellIntensity;
        // Only goblins and the goat's head carry a smell entity; any other piece returns at once.
        // Goblin smell strength comes from the goblin's hidden properties, and the goat's head
        // uses a fixed value from the logic.
        if (PieceGbdShared.isGoblin(piece)) {
            name = "goblinSmell_"+EntityShared.getId(piece);
            source = GbdServerVisualDefs.smellGoblin;
            GoblinUnseenProperties gup = PieceGbdShared.getGoblinUnseen(piece);
            smellIntensity = gup.getSmell();
        } else {
            if (PieceGbdShared.getGbdEntityType(piece) == PieceGbdShared.GbdEntityType.GOATHEAD) {
                name = "headSmell"+EntityShared.getId(piece);
                source = GbdServerVisualDefs.smellGoatsHead;
                smellIntensity = GbdGameLogic.goatsHeadSmell;
            } else {
                // no smell entity for this piece; nothing to move
                return;
            }
        }
            
        // The smell entity is created lazily the first time it is needed, and its id is stored on
        // the piece, so later moves reuse the same entity.
        Integer smellId = PieceGbdServer.getSmellEntId(piece);
        if (smellId == null) {
            smellId = EntityGenerator.createStaticSmell(this, name, source,smellIntensity);
            glog("created smell name:"+name+" id:"+smellId+" int:"+smellIntensity+" from:"+source);
            PieceGbdServer.setSmellEntId(piece, smellId);
        }
        // A carried piece smells from where its holder stands. If the holder is missing or not on
        // the board, the original inventory location is kept.
        if (to instanceof LocationInInventory) {
            int holderId = ((LocationInInventory)to).getInventoryHolder();
            Entity holder = getTheState().getPiece(holderId);
            if (holder != null) {
                ILocation holderLoc = PieceShared.getLocation(holder);
                if (holderLoc instanceof LocationOnBoard) {
                    to = holderLoc;
                }
            }
        }
        // The smell is moved through queued events, not changed directly.
        List<Event> moveSmell = EventsGenerator.moveSmell(this, smellId, to);
        getEventQueue().addAll(moveSmell);
    }

    /** when piece is moved so does it's inventory
     * @param piece
     * @param to
     */
    private void moveSmellsOfPiece(Entity piece, ILocation to) {
        // Carried entities move their smells to the same destination as the carrier, so an
        // inventory travels together with the piece that holds it.
        moveSmellIfShould(piece, to);
        for (Entity carried : getTheState().getInventoryEntities(EntityShared.getId(piece))) {
            moveSmellIfShould(carried, to);
        }
    }

    @Override
    public IMoveResponse changePieceLocation(int pieceID, ILocation to, ChangeSet changes) {
        Entity piece = getTheState().getPiece(pieceID);
        // The old location must be read before the base class moves the piece, because the smell
        // trace runs from that old location.
        ILocation from = PieceShared.getLocation(piece);
        IMoveResponse mr =  super.changePieceLocation(pieceID, to, changes);
        // Both the conflict and the trace handling are nested under this check, so a conflict
        // response is treated as a kind of legal response here.
        boolean successful = mr instanceof MoveResponseLegal;
        if (successful) {
            if (to instanceof LocationOnBoard) {
                LocationOnBoard toOb = (LocationOnBoard) to;
                // When the base logic expects a conflict on the destination cell, the events that
                // resolve it are generated from its result and queued.
                if (mr instanceof MoveResponseConflictExpected) {
                   List<Event> conflictEvents = EventsGenerator.createConflictEvents(this, toOb, ((MoveResponseConflictExpected)mr).getConflictResult());
                    getEventQueue().addAll(conflictEvents);
                }
                List<Event> smellTraceFadeIn = EventsGenerator.
                        leaveSmellTraceIfShould(this, piece, from, to, false);
                getEventQueue().addAll(smellTraceFadeIn);

            }

            // While the piece still has a pending destination, its smells stay where they are;
            // they follow only once the move has fully arrived.
            if (PieceShared.getInMoveTo(piece).noDestination()) {
                // move the smells only once the piece has no pending destination
                moveSmellsOfPiece(piece, to);
            }
        }
        return mr;
    }

    /** apply a sound descriptor on the game board - 
     * via the sound fov tracker of the game
     * @param optionalSourcePiece 
     * @param loc
     * @param sound
     * @param changes
     */
    public void applyGbdSound(Integer optionalSourcePiece, LocationOnBoard loc, GainSoundDescriptor sound, ChangeSet changes) {
        // For each player, keeps the best-quality sound cell among that player's pieces that both
        // hear this cell and can hear this sound. Each such player then gets one SoundChange. A
        // player whose pieces are all too far away or too weak gets nothing, even if that player
        // can see the cell.
        MergedFovTracker soundTracker = getSoundFovTracker();
        ImmutableSet<Integer> hearingPieces = soundTracker.getCellViewers(loc.getCell());
        Map<String /*player*/, FovCell> playerToBestQuality = new HashMap<>();
        for (int pid: hearingPieces) {
            Entity e = getTheState().getPiece(pid);
            // Inconsistencies between the tracker and the state or a piece's FOV are logged and
            // that piece is skipped, so one bad entry does not lose the whole sound.
            if (e == null)  {
                gerr("cant find entity for "+pid);
                continue;
            }
            String owner = PieceShared.getPlayerName(e);
            Fov soundFov = PieceShared.getFov(e, SensorType.Sound);
            if (!soundFov.containsKey(loc.getCell())) {
                gerr("fov tracker reports "+pid+" hears @ loc " + loc + " but it's not in it's FOV");
                continue;
            }
            FovCell quality = soundFov.get(loc.getCell());
            boolean canSense = GbdSoundViewLogic.canHear(quality, sound);
            FovCell curQuality = playerToBestQuality.get(owner);
            // Example: a player has two hearing pieces at cells of different quality; whichever
            // cell reports betterThan the stored one replaces it, so the player ends with the best
            // one.
            if (canSense &&
                (curQuality == null ||
                  quality.betterThan(curQuality))) {
                playerToBestQuality.put(owner, quality);
            }
        }
       
        ImmutableSet<String> viewers;
        // With a source piece, the players who see that piece count as also seeing the sound;
        // without one, the players who see the cell, tested with a 0.0 threshold, count instead.
        if (optionalSourcePiece != null) {
            viewers = getVisionFovTracker().getPieceVieweingPlayers(optionalSourcePiece);
        } else {
            viewers = ImmutableSet.copyOf(getVisionFovTracker().getCellVieweingPlayers(loc.getCell(), 0.0));
        }
        
        Integer sourceSize = null;
        // The variant is the source piece id, so one piece always gets the same variant; without a
        // source it falls back to the current time. The source size is set only when the source is
        // a goblin.
        int variant = this.getCurrentTime();
        if (optionalSourcePiece != null) {
            variant = optionalSourcePiece;

            Entity source = getTheState().getPiece(optionalSourcePiece);
            if ((source != null) && PieceGbdShared.isGoblin(source)) {
                sourceSize = PieceGbdShared.getGoblinVis(source).getSize();
            }
        } // else - if not we dont care about the deterministic variant
        for (Map.Entry<String, FovCell> player : playerToBestQuality.entrySet()) {
            boolean alsoSeen = viewers.contains(player.getKey());
            float quality = player.getValue().getViewQuality();
            SoundChange soundChange = new SoundChange(
                    getCurrentTime(),
                    eventTick().getAndIncrement(),
                    sound,
                    loc,
                    quality,
                    alsoSeen, 
                    sourceSize,
                    variant);
            // Each SoundChange is addressed to one player only, carrying that player's own quality
            // and also-seen flag.
            changes.put(soundChange, player.getKey());
        }
    }

    /** place the goats head on a random cell of the middle row, then create the circles and the goal
     * @throws GainServerException 
     */
    private void setupGoalAndGoalEntities() throws GainServerException {
        // The goat's head goes on a random column of the middle row; a grid 9 or 10 cells high
        // gives row 4 or 5. Its smell is placed straight away. Circles come next, because the goal
        // needs the circles and the goat's head id.
        GridCellSpace gcs = (GridCellSpace) getTheState().getCellSpace();
        GainDimension boardCellDim = gcs.getGridSizeInCells();
        int yMid = boardCellDim.getHeight() / 2;
       
        int xRand = getRandom().nextInt(boardCellDim.getWidth());
        LocationOnBoard lob = new LocationOnBoard(gcs.getCellByPosition(xRand, yMid));
        int goatsHead = EntityGenerator.createGoatsHead(this, lob);
        moveSmellIfShould(getTheState().getPiece(goatsHead), lob);
        createRandomCircles();
        assignGbdGoals(goatsHead);
    }

    /** create a circle per player on a random position
     * @throws GainServerException
     */
    private void createRandomCircles() throws GainServerException {
        // avoid potential double creation upon load
        List<Entity> circleEnts = getTheState().getEntities(GbdEntityFilters.CirclesOnly);
        // Circle entities that already exist are removed first, so this step never leaves two sets
        // of circles.
        for (Entity oldCircle:circleEnts) {
            gwarn("removing preset circle entity : "+oldCircle);
            removeGameEntity(oldCircle, null);
        }

        GridCellSpace gcs = (GridCellSpace) getTheState().getCellSpace();
        GainDimension boardCellDim = gcs.getGridSizeInCells();
        int slotId;
        slotId=0;

        boolean top = true;
        // Slot names are "0", "1" and so on, up to the size of the slot-to-player map; an empty
        // slot is skipped. The first circle actually placed goes in the top zone and every later
        // one in the other zone.
        for (int i=0; i <getGeneric2realPlayerName().size(); i++) {
            String slotName = String.valueOf(slotId);
            slotId++;
            String player = getGeneric2realPlayerName().get(slotName);
            if (player==null) {
                continue;
            }
            List<Integer> circleZone = BoardUtils.createCircleZone (boardCellDim,getTheState().getCellSpace(), getTheState().getCells(), top);
            // keep only cells with an open neighbour
            circleZone.removeIf(cell -> getGbdGameLogic().getOpenRollCells(cell).isEmpty());
          
            if (circleZone.isEmpty()) {
                throw new GainServerException("no circle zone cell with an open neighbour for "+player);
            }
            // The circle cell is drawn uniformly from the remaining candidates using the game's
            // random source.
            int circleCell = circleZone.get(getRandom().nextInt(circleZone.size()));
            EntityGenerator.createChalkCircle(this, player, gameIdProvider, new LocationOnBoard(circleCell));
            glog("top circle added @ "+circleCell+" for "+player+" slot "+slotId);
            top = false;
        }

    }

    @Override
    protected void prepareEntities() throws GainServerException {
        // Order matters: colours and handicaps come first, reinforcement zones are built before
        // the base class prepares entities, and goals are set last because they read circles and
        // switches that must already exist.
        assignPlayerColors();
        addReinforcmentZones();
        super.prepareEntities();
        setupGoalAndGoalEntities();
    }

    

    
    @Override
    protected boolean hasSetupStep() {
        // Declares a setup step, during which checkReady is applied to each player.
        return true;
    }
    @Override
    protected void checkReady(String playerName) throws GainServerException {
        // A player is ready only once they own at least one goblin sitting in any piece box;
        // otherwise the exception message tells them to commit one.
        for (Entity goblin : getTheState().getEntities(/*in any piece box*/GbdEntityFilters.goblinsInPiecebox)) {
            if (playerName.equals(PieceShared.getPlayerName(goblin))) {
                return;
            }
        }
        throw new GainServerException("Player " + playerName + " committed no goblins. Recruit and commit at least 1 goblin.");
    }

    @Override
    public GameInternalSettings getInternalSettings() {
        return settings;
    }

    private void assignGbdGoals(int goatsHead) throws GainServerException {
        // Each light switch's owner is looked up before the goal is built.
        List<Integer> switches = getTheState().getEntityIds(GbdEntityFilters.LightSwitches);
        for (int switchId : switches) {
            // verify that the switch has an owner.
            GbdGoal.getSwitchOwner(getTheState(), switchId);
        }

        Map<LocationOnBoard, String> circles = new HashMap<>();
       
        // collect the circle entities that had already been created on the pre-start board setup
        List<Entity> circleEnts = getTheState().getEntities(GbdEntityFilters.CirclesOnly);
        for (Entity circleEnt : circleEnts) {
            String owner = PieceShared.getPlayerName(circleEnt);
            int circleId = EntityShared.getId(circleEnt);
            ILocation circleLoc = PieceShared.getLocation(circleEnt);
            if (!(circleLoc instanceof LocationOnBoard))
                throw new GainServerException("bad circle location:"+circleLoc);

            // put returns the previous owner at that location, so a second circle on the same cell
            // fails setup. A circle that is not on the board also fails.
            if (circles.put((LocationOnBoard) circleLoc, owner) != null)
                throw new GainServerException("more than one circle per loc ? surplus:"+circleEnt);
            glog("assigned circle "+circleId+" at "+circleLoc+" to " + owner);
        }
       
        // The one goal, holding the switches, the circles keyed by location and the goat's head
        // id, is stored on the const view entity, where getGoal reads it.
        GbdGoal theSingleGoal = new GbdGoal(switches, circles, goatsHead);
        GbdViewConst.setGoal(getTheState().getConstViewEntity(), theSingleGoal);
    }

    /** @return the logic instance tied to the game */
    public GbdGameLogic getGbdGameLogic() {
        // The cast holds because createLogic always builds a GbdGameLogic.
        return (GbdGameLogic) getLogic();
    }

    public GbdPlayerInfo getPlayerInfo(String player) {
        // Returns null for a player with no stored info.
        Map<String, GbdPlayerInfo> infos = GbdViewConst.getPlayerInfo(getTheState().getConstViewEntity());
        return infos.get(player);
    }

    @Override
    protected void onProcessTurnAfterEventProcessing(ChangeSet ret) {
       
        // When reinforcements are disabled, every piece-box piece is removed after event
        // processing on each turn except turn 0, so late recruits cannot be deployed.
        if (!GbdTweaks.getAllowReinforcments()) {
            int currentTurn = ViewVar.getTurnNumber(getTheState().getVariableViewEntity());
            if (currentTurn == 0)
                return;
            this.removeAllPieceboxPieces();
        }
    }

    private void addReinforcmentZones() {
        // Only grid boards are supported; any other board parameters throw.
        BoardParams boardParams = ViewConst.getBoardParams(getTheState().getConstViewEntity());
        if (!(boardParams instanceof GridParams)) {
            throw new RuntimeException("non grid - not supported now");
        }
        GridParams gp = (GridParams) boardParams;
        int slotId;
        slotId=0;

        boolean top = true;
        Set <Integer> nogoZone = new HashSet<Integer>();
        // Uses the same slot walk as createRandomCircles: the first player found gets the top
        // zone, later players the other zone.
        for (int i=0; i <getGeneric2realPlayerName().size(); i++) {
            String slotName = String.valueOf(slotId);
            slotId++;
            String player = getGeneric2realPlayerName().get(slotName);
            if (player==null) {
                continue;
            }
            int zoneId = BoardUtils.createReinforcementZone(player, getTheState(), gp, gameIdProvider,top);
            // The union of every reinforcement zone's cells becomes one shared zone.
            nogoZone.addAll(getTheState().getZone(zoneId));
            glog("assigned reinforcment zone "+zoneId+" to "+player);
            top = false;
        }
        // That union zone is client-side, owned by the placeholder player name "N" and tagged
        // NOGO_ZONE. Each of its cells also gets a chalk X entity.
        Entity nogoZoneEnt = BoardUtils.createZone(getTheState(), gameIdProvider, nogoZone);
        EntityShared.setClientSide(nogoZoneEnt);
        PieceShared.setPlayerName(nogoZoneEnt, "N");
        ViewVar.setTagAndMapping(getTheState().getVariableViewEntity(), nogoZoneEnt, "NOGO_ZONE");
        for (int cell :nogoZone) {
            EntityGenerator.createChalkX(this, gameIdProvider,  new LocationOnBoard(cell));
        }
    }
    
    @Override
    public void onEndTurn(ChangeSet changes) throws GainServerException {
        // The turn number is read after the base class has ended the turn. The deployment zone is
        // assigned once, when it reads 1, using every zone tagged REINFORCEMENT_ZONE and that
        // zone's owner.
        super.onEndTurn(changes);
        int currentTurn = ViewVar.getTurnNumber(getTheState().getVariableViewEntity());
        if (currentTurn == 1) {
            // assign deployment zones once
            Set <Integer> reZoneIds = ViewVar.getTagMapping(getTheState().getVariableViewEntity(), "REINFORCEMENT_ZONE");
            for (int reZoneId : reZoneIds) {
                Entity reZone = getTheState().getEntity(reZoneId);
                String owner = PieceShared.getPlayerName(reZone);
                assignDeploymentZone(owner, reZoneId);
            }
        }
    }

    @Override
    protected void onAfterEvent(ChangeSet turnChanges) throws GainServerException {
        // play on until end of turn regardless.
        // firstWin only relevant upon the first time reaching a win, not effecting anything
        if((getPhase() == GamePhase.STARTED) && (firstWinner == null)) {
            GbdGoal goal = getGoal();
            if (goal == null) {
                throw new GainServerException("no goal: cannot check for a win");
            }
            // The touchdown check runs before the switch check, so it wins when both happen in the
            // same event. The owner of the touched circle loses, and the opponent is the winner.
            String loser = goal.getTouchdownCircleOwner(getTheState(), getGbdGameLogic().getMatchRuleset().isTouchdownCarryOnly());
            if (loser!= null) {
                setFirstWin("Game finished : shmadz'k touched-down", getOpponent(loser));
                return;
            } 
            
            // If one player owns every switch, that player wins.
            String switchesOwner = goal.getAllSwitchesOwner(getTheState());
            if (switchesOwner!=null) {
                setFirstWin("Game finished : all switches are set", switchesOwner);
            }
            return;
        }
    }

    /** record the first win detected this turn and its winner */
    private void setFirstWin(String message, String winner) {
        // Only records the win. checkGameFinish ends the game with it.
        glog("first win of the turn: "+message + " winner:"+winner+". the turn plays on to its end");
        firstWinMessage = message;
        firstWinner = winner;
    }

    /** @return the single other player. assumes a 2-player game */
    private String getOpponent(String player) throws GainServerException {
        List<String> players = getPlayers();
        // Succeeds only with exactly two players that include the given one; anything else throws.
        if (players.size() == 2 && players.contains(player))
            return players.get(0).equals(player) ? players.get(1) : players.get(0);
        throw new GainServerException("no single opponent of "+player+" in "+players);
    }
    

    @Override
    public void checkGameFinish(ChangeSet changes) throws GainServerException {
        // prefer the first win detected during the turn
        if (firstWinner != null) {
            finishWithWinner(changes, firstWinMessage, firstWinner);
            return;
        }
        int currentTurn = ViewVar.getTurnNumber(getTheState().getVariableViewEntity());
        if (currentTurn <= 60)
            return;
        
        List<String> players = getPlayers();
        // Exactly two players are required before scoring.
        if (players.size() != 2) {// assume 2 
            throw new GainServerException("more than 2 players not currently supported");
        }
        int highestScore = Integer.MIN_VALUE;
        String highestScoreHolder = null;
        for (String player : players) {
            int score = getGoal().calculateScoreForPlayer(getTheState(), player).getScore();
            glog("player: " +player + " score:" + score);
            // Strictly higher scores take the lead, and an equal score clears the holder. With
            // scores 3 and 7 the second player wins; with 5 and 5 the holder ends as null.
            if (highestScore < score) {
                highestScore = score;
                highestScoreHolder = player;
            } else if (highestScore == score) {
                highestScoreHolder = null; // tie: no winner
            }
        }

        // A tie is reported with "?" as the winner.
        finishWithWinner(changes, "Game finished on turn#", highestScoreHolder != null ? highestScoreHolder : "?");
    }

    private void finishWithWinner(ChangeSet changes, String finishMessage, String winner) {
        // Example of the message: "Game finished on turn#" becomes "Game finished on turn#.
        // .Winner is ... B".
        finish(changes,finishMessage+". " + String.format(".Winner is ... %s", winner),
                false,
                winner);
    }

    private void finish(ChangeSet changes, String finishMessage, boolean isError, String winner) {
        glog("game finished with message:"+finishMessage);
        // The game is archived on close if it ended in error, or if the archive-all tweak is on.
        if (isError) {
            gerr("keeping game that finished with error:"+finishMessage);
            archiveOnClose = true;
        } else if (GbdTweaks.getArchiveAllGames()) {
            glog("keeping game (archive all set):"+finishMessage);
            archiveOnClose = true;
        }
        
        
        // The base class finishes the game before the ending changes are built, so they are added
        // afterwards.
        super.finish();

        for (String player : getPlayers()) {
            // Each player gets a change set of their own: the win sound if they are the winner,
            // otherwise the lose sound, then an end-game change with the winner and the message.
            // With "?" as the winner, every player hears the lose sound.
            ImmutableSet<String> playerAsSet = ImmutableSet.<String>copyOf(new String[] { player });
            if (player.equals(winner)) {
                SoundChange endingSound = new SoundChange(
                        getCurrentTime(), eventTick().getAndIncrement(),
                        GbdSoundDefs.gameEndWinSound, null, 1f, true, null, getCurrentTime());
                changes.put(endingSound , playerAsSet);
            } else {
                SoundChange endingSound = new SoundChange(getCurrentTime(), eventTick().getAndIncrement(),
                        GbdSoundDefs.gameEndLoseSound, null, 1f, true, null, getCurrentTime());
                changes.put(endingSound , playerAsSet);
            }
            changes.put(new EndGameChange(getCurrentTime(), eventTick().getAndIncrement() , 
                    winner,
                    finishMessage), playerAsSet);
        }
    }

    /** @return the goal of this game */
    public GbdGoal getGoal() {
        // Reads the goal stored by assignGbdGoals. onAfterEvent throws if it is null.
        return GbdViewConst.getGoal(getTheState().getConstViewEntity());
    }

    @Override
    public void onAdd(Event e) {
        // Keeps the latest end time of any in-cycle event ever added. A piece action uses its end
        // time and any other event its start time, so an action from 500 to 900 raises the mark to
        // 900. The mark never goes down.
        if (isInCycleEvent(e)) {
            int eventEndTime = e instanceof EventPieceAction
                    ? ((EventPieceAction) e).getEndTime()
                    : e.getTime();
            if (eventEndTime > lastInCycleEventTime) {
                lastInCycleEventTime = eventEndTime;
            }
        }
        super.onAdd(e);
    }

    /** @return true if this event participates in in-cycle emulation. smell trace fade-outs are excluded */
    boolean isInCycleEvent(Event e) {
        // Every event counts except smell trace fade-outs, so those never raise the latest
        // in-cycle time.
        return !(e instanceof EventSmellTraceFadeOut);
    }

    /** @return the largest end-time of any scheduled in-cycle event */
    public int getLastInCycleEventTime() {
        // Starts at Integer.MIN_VALUE until the first in-cycle event is added.
        return lastInCycleEventTime;
    }

    /** park an event until the cycle boundary. not added to the live queue until released */
    public void addAtCycleBoundary(Event e) {
        // Parked events stay out of the live queue, so they neither run nor raise the latest
        // in-cycle time until they are released.
        cycleBoundaryEvents.add(e);
    }

    /** releases the events that have been originally schedueled to happen at switcheover
     * @param all - the cycle is complete, release regardless of time
     * @return true if at least one event was released
     */
    public boolean releaseCycleBoundaryEvents(boolean all) {
        // Without all, only events due by now are released and later ones stay parked; with all,
        // every parked event goes. Events released late are moved up to the current time, so one
        // parked at 400 and released at 600 runs at 600. Events are released in the order they
        // were parked.
        boolean released = false;
        Iterator<Event> it = cycleBoundaryEvents.iterator();
        while (it.hasNext()) {
            Event e = it.next();
            if (!all && e.getTime() > getCurrentTime())
                continue;
            it.remove();
            
            if (e.getTime() < getCurrentTime())
                e.setTime(getCurrentTime());
            glog("releasing cycle boundary event:"+e);
            getEventQueue().add(e);
            released = true;
        }
        return released;
    }
}
