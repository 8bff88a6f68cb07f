package com.elnezo.gbd.client.ai.arbiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gbd.client.ai.mind.GoblinMindRegistry;
import com.elnezo.gbd.client.ai.mind.JevMindEvaluator;
import com.elnezo.gbd.stubs.LlmStandIn;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

/** The Jev commitment planner with its evaluator asking the stand-in language model over HTTP. */
class GbdCommitmentPlannerTest {

	private static GoblinCandidateContext goblin(int id, int cost, String action) {
		// no ai/minds/brawler.json on the classpath: the registry gives the default mind
		return new GoblinCandidateContext(id, 1, cost, GoblinMindRegistry.get(GoblinMindRegistry.BRAWLER),
				List.of(action), Collections.emptyMap(), Collections.emptyMap());
	}

	@Test
	void locksTheMostUrgentBidsWithinTheBudgetAndNeverALosingMove() throws Exception {
		// Port 0 lets the OS pick a free port; the socket is closed so LlmStandIn can bind it.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		LlmStandIn.main(new String[] { String.valueOf(port) });
		// JevMindEvaluator reads the URL at construction; clearing it in finally keeps it out of
		// later tests.
		System.setProperty("gbd.jev.url", "http://localhost:" + port + "/v1/chat/completions");
		JevMindEvaluator evaluator;
		try {
			evaluator = new JevMindEvaluator();
		} finally {
			System.clearProperty("gbd.jev.url");
		}

		// the stand-in bids SWITCH 8, MOVE 4, other actions 2, and holds a goblin whose only move loses it
		List<GoblinCandidateContext> squad = List.of(goblin(1, 2, "MOVE 1 8 (advances forward)"),
				goblin(2, 2, "SWITCH 2 true"), goblin(3, 1, "HIDE 3"),
				goblin(4, 1, "MOVE 4 9 (attacks the enemy; YOU LOSE: YOUR GOBLIN IS ELIMINATED)"));
		// Budget 3: SWITCH (2) plus HIDE (1) fills it exactly, which is why the MOVE (2) is left
		// out.
		ArbiterResult result = new GbdCommitmentPlanner(evaluator).planTurn("board", squad, 3);

		// SWITCH first (cost 2); the MOVE no longer fits the 1 point left, the HIDE does
		assertEquals("[2:SWITCH 2 true, 3:HIDE 3]", orders(result));
		assertEquals(3, result.getTotalCost());
		// getAndResetCallCount zeroes the counter, so later plans would count from zero.
		assertEquals(2, evaluator.getAndResetCallCount());
		assertTrue(evaluator.getAndResetInputTokens() > 0);

		// nothing is locked when every bid is a hold, and nothing at all without a budget
		assertEquals("[]", orders(new GbdCommitmentPlanner(evaluator).planTurn("board", List.of(squad.get(3)), 3)));
		// A zero budget locks nothing even though the bids are the same.
		assertEquals("[]", orders(new GbdCommitmentPlanner(evaluator).planTurn("board", squad, 0)));
	}

	private static String orders(ArbiterResult result) {
		StringBuilder sb = new StringBuilder("[");
		for (GoblinActionBid b : result.getAcceptedBids()) {
			// The builder starts as "[" (length 1), so the separator goes before every entry but
			// the first.
			sb.append(sb.length() > 1 ? ", " : "").append(b.getGoblinId()).append(':').append(b.getAction());
		}
		return sb.append(']').toString();
	}
}
