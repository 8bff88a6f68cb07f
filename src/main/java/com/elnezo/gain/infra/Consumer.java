/*
 * Abstract one-argument callback: subclasses define accept to handle each item.
 */
package com.elnezo.gain.infra;

public abstract class  Consumer<T> {

	public abstract void accept(T item);
}
