/*
 * Step carrying a signal string, printed as [Sig:...]; with no equals override, two instances
 * compare by identity.
 */
package com.elnezo.hexgain.shared.steps;

public class StepSignal extends Step{
	private static final long serialVersionUID = -2259578705978381549L;

	
	private final String signal;
	
	public String getSignal() {
		return signal;
	}
	public StepSignal(String signal) {
		this.signal = signal;
	}
	public String myToString() { return "[Sig:"+signal + "]"; }

	
}
