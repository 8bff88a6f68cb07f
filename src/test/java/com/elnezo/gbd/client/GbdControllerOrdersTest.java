/*
 * Plays three turns of a real game through two GbdController instances, one per player, each with
 * its own Model, against the shared test server. Setup runs over REST: each user gets a profile
 * and a goblin, and alice also gets a crossbow. They create and join the game, commit every asset,
 * declare ready and start. Turn 1 deploys both sides and equips alice's goblin. Turn 2 checks the
 * results, loads the crossbow and shows that a loading goblin cannot move. Turn 3 checks the
 * crossbow is ready and refuses a second load.
 */
package com.elnezo.gbd.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.client.GameClientArgs;
import com.elnezo.gain.client.lobby.GainServerAddress;
import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.infra.platform.comm.rest.client.RestClientSession;
import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gain.shared.commands.game.GainCommitAsset;
import com.elnezo.gain.shared.commands.game.GainPlayerReady;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.metagame.GbdUserRequests;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.MoveResponseIllegal;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

import org.junit.jupiter.api.Test;

/**
 * The viewer's orders as its clicks give them, through {@link GbdController} against the game server:
 * deploy a goblin from the rooster and equip it with a crossbow from the inventory, then load the
 * crossbow from the goblin actions menu; each turn is sent with the Go button's call and resolved.
 */
class GbdControllerOrdersTest {

	@Test
	void deployEquipAndLoadReachTheServerAndResolve() throws Exception {
		// alice gets a goblin and a crossbow, bob only a goblin.
		GainRestClient alice = squad("ordersAlice", GbdEntityType.CROSSBOW), bob = squad("ordersBob");
		String game = alice.createGame("ordersAlice", new GameConfiguration("orders", "scenario8_7x7", false));
		// joinGame returns the player ids that the models and controllers are built for.
		String pa = alice.joinGame(game, "ordersAlice", "0"), pb = bob.joinGame(game, "ordersBob", "1");
		// Every asset each user owns is committed to the game before both declare ready.
		for (Entity e : alice.getUserAssets("ordersAlice").getEntities())
			alice.configure(game, "ordersAlice", new GainCommitAsset(EntityShared.getId(e)));
		for (Entity e : bob.getUserAssets("ordersBob").getEntities())
			bob.configure(game, "ordersBob", new GainCommitAsset(EntityShared.getId(e)));
		alice.configure(game, "ordersAlice", new GainPlayerReady());
		bob.configure(game, "ordersBob", new GainPlayerReady());
		// Starting only succeeds once both squads are ready.
		alice.startGame(game, "ordersAlice");

		// The client session poll interval is set to 100 ms before the controllers are built, and
		// cleared in finally.
		System.setProperty(RestClientSession.SYSPROP_POLL_MILLIS, "100");
		GainServerAddress server = new GainServerAddress("127.0.0.1", Integer.parseInt(TestGameServer.baseUrl().replaceAll(".*:", "")));
		Model ma = new Model(pa), mb = new Model(pb);
		GbdController ca = new GbdController(new GameClientArgs(pa, "pw", server), ma);
		GbdController cb = new GbdController(new GameClientArgs(pb, "pw", server), mb);
		ca.activate();
		cb.activate();
		try {
			awaitTurn(ma, 1);
			awaitTurn(mb, 1);
			// alice's single goblin and single item, the crossbow, are taken from her piecebox.
			int goblin = EntityShared.getId(ma.getCurrentView().getEntities(GbdEntityFilters.goblinsInPiecebox).get(0));
			int crossbow = EntityShared.getId(ma.getCurrentView().getEntities(GbdEntityFilters.itemsInPiecebox).get(0));
			// Each order call returns the move response, which must be MoveResponseLegal for the
			// order to count.
			assertInstanceOf(MoveResponseLegal.class, ca.move(goblin, ma.getMyCurrentDeploymentZone().iterator().next()));
			assertInstanceOf(MoveResponseLegal.class, ca.equip(crossbow, goblin, false));
			int foe = EntityShared.getId(mb.getCurrentView().getEntities(GbdEntityFilters.goblinsInPiecebox).get(0));
			assertInstanceOf(MoveResponseLegal.class, cb.move(foe, mb.getMyCurrentDeploymentZone().iterator().next()));
			// Both players submit, and the game moves on to turn 2 once both turns are in.
			ca.submitTurn();
			cb.submitTurn();

			awaitTurn(ma, 2);
			awaitTurn(mb, 2);
			// The deployed goblin is on the board, and the crossbow sits in that goblin's
			// inventory.
			assertTrue(PieceShared.getLocation(ma.getCurrentView().getPiece(goblin)) instanceof LocationOnBoard);
			assertEquals(goblin, ((LocationInInventory) PieceShared.getLocation(ma.getCurrentView().getPiece(crossbow))).getInventoryHolder());
			assertInstanceOf(MoveResponseLegal.class, ca.loadCrossbow(goblin, true));
			int at = ((LocationOnBoard) PieceShared.getLocation(ma.getCurrentView().getPiece(goblin))).getCell();
			// Neighbour entries below zero are skipped, so next is a real adjacent cell.
			int next = java.util.Arrays.stream(ma.getCurrentView().getCellSpace().getNeighbours(at)).filter(n -> n >= 0).findFirst().orElseThrow();
			// a goblin busy loading cannot also walk this turn
			assertInstanceOf(MoveResponseIllegal.class, ca.move(goblin, next));
			ca.submitTurn();
			cb.submitTurn();

			awaitTurn(ma, 3);
			// After turn 2 resolves, the crossbow is marked ready.
			assertTrue(PieceGbdShared.isReady(ma.getCurrentView().getPiece(crossbow)));
			// a loaded crossbow is not offered for loading again
			assertInstanceOf(MoveResponseIllegal.class, ca.loadCrossbow(goblin, false));
		} finally {
			// Both controllers are terminated even when an assertion fails.
			ca.terminate();
			cb.terminate();
			System.clearProperty(RestClientSession.SYSPROP_POLL_MILLIS);
		}
	}

	/**
	 * Registers and logs in the user, creates the profile and acquires a goblin, then acquires
	 * each given item.
	 */
	private static GainRestClient squad(String user, GbdEntityType... items) throws Exception {
		GainRestClient client = TestGameServer.login(user, "pw");
		client.sendUserRequest(user, new GbdUserRequests.InitProfile());
		client.sendUserRequest(user, new GbdUserRequests.Acquire(GbdEntityType.GOBLIN));
		for (GbdEntityType item : items)
			client.sendUserRequest(user, new GbdUserRequests.Acquire(item));
		return client;
	}

	private static void awaitTurn(Model model, int turn) throws InterruptedException {
		// Polls every 20 ms for up to 20 s until the model can play, has a view and shows the
		// wanted turn; the assert then reports the actual turn.
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end && !(model.canPlay() && model.getCurrentView() != null
				&& ViewVar.getTurnNumber(model.getCurrentView().getVariableViewEntity()) == turn))
			Thread.sleep(20);
		assertEquals(turn, ViewVar.getTurnNumber(model.getCurrentView().getVariableViewEntity()));
	}
}
