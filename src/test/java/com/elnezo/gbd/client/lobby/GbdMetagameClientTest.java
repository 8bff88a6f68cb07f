/*
 * Drives the setup screen's GbdMetagameClient against the running server for one fresh user per
 * test. The shop test tracks coins through a purchase, a refused purchase and a sale. The training
 * room test edits a goblin through a GoblinBuilder, saves it with editGoblin, changes the
 * profile's flags with editUserInfo and releases the goblin, reading the server's copy back after
 * each save.
 */
package com.elnezo.gbd.client.lobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.shared.entities.GoblinBuilder;
import com.elnezo.gbd.shared.entities.aspects.GbdShieldSymbol;
import com.elnezo.gbd.shared.entities.aspects.GbdUserInfo;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The setup screen's shop and training room requests, through the metagame client on the running server. */
class GbdMetagameClientTest {

	@Test
	void shopBuysItemsWithCoinsAndSellsThemBack() throws Exception {
		GbdMetagameClient shop = new GbdMetagameClient(TestGameServer.login("setupShopper", "pw"), "setupShopper");
		// Worked coins: a new profile has 10, the club takes 1 (to 9), the mortar 5 (to 4), and
		// selling the club gives 1 back (to 5).
		assertEquals(10, GbdUserInfo.getCoins(shop.getUserInfo()));
		Entity club = shop.addPiece(GbdEntityType.CLUB);
		assertEquals(GbdEntityType.CLUB, PieceGbdShared.getGbdEntityType(club));
		assertEquals(9, GbdUserInfo.getCoins(shop.getUserInfo()));
		assertNotNull(shop.addPiece(GbdEntityType.MORTAR));
		assertNull(shop.addPiece(GbdEntityType.CROSSBOW), "4 coins do not buy a crossbow");
		assertTrue(shop.deletePiece(EntityShared.getId(club)));
		assertEquals(5, GbdUserInfo.getCoins(shop.getUserInfo()));
		assertFalse(shop.deletePiece(EntityShared.getId(club)), "sold already");
		// Only the mortar remains.
		assertEquals(1, shop.getPieces().size());
	}

	@Test
	void trainingRoomRecruitsEditsAndReleasesGoblinsAndDressesTheFlags() throws Exception {
		GbdMetagameClient coach = new GbdMetagameClient(TestGameServer.login("setupCoach", "pw"), "setupCoach");
		Entity profile = coach.getUserInfo();
		Entity goblin = coach.addPiece(GbdEntityType.GOBLIN);
		int id = EntityShared.getId(goblin);
		assertNotNull(PieceGbdShared.getGoblinVis(goblin).getLookId());
		// the training room redraws its board from the builder on each change
		List<String> shown = new ArrayList<>();
		// The builder calls the listener with itself after each change, so the recorded names show
		// each redraw.
		GoblinBuilder editor = new GoblinBuilder(goblin, b -> shown.add(b.getName()));
		editor.setName("Zog");
		assertEquals(List.of("Zog"), shown);
		// anyMatch stops at the first bonus that addBonus accepts, so exactly one bonus is added.
		assertTrue(Arrays.stream(GoblinBuilder.BonusProperty.values()).anyMatch(editor::addBonus));
		// A fresh entity carrying only the goblin's id is filled by updateGoblinProperties and
		// sent as the edit.
		Entity updated = new Entity();
		EntityShared.setId(updated, id);
		editor.updateGoblinProperties(updated);
		assertTrue(coach.editGoblin(updated));
		Entity saved = coach.getPieces().get(0);
		assertEquals("Zog", EntityShared.getName(saved));
		assertEquals(editor.getUgprops().toString(), PieceGbdShared.getGoblinUnseen(saved).toString());

		GbdUserInfo.cycleColor(profile, true, GbdUserInfo.MAIN_COLOR);
		GbdShieldSymbol[] symbols = GbdShieldSymbol.values();
		// Picks the symbol after the current one, wrapping at the end, so the saved symbol always
		// differs from the old one.
		GbdShieldSymbol next = symbols[(GbdUserInfo.getSymbol(profile).ordinal() + 1) % symbols.length];
		GbdUserInfo.setSymbol(profile, next);
		assertTrue(coach.editUserInfo(profile));
		Entity dressed = coach.getUserInfo();
		assertEquals(next, GbdUserInfo.getSymbol(dressed));
		// Arrays are compared as lists so the check is by element rather than by reference.
		assertEquals(Arrays.asList(GbdUserInfo.getPrimaryColors(profile)), Arrays.asList(GbdUserInfo.getPrimaryColors(dressed)));

		assertTrue(coach.deletePiece(id));
		assertEquals(List.of(), coach.getPieces());
	}
}
