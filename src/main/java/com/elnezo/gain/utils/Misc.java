/*
 * Small static helpers: an opt-in check that an object serializes, linear searches over
 * collections, reverse lookup of map keys by value, and boxing an int array into a list. The only
 * shared state is the flag read once from a system property.
 */
package com.elnezo.gain.utils;

import com.google.common.base.Function;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Misc {
	/**
	 * Read once at class load, and only the exact string "true" turns the check on, so setting the
	 * property later has no effect.
	 */
	private static final boolean testSerializeEnabled = "true".equals(System.getProperty("test_serialize_enabled"));

	/**
	 * verify an object is truly serializable
	 */
	public static void testSerialize(Object obj) {
		if (testSerializeEnabled) {
			if (!(obj instanceof Serializable)) {
				throw new RuntimeException("declaration - unserializeable object : " + obj);
			}
			// The bytes go to an in-memory buffer that is then dropped; only whether writing
			// throws matters.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				ObjectOutput out = new ObjectOutputStream(bos);
				out.writeObject(obj);
				out.close();
			}
			catch (IOException e) {
				throw new RuntimeException("implementation - unserializeable object : " + e);
			}
		}
	}

	public static <F, T> boolean any(Collection<F> collection, Function<F, T> func, T value) {
		for (F f : collection) {
			// Stops at the first match; equals is called on value, so value must not be null.
			if (value.equals(func.apply(f))) {
				return true;
			}
		}
		return false;
	}

	public static <T> boolean any(Collection<T> collection, T value) {
		for (T t : collection) {
			// Calls equals on each element, so a null element throws NullPointerException while a
			// null value does not.
			if (t.equals(value)) {
				return true;
			}
		}
		return false;
	}

	public static <T, E> Set<T> getKeysByValue(Map<T, E> map, E value) {
		Set<T> ret = new HashSet<T>();
		for (Map.Entry<T, E> e : map.entrySet()) {
			// Scans every entry and returns an empty set when nothing matches; a null stored value
			// throws here.
			if (e.getValue().equals(value)) {
				ret.add(e.getKey());
			}
		}
		return ret;
	}

	public static List<Integer> intArrayToList(int[] ints) {
		List<Integer> intList = new ArrayList<Integer>();
		for (int i = 0; i < ints.length; i++) {
			intList.add(ints[i]);
		}
		return intList;
	}

}
