/*
 * Hands out consecutive ints from a start value: returns the current one, then increments.
 */
package com.elnezo.hexgain.shared;

public class IdProvider {
	int id;
	
	public IdProvider(int start) {
		id = start;
	}
	
	public int next() {
		int ret = id;
		id ++;
		return ret;
	}
}
