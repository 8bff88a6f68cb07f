/*
 * Carries one turn's orders as an immutable map from a piece id to that piece's ordered list of
 * steps.
 */
package com.elnezo.hexgain.shared;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.elnezo.gain.shared.commands.game.GainTurnCommand;
import com.elnezo.hexgain.shared.steps.Step;

import java.util.Map;

public class GainHTGTurnCommand implements GainTurnCommand {
	private static final long serialVersionUID = 1L;

	private ImmutableMap<Integer, ImmutableList<Step>> piecePlans = ImmutableMap.of();

	public ImmutableMap<Integer, ImmutableList<Step>> getPiecePlans() {
		return piecePlans;
	}

	public void setPiecePlans(ImmutableMap<Integer, ImmutableList<Step>> piecePlans) {
		// Turns null into an empty map, so getPiecePlans never returns null.
		this.piecePlans = (piecePlans != null ? piecePlans : ImmutableMap.<Integer, ImmutableList<Step>>of());
	}
	
	public String toString() {
		String plans = "";
		if (piecePlans != null) {
			// Steps are concatenated with no separator, so a piece 4 with steps a and b prints as
			// "4:ab ".
			for (Map.Entry<Integer, ImmutableList<Step>> e: piecePlans.entrySet()) {
				plans += e.getKey() + ":";
				for (Step s : e.getValue()) {
					plans += s.toString();
				}
				plans += " ";
			}
		}
		return "hc:" + this.hashCode() + " plans:" + plans;
	}
}
