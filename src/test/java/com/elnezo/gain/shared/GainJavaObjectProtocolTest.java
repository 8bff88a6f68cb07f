/*
 * Round-trips a submit-turn request through GainJavaObjectProtocol's encode and decode. It checks
 * that the nested turn command comes back with equal plans, each a list of steps stored under an
 * integer key. The plans mix gate-in steps and move steps, one of which carries a GbdMoveMod, so
 * subclasses and their fields must all be rebuilt. After the map equality, single fields are read
 * back to confirm concrete types and values.
 */
package com.elnezo.gain.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.shared.rest.GainSubmitTurnRequest;
import com.elnezo.gbd.shared.steps.GbdMoveMod;
import com.elnezo.hexgain.shared.GainHTGTurnCommand;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepGateIn;
import com.elnezo.hexgain.shared.steps.StepMove;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import org.junit.jupiter.api.Test;

class GainJavaObjectProtocolTest {

	@Test
	void submittedTurnPlansSurviveTheWire() {
		// Two plans: under 7, a gate-in at cell 3, then moves to cells 10 and 17, the last one
		// with a mod of (true, true, -2); under 9, one gate-in at cell 4.
		ImmutableMap<Integer, ImmutableList<Step>> plans = ImmutableMap.of(
				7, ImmutableList.of(new StepGateIn(new LocationOnBoard(3), true),
						new StepMove(new LocationOnBoard(10)),
						new StepMove(new LocationOnBoard(17), new GbdMoveMod(true, true, -2))),
				9, ImmutableList.of(new StepGateIn(new LocationOnBoard(4), false)));
		GainHTGTurnCommand command = new GainHTGTurnCommand();
		command.setPiecePlans(plans);

		// The message is encoded and decoded again with no server in between.
		GainMessage decoded = GainJavaObjectProtocol.decodeMessage(
				GainJavaObjectProtocol.encodeMessage(new GainSubmitTurnRequest(5, command)));

		// assertInstanceOf both checks the decoded type and returns the cast value.
		GainSubmitTurnRequest request = assertInstanceOf(GainSubmitTurnRequest.class, decoded);
		assertEquals(5, request.getTurn());
		ImmutableMap<Integer, ImmutableList<Step>> got =
				assertInstanceOf(GainHTGTurnCommand.class, request.getCommand()).getPiecePlans();
		assertEquals(plans, got);
		// The first step of plan 7 is the gate-in with its flag set and cell 3.
		StepGateIn gateIn = assertInstanceOf(StepGateIn.class, got.get(7).get(0));
		assertTrue(gateIn.isLoadNewEntity());
		assertEquals(3, gateIn.getGateInLocation().getCell());
		// The third step of plan 7 is the move whose mod must come back as a GbdMoveMod with its
		// values.
		GbdMoveMod mod = assertInstanceOf(GbdMoveMod.class, ((StepMove) got.get(7).get(2)).getMoveMod());
		assertTrue(mod.isFeign() && mod.isExpectedMelee());
		assertEquals(-2, mod.getAttackerMeleeDelta());
	}
}
