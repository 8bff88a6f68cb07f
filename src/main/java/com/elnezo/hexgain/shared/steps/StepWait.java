/*
 * Step carrying a signal string, shown as [Wat:...]; like StepSignal, it compares by identity, not
 * by signal.
 */
package com.elnezo.hexgain.shared.steps;

public class StepWait extends Step{
	private static final long serialVersionUID = -5153470038210480701L;

	
	private final String signal;
	
	public String getSignal() {
		return signal;
	}
	public StepWait(String signal) {
		this.signal = signal;
	}
 
	public String myToString() { return "[Wat:"+signal + "]"; }
	
}
