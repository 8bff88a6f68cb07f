package com.elnezo.gbd.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.shared.game.GainTurnMessage;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gbd.shared.wire.GbdSharedWireModule;
import com.elnezo.hexgain.client.model.Model;
import com.elnezo.hexgain.shared.changes.EndGameChange;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;

import org.junit.jupiter.api.Test;

/**
 * The preview's scripted scenarios played as {@link GbdPreviewApp} plays them, without a window: each
 * scenario is staged on the 7x7 board, every scripted turn is resolved by the real game and fed to the
 * hero's client model.
 */
class PreviewScenariosTest {

	@Test
	void everyScriptedTurnResolves() throws Exception {
		// The wire module must be loaded before any scenario plays.
		GbdSharedWireModule.verifyLoaded(false);
		for (PreviewScenario scenario : PreviewScenarios.all()) {
			PreviewRun run = scenario.start();
			Model model = new Model(PreviewBoard.HERO);
			// The staged first turn is fed before the model is made active.
			feed(model, run.firstTurn());
			model.setActive(true);
			// Each scenario must script at least one turn after the staged one.
			assertTrue(run.hasNextTurn(), scenario.getName());
			while (run.hasNextTurn()) {
				// Read before the turn is fed, so the assertions below can check it grew by
				// exactly one.
				int turn = ViewVar.getTurnNumber(model.getCurrentView().getVariableViewEntity());
				GainTurnMessage message = run.playNextTurn();
				feed(model, message);
				boolean won = message.getChanges().stream()
						.anyMatch(c -> c instanceof EndGameChange && ((EndGameChange) c).getWinner() != null);
				// a turn either ends in a win or leaves the game running at the next turn
				assertTrue(won || run.getGame().getPhase() != GamePhase.FINISHED, scenario.getName() + " finished after turn " + turn);
				assertEquals(turn + 1, ViewVar.getTurnNumber(model.getCurrentView().getVariableViewEntity()), scenario.getName());
			}
		}
	}

	private static void feed(Model model, GainTurnMessage message) {
		// The model needs the previous time along with the changes and the state after them.
		model.update(message.getPrevTime(), message.getChanges(), message.getAfter());
	}
}
