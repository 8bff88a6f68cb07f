/*
 * Merges the per-piece FOVs of one sensor into a MergedFOV per player, kept on the game's variable
 * view entity, and records which players have ever seen each cell. When a piece's FOV delta
 * arrives, onFovUpdate folds it into the owning player's merged FOV; a non-empty merged delta
 * becomes a FovChange addressed only to that player and feeds the once-seen index.
 * getCellVieweingPlayers answers from the merged FOVs and, in debug runs, checks that answer
 * against a recomputation from every piece.
 */
package com.elnezo.hexgain.server.fov;

import com.google.common.collect.ImmutableSet;
import com.elnezo.gain.infra.GainTweaks;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.Gamelog;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.server.events.PlayerProjectionFilterFactory;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.changes.FovChange;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.MergedFOV;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.fov.ViewMap;
import com.elnezo.hexgain.shared.logic.IViewLogic;
import com.elnezo.hexgain.shared.logic.LocationTracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * updates merged fov from a given player's piece, and generate fow change event for such player.
 */
public class MergedFovTracker extends FovTracker implements IMergedFovTracker {
    final private org.slf4j.Logger staticLogger = org.slf4j.LoggerFactory.getLogger(MergedFovTracker.class.getSimpleName());
    final private static ImmutableSet<String> NoOne = ImmutableSet.copyOf(new HashSet<String>());
    /**
     * Cell ID to names of players whose merged FOV has ever gained that cell; entries are only
     * added, in produceViewChangeEventsFromDeltaMergedFov, and never removed.
     */
    final private ViewMap<Integer, String> cell2playersWhoOnceSawIt = new ViewMap<>();
    final protected LocationTracker locationTracker;
    final protected AtomicInteger eventTick;

    final protected PlayerProjectionFilterFactory playerProjectionFilterFactory;

    public MergedFovTracker(SensorType fovSensor,
                            Gamelog glog,
                            PlayerProjectionFilterFactory playerProjectionFilterFactory,
                            AtomicInteger eventTick,
                            IViewLogic logic,
                            LocationTracker locationTracker,
                            GainHTGGameView state) {
        super(fovSensor, glog, logic, state);
        this.locationTracker = locationTracker;
        this.eventTick = eventTick;
        this.playerProjectionFilterFactory = playerProjectionFilterFactory;
    }

    @Override
    protected void checkViewGraphForChangedTarget(int pieceID, ChangeSet changes) {

    }


    @Override
    protected void onFovUpdate(int pieceID, Fov pieceDelta, ChangeSet changes) {
        int time = state.getCurrentTime();
        Entity piece = state.getPiece(pieceID);
        String playerName = PieceShared.getPlayerName(piece);
        MergedFOV playerFov = getPlayerFovForUpdate(playerName);
        StringBuilder logLine = new StringBuilder();
        // The piece delta is folded into the player's merged FOV and what comes back is the merged
        // delta; an empty merged delta produces no event, no log line and no once-seen update.
        Fov mergedDelta = playerFov.updateFromPieceDelta(pieceDelta, pieceID, logLine);
        if (!mergedDelta.isEmpty()) {
            glog.gdbg(logLine.toString());
            FovChange gmfc = new FovChange(time, 0, mergedDelta, fovSensor);
            // The FovChange carries the current time and the merged delta and is registered for
            // the owning player's name set alone.
            changes.put(gmfc, PieceShared.getPlayerNameAsSet(piece));
            produceViewChangeEventsFromDeltaMergedFov(mergedDelta, changes, time, piece);
        }
    }

    @Override
    public ImmutableSet<String> getCellKnowingPlayers(Integer cell) {
        ImmutableSet<String> ret = cell2playersWhoOnceSawIt.roGet(cell);
        // A cell no player has seen gets the shared empty NoOne set in place of what roGet
        // returned.
        if (ret.isEmpty())
            ret = NoOne;
        return ret;
    }

    @Override
    public ImmutableSet<String> getCellVieweingPlayers(Integer cell, Double eventHeight) {
        // here we need to search players with a projected fov whose array has the cell, and return the userIDs.
        Map<String, FovCell> viewers2 = new HashMap<>();
        Entity vve = state.getVariableViewEntity();
        // A player counts as viewing the cell when their merged FOV has any entry for it;
        // eventHeight is not consulted.
        Map<String, MergedFOV> mfovs = ViewVar.getMergedFovs(vve, fovSensor);

        for (Map.Entry<String, MergedFOV> mfovEntry : mfovs.entrySet()) {
            FovCell fc = mfovEntry.getValue().getFov().get(cell);
            if (fc != null)
                viewers2.put(mfovEntry.getKey(), fc);
        }

        // Debug-only cross-check: rebuilds the best FovCell per player from each piece's regular
        // and magic FOV, skipping pieces of player "N", and throws a RuntimeException if that map
        // differs from the merged one in players or cell values.
        if (GainTweaks.getDebugRt()) {
            Map<String, FovCell> viewers = new HashMap<>();
            for (Entity e : state.getEntities(new FovEntityFilters.WithPotentialFov(fovSensor))) {
                String piecePlayer = PieceShared.getPlayerName(e);
                if (piecePlayer.equals("N"))
                    continue;
                if (PieceShared.hasFov(e, fovSensor)) {
                    Fov fov = PieceShared.getFov(e, fovSensor);
                    FovCell thisPieceViewQuality = fov.get(cell);
                    if (thisPieceViewQuality != null) {
                        FovCell curMax = viewers.get(piecePlayer);
                        // The better reading wins, so a player with two pieces seeing the cell
                        // keeps the stronger FovCell of the two.
                        if (curMax == null ||
                                thisPieceViewQuality.betterThan(curMax)) {
                            viewers.put(piecePlayer, thisPieceViewQuality);

                        }
                    }
                }
                if (PieceShared.hasMagicFov(e, fovSensor)) {
                    FovCell thisPieceViewQuality = PieceShared.getMagicFov(e, fovSensor).get(cell);
                    if (thisPieceViewQuality != null) {
                        FovCell curMax = viewers.get(piecePlayer);
                        if (curMax == null ||
                                thisPieceViewQuality.betterThan(curMax)) {
                            viewers.put(piecePlayer, thisPieceViewQuality);

                        }
                    }
                }
            }
            if (!viewers.equals(viewers2))
                throw new RuntimeException("validation failed");
        }
        return ImmutableSet.copyOf(viewers2.keySet());
    }

    private MergedFOV getPlayerFovForUpdate(String playerName) {
        Entity vve = state.getVariableViewEntity();
        Map<String, MergedFOV> mfovs = ViewVar.getMergedFovs(vve, fovSensor);
        MergedFOV playerFov = mfovs.get(playerName);
        // Merged FOVs are created on first use, named from the player, the sensor and the identity
        // hash of the state, and put into the map returned by ViewVar.getMergedFovs.
        if (playerFov == null) {
            playerFov = new MergedFOV(playerName + "_" + fovSensor + "@" + System.identityHashCode(state));
            mfovs.put(playerName, playerFov);
            staticLogger.info("new player fov for player " + playerName + " @ " + vve.hashCode() + "," + state.hashCode() + " : " + playerFov);
        }
        return playerFov;
    }

    private void produceViewChangeEventsFromDeltaMergedFov(Fov mchanged, ChangeSet changes, int time, Entity piece) {
        String playerName = PieceShared.getPlayerName(piece);
        PieceShared.getPlayerNameAsSet(piece);
        StringBuilder seenFirstTime = new StringBuilder();
        boolean hasChanges = false;
        for (int cell : mchanged.keySet()) {
            FovCell cc = mchanged.get(cell);
            // FOV_GONE entries are skipped, so losing sight of a cell never removes a player from
            // its once-seen set; only new cell and player pairs are added and listed together in
            // one log line.
            if (cc.equals(FovCell.FOV_GONE))
                continue;
            if (!cell2playersWhoOnceSawIt.has(cell, playerName)) {
                seenFirstTime.append(cell).append(",");
                hasChanges = true;
                cell2playersWhoOnceSawIt.add(cell, playerName);
            }
        }
        if (hasChanges)
            fovlog("player " + playerName + " now sees cells: " + seenFirstTime.toString());
    }


}
