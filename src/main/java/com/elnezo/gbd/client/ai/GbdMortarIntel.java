package com.elnezo.gbd.client.ai;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.shared.changes.PieceSpotChange;
import com.elnezo.hexgain.shared.changes.TimedChange;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain data collector for the AI enemy-mortar deduction. It is fed
 * {@link TimedChange} instances whose {@code delta} is the concrete mortar-launch
 * entity at its cell, and records the enemy launch sites seen on the board.
 * Launches at cells the AI itself planned to fire from are counted as own shots.
 */
public final class GbdMortarIntel {

	/** An enemy launch site observed on the board, with observation count. */
	public static final class LaunchCell {
		private final int cell;
		private int lastTurn;
		private int shots;

		LaunchCell(int cell) { this.cell = cell; }

		public int getCell() { return cell; }
		public int getLastTurn() { return lastTurn; }
		public int getShots() { return shots; }
	}

	/** enemy launch cell -> site record (deduplicated across turns). */
	private final Map<Integer, LaunchCell> enemyLaunchCells = new HashMap<>();
	/**
	 * Piece ids of launches already processed, so a launch piece shown again in a later batch is
	 * handled only once.
	 */
	private final Set<Integer> seenLaunchIds = new HashSet<>();

	/**
	 * Own shots the AI has planned this turn (shooter cell -> goblinId).
	 * A launch seen at one of these cells is treated as an own shot and never
	 * recorded as enemy. Reset each {@link #collectTurn}.
	 */
	private final Map<Integer, Integer> plannedOwnShots = new HashMap<>();

	/** Goblins whose FIRE this AI planned this turn, confirmed by an own-launch observation. */
	private final Set<Integer> ownFiredLastTurn = new HashSet<>();

	/**
	 * Registers an own FIRE command by the cell of its shooter.
	 */
	public void ownShotPlanned(int goblinId, int shooterCell) {
		// Keyed by cell, so a second plan for the same shooter cell replaces the earlier goblin
		// id.
		plannedOwnShots.put(shooterCell, goblinId);
	}

	/** Called after each turn lands with the changes of the resolved turn. */
	public void collectTurn(int resolvedTurn, Collection<TimedChange> changes) {
		// Cleared first so getOwnFiredLastTurn reflects only this resolved turn, including an
		// empty batch.
		ownFiredLastTurn.clear();
		for (TimedChange change : changes) {
			if (!(change instanceof PieceSpotChange)) continue;
			PieceSpotChange psc = (PieceSpotChange) change;
			if (!psc.isShow()) continue;
			Entity e = psc.getInitialViewChange().getDelta();
			ILocation loc = PiecePhysical.getLocation(e);
			if (PieceGbdShared.getGbdEntityType(e) != PieceGbdShared.GbdEntityType.MORTAR_LAUNCH
					|| !(loc instanceof LocationOnBoard)) continue;
			// Set.add returns false for a known id, so a repeated show is neither recounted as an
			// enemy shot nor re-confirmed as an own shot.
			if (!seenLaunchIds.add(psc.getPieceID())) continue;
			int cell = ((LocationOnBoard) loc).getCell();

			// OWN-shot filter: if this launch is at a cell the AI planned to fire from,
			// subtract it — it is the AI's own shot, not an enemy.
			Integer ownShooter = plannedOwnShots.get(cell);
			// An own launch is never added to enemyLaunchCells, even when enemies fired from the
			// same cell in earlier turns.
			if (ownShooter != null) {
				ownFiredLastTurn.add(ownShooter);
				continue;
			}

			LaunchCell lc = enemyLaunchCells.get(cell);
			if (lc == null) {
				lc = new LaunchCell(cell);
				enemyLaunchCells.put(cell, lc);
			}
			// Every stored record is set here right after creation, so returned sites always have
			// shots of at least 1.
			lc.lastTurn = resolvedTurn;
			lc.shots++;
		}
		// Cleared only after the loop so every launch in this batch is matched against the plan;
		// plans registered later apply to the next collectTurn.
		plannedOwnShots.clear();
	}

	/** Enemy launch sites, most-recently-observed first, then by shot count. Empty until
	 *  the first ENEMY launch is seen (own shots are subtracted via {@link #ownShotPlanned}). */
	public List<LaunchCell> getEnemyLaunchCells() {
		List<LaunchCell> ret = new ArrayList<>(enemyLaunchCells.values());
		// Example: a site with lastTurn 5 and 1 shot comes before lastTurn 4 and 3 shots; with
		// equal turns, more shots come first.
		Collections.sort(ret, (a, b) -> a.lastTurn != b.lastTurn
				? Integer.compare(b.lastTurn, a.lastTurn)
				: Integer.compare(b.shots, a.shots));
		return ret;
	}

	/** Goblins whose FIRE this AI planned, confirmed in the last collected turn to have
	 *  actually launched (via {@link #ownShotPlanned} + the observed launch). An empty
	 *  set means no own launch was observed in that turn. */
	public Set<Integer> getOwnFiredLastTurn() {
		// Read-only view of the live set, so its contents change at the next collectTurn.
		return Collections.unmodifiableSet(ownFiredLastTurn);
	}
}
