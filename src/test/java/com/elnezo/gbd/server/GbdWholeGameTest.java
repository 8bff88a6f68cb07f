/*
 * Plays a full two-player match end to end against the test server. Two users are seeded with
 * goblins over REST, and one game is created, joined, configured and started. Two client
 * controllers then follow the game while the test drives only the first player's pieces. The
 * switch cells are read from the server's live state before play, so the first turn can deploy one
 * goblin beside each switch. Later turns walk each goblin down a breadth-first distance map to its
 * switch and set it. At the end, the last turn blob of the finished game is decoded to check the
 * winner and the switch owners.
 */
package com.elnezo.gbd.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.client.GameClientArgs;
import com.elnezo.gain.client.lobby.GainServerAddress;
import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.infra.platform.comm.rest.client.RestClientSession;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gain.shared.GainJavaObjectProtocol;
import com.elnezo.gain.shared.commands.game.GainCommitAsset;
import com.elnezo.gain.shared.commands.game.GainPlayerReady;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GainTurnMessage;
import com.elnezo.gain.shared.rest.GainCommBatch;
import com.elnezo.gbd.client.GbdController;
import com.elnezo.gbd.shared.entities.aspects.CellGbdShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.metagame.GbdUserRequests;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.changes.EndGameChange;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A whole two-player game on the server through its REST routes, with the client's own model and
 * controller building the turns: create, join, commit the squads, ready, start, deploy, move, set
 * the three switches, win; then the finished game's turn stream.
 */
class GbdWholeGameTest {

	@Test
	void aGameIsWonBySettingAllSwitches() throws Exception {
		// The first player buys three goblins, one for each switch checked at the end, and the
		// second player buys one, which it commits but never moves.
		GainRestClient alice = squad("gameAlice", 3), bob = squad("gameBob", 1);
		String game = alice.createGame("gameAlice", new GameConfiguration("duel", "scenario8_7x7", false));
		// The returned ids identify each player to its Model and controller, and the first one is
		// what the winner is compared against.
		String pa = alice.joinGame(game, "gameAlice", "0"), pb = bob.joinGame(game, "gameBob", "1");
		// Every goblin of the first player is committed to the game, while the second player
		// commits only its first asset.
		for (Entity e : alice.getUserAssets("gameAlice").getEntities())
			alice.configure(game, "gameAlice", new GainCommitAsset(EntityShared.getId(e)));
		bob.configure(game, "gameBob", new GainCommitAsset(EntityShared.getId(bob.getUserAssets("gameBob").getEntities().get(0))));
		alice.configure(game, "gameAlice", new GainPlayerReady());
		bob.configure(game, "gameBob", new GainPlayerReady());
		alice.startGame(game, "gameAlice");
		List<Integer> switches = new ArrayList<>();
		// Switch cells come straight from the server's game state after start, in the filter's
		// order; index k of this list pairs with the k-th goblin of the piecebox on turn 1.
		for (Entity s : ((GbdGame) GainServer.getGame(game)).getTheState().getEntities(GbdEntityFilters.LightSwitches))
			switches.add(((LocationOnBoard) PieceShared.getLocation(s)).getCell());

		// Sets the client sessions' poll interval to 100 ms before the controllers are built; the
		// finally block clears it so it does not carry into later tests.
		System.setProperty(RestClientSession.SYSPROP_POLL_MILLIS, "100");
		// The port is whatever follows the last colon of the base URL, since the greedy regex
		// drops everything up to it; a base URL ending in ":8080" gives 8080.
		GainServerAddress server = new GainServerAddress("127.0.0.1", Integer.parseInt(TestGameServer.baseUrl().replaceAll(".*:", "")));
		Model ma = new Model(pa), mb = new Model(pb);
		GbdController ca = new GbdController(new GameClientArgs(pa, "pw", server), ma);
		GbdController cb = new GbdController(new GameClientArgs(pb, "pw", server), mb);
		// The loop only reads the models, so it depends on the activated controllers updating ma
		// and mb as turns arrive.
		ca.activate();
		cb.activate();
		try {
			// A goblin's entry is removed once its switch is set, and goblins without an entry are
			// left idle.
			Map<Integer, Integer> target = new HashMap<>(); // goblin -> its switch cell
			// Turns count from 1, and the bound ends the loop after turn 39 if the game never
			// finishes.
			for (int turn = 1; turn < 40 && !ma.isGameFinished(); turn++) {
				awaitTurn(ma, turn);
				awaitTurn(mb, turn);
				// awaitTurn also returns on timeout or when the game ends, so the finished check
				// is repeated before any commands are built.
				if (ma.isGameFinished())
					break;
				GainHTGGameView view = ma.getCurrentView();
				// Each goblin tries the deployment-zone cells reachable from its switch in order
				// of distance; a cell is marked used even when the move is refused, so no two
				// goblins aim for the same cell.
				if (turn == 1) { // deploy one goblin next to each switch
					List<Entity> box = view.getEntities(GbdEntityFilters.goblinsInPiecebox);
					Set<Integer> used = new HashSet<>();
					for (int k = 0; k < switches.size(); k++) {
						Map<Integer, Integer> dist = distances(view, switches.get(k));
						// The piecebox must hold at least as many goblins as there are switches,
						// since goblin k goes with switch k.
						int goblin = EntityShared.getId(box.get(k));
						for (int cell : ma.getMyCurrentDeploymentZone().stream().filter(dist::containsKey)
								.sorted(Comparator.comparing(dist::get)).collect(Collectors.toList()))
							if (used.add(cell) && ca.move(goblin, cell) instanceof MoveResponseLegal)
								break;
						target.put(goblin, switches.get(k));
					}
				} else {
					// Each goblin with a goal either sets the switch it stands on or takes one
					// step toward it.
					for (Entity g : ma.getMineOnBoardPieces()) {
						int id = EntityShared.getId(g);
						Integer goal = target.get(id);
						if (goal == null)
							continue;
						int at = ((LocationOnBoard) PieceShared.getLocation(g)).getCell();
						// Only a legal switch response removes the goal, so a refused set is tried
						// again on the next turn.
						if (at == goal) {
							if (ca.setSwitch(id, true, true) instanceof MoveResponseLegal)
								target.remove(id);
							continue;
						}
						// The distance map is rebuilt from this turn's view for each goblin.
						Map<Integer, Integer> dist = distances(view, goal);
						// At most one step is taken per goblin per turn: the first neighbour that
						// is strictly closer and legal wins.
						for (int n : view.getCellSpace().getNeighbours(at))
							if (dist.containsKey(n) && dist.get(n) < dist.get(at) && ca.move(id, n) instanceof MoveResponseLegal)
								break;
					}
				}
				// Both controllers submit every turn, though the second one never issues a
				// command.
				ca.submitTurn();
				cb.submitTurn();
			}
			// No turn number is -1, so these calls return only once the model reports the game
			// finished, or after 20 seconds.
			awaitTurn(ma, -1); // both clients see the end
			awaitTurn(mb, -1);
			assertTrue(ma.isGameFinished() && mb.isGameFinished());
		} finally {
			// Runs even when an assertion fails, so no client keeps polling and the poll property
			// is reset.
			ca.terminate();
			cb.terminate();
			System.clearProperty(RestClientSession.SYSPROP_POLL_MILLIS);
		}
		assertEquals("FINISHED", alice.getTurnStatus(game).getPhase());
		GainCommBatch last = alice.getTurns(game, "gameAlice", -1);
		// The last blob of the batch holds the final turn: its data is decoded by the REST
		// session, wrapped in a buffer and read back by the Java object protocol.
		GainTurnMessage end = (GainTurnMessage) GainJavaObjectProtocol.decodeMessage(
				ByteBuffer.wrap(RestClientSession.decodeBlobData(last.getBlobs().get(last.getBlobs().size() - 1).getData())));
		// orElseThrow fails the test if the final turn carries no EndGameChange.
		EndGameChange change = (EndGameChange) end.getChanges().stream().filter(c -> c instanceof EndGameChange).findFirst().orElseThrow();
		assertEquals(pa, change.getWinner());
		// The view after the final turn must show all three switches owned by the first player, in
		// the filter's order.
		assertEquals(List.of(pa, pa, pa), ((GainHTGGameView) end.getAfter()).getEntities(GbdEntityFilters.LightSwitches).stream()
				.map(PieceGbdShared::getSwitchOwner).collect(Collectors.toList()));
	}

	/**
	 * Logs the user in, sets up its profile before any purchase, then sends one Acquire request
	 * per goblin.
	 */
	private static GainRestClient squad(String user, int goblins) throws Exception {
		GainRestClient client = TestGameServer.login(user, "pw");
		client.sendUserRequest(user, new GbdUserRequests.InitProfile());
		for (int i = 0; i < goblins; i++)
			client.sendUserRequest(user, new GbdUserRequests.Acquire(PieceGbdShared.GbdEntityType.GOBLIN));
		return client;
	}

	/**
	 * Polls every 20 ms for up to 20 seconds until the model can play a current view whose turn
	 * number equals turn, or the game is finished; on timeout it returns silently and leaves the
	 * failure to the caller's later checks.
	 */
	private static void awaitTurn(Model model, int turn) throws InterruptedException {
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end && !model.isGameFinished() && !(model.canPlay() && model.getCurrentView() != null
				&& ViewVar.getTurnNumber(model.getCurrentView().getVariableViewEntity()) == turn))
			Thread.sleep(20);
	}

	/** Steps from each passable cell to the goal. */
	private static Map<Integer, Integer> distances(GainHTGGameView view, int goal) {
		// Breadth-first search from the goal: the first visit to a cell is its shortest step
		// count, so the goal's neighbours get 1 and their unseen neighbours 2. Cells with block
		// height 100 and out-of-bounds cells are never entered, so they are absent from the map.
		Map<Integer, Integer> dist = new HashMap<>(Map.of(goal, 0));
		Deque<Integer> queue = new ArrayDeque<>(List.of(goal));
		while (!queue.isEmpty()) {
			int cell = queue.poll();
			for (int n : view.getCellSpace().getNeighbours(cell)) {
				// A negative neighbour index is treated as no cell and skipped.
				Entity c = n < 0 ? null : view.getCells()[n];
				if (c != null && !dist.containsKey(n) && !Integer.valueOf(100).equals(CellShared.getBlockHeight(c))
						&& CellGbdShared.getGbdCellType(c) != CellGbdShared.GbdCellType.OUTOFBOUNDS) {
					dist.put(n, dist.get(cell) + 1);
					queue.add(n);
				}
			}
		}
		return dist;
	}
}
