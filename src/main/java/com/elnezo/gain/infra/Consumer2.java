/*
 * Abstract two-argument callback: subclasses define accept to take both values in one call.
 */
package com.elnezo.gain.infra;

public abstract class Consumer2<T,U> {

	public abstract void accept(T arg1,U arg2);
}
