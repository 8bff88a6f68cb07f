/*
 * Keeps, for one sensor type, a directed graph of which pieces sense which other pieces, and
 * derives from it which players see each piece, emitting spot and lose changes each addressed to a
 * single player. Every pair goes through checkWatcherTargetPair. It asks the view logic whether
 * the watcher senses the target and updates both mirrored piece maps. If that edge flipped, it
 * compares the target's viewing players before and after to decide whether the watcher's player
 * gained or lost sight. A field-of-view change re-checks one watcher, a changed target re-checks
 * its possible watchers, and purgePiece strips a piece from all three maps.
 */
package com.elnezo.hexgain.server.fov;

import com.google.common.collect.ImmutableSet;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.server.game.Gamelog;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisualViewChange;
import com.elnezo.hexgain.server.events.PlayerProjectionFilterFactory;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.ViewProjectionFilter;
import com.elnezo.hexgain.shared.changes.PieceSpotChange;
import com.elnezo.hexgain.shared.entities.EntityFilter;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.fov.ViewMap;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.location.LocationUtils;
import com.elnezo.hexgain.shared.logic.IViewLogic;
import com.elnezo.hexgain.shared.logic.LocationTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewGraph extends MergedFovTracker implements IViewGraph {
	private static Logger staticLogger = LoggerFactory.getLogger(ViewGraph.class.getSimpleName());

	/**
	 * Watcher to the targets it currently senses; piece2viewingPieces is the reverse index.
	 * updateViewGraph always changes both together and logs an error when they disagree.
	 */
	private final ViewMap<Integer, Integer> piece2visiblePieces = new ViewMap<>();
	private final ViewMap<Integer, Integer> piece2viewingPieces = new ViewMap<>();
	/**
	 * Per target, the players a spot change has been emitted for. It gains the player on a gain
	 * and loses it in lostSinglePiece with main set, so it mirrors what each player has been told.
	 */
	private final ViewMap<Integer, String> piece2viewingPlayers = new ViewMap<>();

	public ViewGraph(SensorType sensorType, Gamelog glog, PlayerProjectionFilterFactory playerProjectionFilterFactory,
			AtomicInteger eventTick, IViewLogic logic, LocationTracker locationTracker, GainHTGGameView state) {
		super(sensorType, glog, playerProjectionFilterFactory, eventTick, logic, locationTracker, state);
	}

	@Override
	public void initFromState() {
		// Each physical piece is first checked against itself with gain only, before the inherited
		// initialisation runs.
		ChangeSet selfChanges = new ChangeSet();
		for (Entity e : state.getEntities(EntityFilter.physicalOnly)) {
			int pieceID = EntityShared.getId(e);
			checkWatcherTargetPair(pieceID, pieceID, true, false, selfChanges);
		}
		glog.glog("changes due to self check:"+selfChanges);
		super.initFromState();
		ChangeSet resetChanges = new ChangeSet();

		// After the inherited state is set up, every piece that may have a field of view is
		// re-checked as a watcher, so edges match the loaded state.
		List<Entity> onBoardOrWithFov = state.getEntities(new FovEntityFilters.WithPotentialFov(fovSensor));
		for (Entity piece : onBoardOrWithFov) {
			int pieceID = EntityShared.getId(piece);
			checkViewGraphForChangedWatcher(pieceID, resetChanges);
		}

		glog.glog("changes due to watcher reset:" + resetChanges);
		printAndCheckPieceViewGraph();
	}

	@Override
	protected void onFovUpdate(int pieceID, Fov pieceDelta, ChangeSet changes) {
		// The graph is re-checked for this watcher before the inherited update is applied.
		checkViewGraphForChangedWatcher(pieceID, changes);
		super.onFovUpdate(pieceID, pieceDelta, changes);
	}

	@Override
	protected void checkViewGraphForChangedTarget(int pieceID, ChangeSet changes) {
		Entity piece = state.getPiece(pieceID);
		// Existing watchers may only lose sight here. The loop runs over a copy because
		// checkWatcherTargetPair can remove entries from this set while it runs.
		for (Integer currentWatcherID : new ArrayList<>(piece2viewingPieces.roGet(pieceID))) {
			checkWatcherTargetPair(currentWatcherID, pieceID,false, true, changes);
		}
		ILocation loc = PiecePhysical.getLocation(piece);

		// a carried piece is checked against its carrier and spotted at the carrier's location
		Integer parentId = LocationUtils.getParent(loc);
		// Example: an item carried by piece 7 on cell C first gets the pair (7, item) checked. Its
		// location then becomes piece 7's location, so watchers of C are checked against the item.
		if (parentId != null) {
			checkWatcherTargetPair(parentId, pieceID, true, false, changes);
			Entity parent = state.getPiece(parentId);
			loc = PiecePhysical.getLocation(parent);
		}

		// If the resolved location is not on the board, no cell watchers are checked and only
		// existing watchers and the carrier were considered.
		if (loc instanceof LocationOnBoard) {
			LocationOnBoard lob = (LocationOnBoard) loc;

			EntityFilter watchersOfCurrentLocation = new FovEntityFilters.WatchersOfCell(lob.getCell(), fovSensor);
			for (Entity potentialSpotter : state.getEntities(watchersOfCurrentLocation)) {
				int potentialSpotterId = EntityShared.getId(potentialSpotter);
				checkWatcherTargetPair(potentialSpotterId, pieceID, true, false, changes);
			}
		}
	}

	/**
	 * Returns true only when the edge flips: an existing edge with newVis false is removed, and a
	 * missing edge with newVis true is added. Otherwise nothing changes. A mismatch between the
	 * two maps is logged but not repaired.
	 */
	private boolean updateViewGraph(int watcherID, int targetID, boolean newVis) {
		if (piece2visiblePieces.has(watcherID, targetID)) {
			if (!piece2viewingPieces.has(targetID, watcherID)) {
				glog.gerr("piece " + watcherID + " sees " + targetID + " but not marked as viewing it ");
			}
			if (!newVis) {
				state.getPiece(watcherID).elog(GainGame.timeStr(state.getCurrentTime()), "lost "+targetID);
				piece2viewingPieces.remove(targetID, watcherID);
				piece2visiblePieces.remove(watcherID, targetID);
				return true;
			}
		} else {
			if (piece2viewingPieces.has(targetID, watcherID)) {
				glog.gerr("piece " + watcherID + " does not see " + targetID + " but is marked as viewing it ");
			}
			if (newVis) {
				state.getPiece(watcherID).elog(GainGame.timeStr(state.getCurrentTime()), " spots "+targetID);
				piece2viewingPieces.add(targetID, watcherID);
				piece2visiblePieces.add(watcherID, targetID);
				return true;
			}
		}
		return false;
	}

	/**
	 * Projects the target through the watcher player's filter so the change carries only what that
	 * player may see. A null projection throws. Each call takes one event tick.
	 */
	private PieceSpotChange produceSpotChange(String watcherPlayer, int targetID, int watcherID) {
		Entity target = state.getEntity(targetID);
		ViewProjectionFilter filter = this.playerProjectionFilterFactory.createPlayerFilter(watcherPlayer);
		Entity targetView = filter.entityFilter(state, target);
		if (targetView == null) {
			throw new RuntimeException("spotted " + targetID + " but player filter returns null view for " + watcherPlayer);
		}
		fovlog("player " + watcherPlayer + " spots " + targetID + " as " + targetView + " watcher " + watcherID);

		EntityVisualViewChange evvc = new EntityVisualViewChange( targetView);
		return new PieceSpotChange( state.getCurrentTime(), targetID, eventTick.getAndIncrement(), evvc, null, true);

	}

	/**
	 * Turns a flipped piece edge into a player-level event. viewersBefore comes from the full
	 * player set taken before the edge update, while viewersAfter counts only owners of current
	 * watchers. Example: target 5 recorded for player A and watched only by A's piece 3; removing
	 * edge 3→5 leaves after empty, so isLost. If A's piece 4 still watches 5, neither flag is set.
	 */
	private void onPieceVisChanged(int watcherID, int targetID, boolean canGain, boolean canLose, ChangeSet ret, Set<String> viewersBefore) {

		List<PieceSpotChange> newChanges = new LinkedList<>();
		Entity watcher = state.getEntity(watcherID);
		String watcherPlayer = PieceShared.getPlayerName(watcher);

		Set<String> viewersAfter = getPieceVieweingPlayersRecalc(targetID);

		boolean isLost = viewersBefore.contains(watcherPlayer) && !viewersAfter.contains(watcherPlayer);
		boolean isGained = !viewersBefore.contains(watcherPlayer) && viewersAfter.contains(watcherPlayer);

		if (isLost) {
			if (!canLose || isGained) {
				glog.gerr("lose sight not expected here. watcher:" + watcherID + " target:" + targetID + " gained:" + isGained);
			}
			// The target's visual inventory items also drop this watcher's edges and each gets a
			// lose change. Only the main target is removed from piece2viewingPlayers.
			for (int item : state.getVisualInventory(targetID)) {
				if (this.piece2visiblePieces.has(watcherID, item)) {
					piece2viewingPieces.remove(item, watcherID);
					piece2visiblePieces.remove(watcherID, item);
				}
				lostSinglePiece(item, newChanges, watcher, watcherPlayer, false);

			}
			lostSinglePiece(targetID, newChanges, watcher, watcherPlayer, true);
		}
		if (isGained) {
			if (!canGain || isLost) {
				glog.gerr("gain sight not expected here. watcher:" + watcherID + " target:" + targetID + " lost:" + isLost);
			}
			if (this.piece2viewingPlayers.has(targetID, watcherPlayer)) {
				glog.gerr("already has view. player " + watcherPlayer + " spots " + targetID);
			}
			if (!this.piece2viewingPlayers.add(targetID, watcherPlayer)) {
				glog.gerr("failed to set view . player " + watcherPlayer + " spots " + targetID);
			}
			// On gain, each visual inventory item gets an edge from the watcher and its own spot
			// change, and the target's spot change is added last.
			for (int item : state.getVisualInventory(targetID)) {
				if (!this.piece2visiblePieces.has(watcherID, item)) {
					piece2viewingPieces.add(item, watcherID);
					piece2visiblePieces.add(watcherID, item);
				}
				newChanges.add(produceSpotChange(watcherPlayer, item, watcherID));
			}
			newChanges.add(produceSpotChange(watcherPlayer, targetID, watcherID));

		}

		if (!isGained && !isLost) {
			glog.gtrace("piecewise vis changed, but playerwiser didn't. target:" + targetID + " watcher:" + watcherID);
		}

		// Every change produced here goes only to the watcher's player.
		if (!newChanges.isEmpty()) {
			Set<String> playerSet = new HashSet<>();
			playerSet.add(watcherPlayer);
			for (PieceSpotChange c : newChanges) {
				ret.put(c, ImmutableSet.copyOf(playerSet));
			}
		}
	}

	/**
	 * Appends a lose change with a fresh tick and no view. watcher can be null when called from
	 * purgePiece, and it is used only in the log.
	 */
	private void lostSinglePiece(int targetID, List<PieceSpotChange> newChanges, Entity watcher, String watcherPlayer, boolean main) {
		fovlog("player " + watcherPlayer + " loses " + targetID + " last watcher:" + watcher);
		if (main) {
			if (!piece2viewingPlayers.remove(targetID, watcherPlayer)) {
				glog.gerr("no view found : player " + watcherPlayer + " loses " + targetID);

			}
		}
		if (newChanges != null) {
			newChanges.add(new PieceSpotChange( state.getCurrentTime(), targetID, eventTick.getAndIncrement(), null, null, false));
		}
	}

	/**
	 * First the piece is removed as a target from every watcher's visible set, and its reverse
	 * entry is dropped. Then it is handled as a watcher: each target it saw loses the reverse
	 * entry. Any player of that target's recorded viewers missing from the recalculated set gets a
	 * lose change.
	 */
	@Override
	public void purgePiece(int pieceID, ChangeSet changes) {
		super.purgePiece(pieceID, changes);
		for (int watcherID : piece2viewingPieces.roGet(pieceID)) {
			if (piece2visiblePieces.has(watcherID, pieceID)) {
				piece2visiblePieces.remove(watcherID, pieceID);
			}
		}
		for (int watcherID : piece2visiblePieces.roGetKeys()) {
			if (piece2visiblePieces.has(watcherID, pieceID)) {
				piece2visiblePieces.remove(watcherID, pieceID);
			}
		}
		piece2viewingPieces.removeKey(pieceID);

		for (int targetID : piece2visiblePieces.roGet(pieceID)) {
			if (piece2viewingPieces.has(targetID, pieceID)) {
				piece2viewingPieces.remove(targetID, pieceID);
			}
			Entity targetEnt = state.getPiece(targetID);
			if (targetEnt != null) {
				Set<String> viewersAfter = getPieceVieweingPlayersRecalc(targetID);
				for (String player : piece2viewingPlayers.roGet(targetID)) {
					if (!viewersAfter.contains(player)) {
							List<PieceSpotChange> loseChanges = new ArrayList<>();
							lostSinglePiece(targetID, loseChanges, null, player, true);
							// A null changes set is accepted: view state is still updated but no
							// change is delivered.
							if (changes != null && !loseChanges.isEmpty()) {
								for (PieceSpotChange c : loseChanges) {
									changes.put(c, ImmutableSet.of(player));
								}
							}
					}
				}
			}
		}

		for (int targetID : piece2viewingPieces.roGetKeys()) {
			if (piece2viewingPieces.has(targetID, pieceID)) {
				piece2viewingPieces.remove(targetID, pieceID);
			}
		}
		piece2visiblePieces.removeKey(pieceID);

		// Every player that had been told about the purged piece gets a lose change, then its
		// player entry is removed.
		for (String player : piece2viewingPlayers.roGet(pieceID)) {
			PieceSpotChange loseChange = new PieceSpotChange( state.getCurrentTime(), pieceID, eventTick.getAndIncrement(), null, null, false);
			if (changes != null) {
				changes.put(loseChange, ImmutableSet.of(player));
			}
		}
		piece2viewingPlayers.removeKey(pieceID);
	}

	/**
	 * Current targets are checked with lose only, and pieces in the field-of-view cells with gain
	 * only, excluding current targets so no pair is checked twice. Example: sees {2,3}, cells hold
	 * {3,4}: pairs 2 and 3 are checked for loss, 4 for gain.
	 */
	private void checkViewGraphForChangedWatcher(int pieceID, ChangeSet ret) {
		Entity piece = state.getPiece(pieceID);

		Fov fov = PieceShared.getFov(piece, fovSensor);

		ImmutableSet<Integer> potentialLostSight = this.piece2visiblePieces.roGet(pieceID);
		for (int otherID : potentialLostSight) {
			checkWatcherTargetPair(pieceID, otherID, false, true, ret);
		}
		Map<Integer, LocationOnBoard> potentialGainSight = this.locationTracker.getEntitiesByMultipleCells(fov.keySet());
		potentialGainSight.keySet().removeAll(potentialLostSight);
		for (int otherID : potentialGainSight.keySet()) {
			checkWatcherTargetPair(pieceID, otherID, true, false, ret);
		}

	}

	private void checkWatcherTargetPair(int watcherID, int targetID, boolean canGain, boolean canLose, ChangeSet changes) {
		Entity watcher = state.getEntity(watcherID);
		// A missing watcher, or a missing or non-physical target, has its stale edges removed
		// without emitting any change.
		if (watcher == null) {
			if (this.piece2visiblePieces.has(watcherID, targetID)) {
				piece2visiblePieces.remove(watcherID, targetID);
			}
			if (piece2viewingPieces.has(targetID, watcherID)) {
				piece2viewingPieces.remove(targetID, watcherID);
			}
			return;
		}
		// Nature pieces never gain or lose edges as watchers.
		if (PieceShared.isNaturePiece(watcher)) {
			return;
		}
		Entity target = state.getEntity(targetID);
		if (target == null || !(PiecePhysical.isPhysical(target))) {
			if (this.piece2visiblePieces.has(watcherID, targetID)) {
				piece2visiblePieces.remove(watcherID, targetID);
			}
			if (piece2viewingPieces.has(targetID, watcherID)) {
				piece2viewingPieces.remove(targetID, watcherID);
			}
			return;
		}

		boolean canSeeNow = viewLogic.canSense(watcher, target);
		// Taken before updateViewGraph because onPieceVisChanged compares it with a set
		// recalculated after the edge changed.
		ImmutableSet<String> viewersBefore = getPieceVieweingPlayers(targetID);

		boolean pieceVisChanged = updateViewGraph(watcherID, targetID, canSeeNow);

		if (pieceVisChanged) {
			onPieceVisChanged(watcherID, targetID, canGain, canLose, changes, viewersBefore);
		}
	}

	/**
	 * Writes the graph to the fov log. "(ERR)" marks a missing reverse entry, and "*" marks a
	 * target that does not see its viewer back.
	 */
	private void printAndCheckPieceViewGraph() {
		StringBuilder sb = new StringBuilder();
		Set<Integer> pieces = this.piece2visiblePieces.roGetKeys();
		for (int v : pieces) {
			Entity viewer = this.state.getPiece(v);
			PieceShared.getPlayerName(viewer);
			sb.append(v + "->");
			for (int t : this.piece2visiblePieces.roGet(v)) {
				this.state.getPiece(v);
				sb.append(t + ",");
				if (!this.piece2viewingPieces.has(t, v)) {
					sb.append("(ERR)");
				}
				if (!this.piece2visiblePieces.has(t, v)) {
					sb.append("*");
				}
			}
			sb.append(" ; ");
		}
		fovlog(sb.toString());
	}

	public boolean hasVisibleEdge(int watcher, int target) {
		return this.piece2visiblePieces.has(watcher, target);
	}

	/**
	 * True if the id is found through hasViewers in any map, or as a value in either piece map.
	 */
	public boolean containsEntity(int id) {
		if (this.piece2viewingPlayers.hasViewers(id) || this.piece2viewingPieces.hasViewers(id) || this.piece2visiblePieces.hasViewers(id)) {
			return true;
		}
		for (int k : this.piece2visiblePieces.roGetKeys()) {
			if (this.piece2visiblePieces.has(k, id)) {
				return true;
			}
		}
		for (int k : this.piece2viewingPieces.roGetKeys()) {
			if (this.piece2viewingPieces.has(k, id)) {
				return true;
			}
		}
		return false;

	}

	@Override
	public String toString() {
		return "ViewGraph{ sensor:" + fovSensor + " }";
	}

	@Override
	public ImmutableSet<String> getPieceVieweingPlayers(int pieceID) {
		// Recorded players come first. For a piece in an inventory that is not hidden in a foreign
		// inventory, players seeing the carrier are added recursively, and the owner is always
		// added when present. A missing piece returns only the recorded players.
		ImmutableSet.Builder<String> retB = ImmutableSet.builder();
		retB.addAll(this.piece2viewingPlayers.roGet(pieceID));
		Entity piece = state.getPiece(pieceID);
		if (piece == null) {
			staticLogger.error("piece not found:"+pieceID);
			return retB.build();
		}
		ILocation loc = PiecePhysical.getLocation(piece);
		Integer parent = LocationUtils.getParent(loc);
		if (parent != null && loc instanceof LocationInInventory) {
			// whoever sees the carrier also sees its inventory, unless the item is hidden there
			if (!PiecePhysical.isHiddenInForeignInventory(piece)) {
					retB.addAll(getPieceVieweingPlayers(parent));
			}
		}

		String owner = PieceShared.getPlayerName(piece);
		if (owner != null) {
			retB.add(owner);
		}
		return retB.build();

	}

	/**
	 * Only the owners of pieces currently sensing the target, with no carrier inheritance, owner
	 * or recorded players.
	 */
	public Set<String> getPieceVieweingPlayersRecalc(int target) {
		Set<String> ret = new HashSet<>();
		for (int watcher : piece2viewingPieces.roGet(target)) {
			ret.add(PieceShared.getPlayerName(state.getPiece(watcher)));
		}
		return ret;
	}

}
