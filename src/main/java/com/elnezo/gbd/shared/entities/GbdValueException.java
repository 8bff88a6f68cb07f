/*
 * Checked exception for an int outside an inclusive range; check throws it when the value is below
 * min or above max.
 */
package com.elnezo.gbd.shared.entities;

public class GbdValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public GbdValueException(String name, int value, int max, int min) {
		super("value "+name+":"+value+" out of range:"+min+" -> "+max);
	}
	
	/**
	 * The bounds are passed max first, then min.
	 */
	public static void check(String name, int value, int max, int min) throws GbdValueException {
		if (value<min || value > max) 
			throw new GbdValueException(name, value, max, min);
	}
}
