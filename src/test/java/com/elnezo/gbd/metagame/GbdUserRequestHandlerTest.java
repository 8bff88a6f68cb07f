/*
 * Sends metagame requests through the running server with sendUserRequest: send returns the user's
 * new assets state, and refused expects a 400 whose reason contains the given text. The shop test
 * follows the coins through profile creation, purchases, a refused purchase and a sale, then
 * checks profile edits. The second test fills the goblin cap, raises it with a handicap, trains
 * and edits a goblin, checks that a rival can touch none of it and releases everything.
 */
package com.elnezo.gbd.metagame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.client.rest.GainRestRejectedException;
import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gain.shared.commands.GainUserRequest;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.rest.GainUserAssetsState;
import com.elnezo.gbd.server.GbdPieceUtils;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.entities.aspects.GbdShieldSymbol;
import com.elnezo.gbd.shared.entities.aspects.GbdUserInfo;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;
import com.elnezo.gbd.shared.metagame.GbdUserRequests;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The metagame requests of POST /users/{u}/requests, through the running server. */
class GbdUserRequestHandlerTest {

	@Test
	void shopAndProfile() throws Exception {
		GainRestClient shop = TestGameServer.login("metaShopper", "pw");
		// Buying before InitProfile is refused.
		refused(shop, "metaShopper", new GbdUserRequests.Acquire(GbdEntityType.CLUB), "no profile");
		assertEquals(10, coins(send(shop, "metaShopper", new GbdUserRequests.InitProfile())));
		// Worked coins: the profile starts at 10, the crossbow costs 5, the mortar the remaining
		// 5, so the lantern is refused at 0; releasing the crossbow returns the full 5.
		GainUserAssetsState state = send(shop, "metaShopper", new GbdUserRequests.Acquire(GbdEntityType.CROSSBOW));
		int crossbow = EntityShared.getId(state.getEntities().get(0));
		assertEquals(5, coins(send(shop, "metaShopper", new GbdUserRequests.InitProfile()))); // an existing profile is kept
		assertEquals(0, coins(send(shop, "metaShopper", new GbdUserRequests.Acquire(GbdEntityType.MORTAR))));
		refused(shop, "metaShopper", new GbdUserRequests.Acquire(GbdEntityType.LANTERN), "not enough coins");
		state = send(shop, "metaShopper", new GbdUserRequests.Release(crossbow));
		assertEquals(5, coins(state));
		assertEquals(List.of(GbdEntityType.MORTAR), types(state));

		Entity profile = state.getProfile();
		// Toggling between two symbols guarantees the edit changes something.
		GbdUserInfo.setSymbol(profile, GbdUserInfo.getSymbol(profile) == GbdShieldSymbol.axe ? GbdShieldSymbol.eye : GbdShieldSymbol.axe);
		GbdShieldSymbol symbol = GbdUserInfo.getSymbol(profile);
		assertEquals(symbol, GbdUserInfo.getSymbol(send(shop, "metaShopper", new GbdUserRequests.EditProfile(profile)).getProfile()));
		// Secondary colors equal to the primary ones are refused.
		GbdUserInfo.setSecondaryColors(profile, GbdUserInfo.getPrimaryColors(profile));
		refused(shop, "metaShopper", new GbdUserRequests.EditProfile(profile), "colors are the same");
	}

	@Test
	void recruitTrainAndRelease() throws Exception {
		GainRestClient boss = TestGameServer.login("metaBoss", "pw"), rival = TestGameServer.login("metaRival", "pw");
		send(boss, "metaBoss", new GbdUserRequests.InitProfile());
		send(rival, "metaRival", new GbdUserRequests.InitProfile());
		GainUserAssetsState state = null;
		// Six goblins are accepted and the seventh is refused until SetHandicap(1) raises the cap.
		for (int i = 0; i < 6; i++)
			state = send(boss, "metaBoss", new GbdUserRequests.Acquire(GbdEntityType.GOBLIN));
		refused(boss, "metaBoss", new GbdUserRequests.Acquire(GbdEntityType.GOBLIN), "too many goblins");
		send(boss, "metaBoss", new GbdUserRequests.SetHandicap(1));
		state = send(boss, "metaBoss", new GbdUserRequests.Acquire(GbdEntityType.GOBLIN));
		assertEquals(7, state.getEntities().size());
		// All seven recruits get distinct names.
		assertEquals(7, state.getEntities().stream().map(EntityShared::getName).distinct().count());

		Entity goblin = state.getEntities().get(0);
		int id = EntityShared.getId(goblin);
		int unassigned = PieceGbdShared.getGoblinUnseen(goblin).getUnassignedPoints();
		// Training is done locally on the entity, then sent as an EditGoblin; fewer unassigned
		// points afterwards show some were spent.
		GbdPieceUtils.autoAssignGoblinPoints(goblin);
		String trained = PieceGbdShared.getGoblinUnseen(goblin).toString();
		assertTrue(PieceGbdShared.getGoblinUnseen(goblin).getUnassignedPoints() < unassigned, trained);
		refused(rival, "metaRival", new GbdUserRequests.EditGoblin(goblin), "not an owned goblin");
		state = send(boss, "metaBoss", new GbdUserRequests.EditGoblin(goblin));
		assertEquals(trained, PieceGbdShared.getGoblinUnseen(find(state, id)).toString());
		GoblinVisibleProperties vis = PieceGbdShared.getGoblinVis(goblin);
		// size % 3 + 1 maps 1→2, 2→3 and 3→1, so for sizes 1 to 3 the size always changes, and the
		// server refuses that change.
		PieceGbdShared.setGoblinVisibleProperties(goblin, new GoblinVisibleProperties(vis.getEyeSize(), vis.getSize() % 3 + 1,
				vis.getEarSize(), vis.getNoseSize(), vis.getLookId()));
		refused(boss, "metaBoss", new GbdUserRequests.EditGoblin(goblin), "cannot change");

		refused(rival, "metaRival", new GbdUserRequests.Release(id), "not owned");
		// Releases every goblin from the last state, keeping only the final state's empty list.
		for (Entity e : state.getEntities())
			state = send(boss, "metaBoss", new GbdUserRequests.Release(EntityShared.getId(e)));
		assertEquals(List.of(), state.getEntities());
	}

	private static GainUserAssetsState send(GainRestClient client, String user, GainUserRequest request) throws Exception {
		return client.sendUserRequest(user, request);
	}

	private static void refused(GainRestClient client, String user, GainUserRequest request, String reason) {
		GainRestRejectedException e = assertThrows(GainRestRejectedException.class, () -> client.sendUserRequest(user, request));
		assertEquals(400, e.getCode());
		assertTrue(e.getReason().contains(reason), e.getReason());
	}

	private static int coins(GainUserAssetsState state) {
		return GbdUserInfo.getCoins(state.getProfile());
	}

	private static List<GbdEntityType> types(GainUserAssetsState state) {
		return state.getEntities().stream().map(PieceGbdShared::getGbdEntityType).collect(Collectors.toList());
	}

	private static Entity find(GainUserAssetsState state, int id) {
		return state.getEntities().stream().filter(e -> EntityShared.getId(e) == id).findFirst().orElseThrow();
	}
}
