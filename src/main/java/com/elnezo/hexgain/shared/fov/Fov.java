/*
 * Holds a field of view as a map from cell index to FovCell, with equality and hashing based on
 * that map and a deep copy made by serialization. createDeltaWith rewrites this object in place
 * into the difference from a newer view: cells that disappeared become FOV_GONE, changed or new
 * cells take the new value, and unchanged cells are removed. The resulting delta is the input that
 * MergedFOV.updateFromPieceDelta expects. The other methods are thin wrappers over the map;
 * addAllExisting only overwrites cells already present.
 */
package com.elnezo.hexgain.shared.fov;

import com.google.common.base.Objects;
import com.elnezo.gain.utils.Cloner;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Fov implements Serializable, Cloneable {
	private static final long serialVersionUID = 3653693869187985502L;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Fov fov1 = (Fov) o;
		return Objects.equal(fov, fov1.fov);
	}

	@Override
	public synchronized Object clone() {
		Object copy = null;
		try {
			copy = Cloner.deepCloneFastSerialization(this);
			return copy;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		throw new RuntimeException("clone failed");
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(fov);
	}

	private final Map<Integer, FovCell> fov = new HashMap<>();
	protected static final Logger logger = LoggerFactory.getLogger(Fov.class.getSimpleName());

	/**
	 * go over both existing and input fovs, and update existing fov entries that need to be removed
	 * or changed. input fov is not changed
	 * @param newfov
	 */
	public void createDeltaWith(Fov newfov) {
		// Debug output turns on when the FOV_DEBUG system property is set to any value.
		boolean debug = System.getProperty("FOV_DEBUG")!=null;
		StringBuilder oldFovS  = new StringBuilder();
		StringBuilder newFovS = new StringBuilder();
		StringBuilder dFovS = new StringBuilder();
		// First pass marks cells missing from newfov as FOV_GONE. Replacing the value of an
		// existing key is not a structural change to the HashMap, so iterating keySet here does
		// not fail.
		for (Integer h : fov.keySet()) {
			if (debug) oldFovS.append(h).append(",");
			if (!newfov.containsKey(h)) {
				fov.put(h, FovCell.FOV_GONE);
			}
		}
		// Second pass: a cell whose new value differs from the current one, including a cell
		// absent here, takes the new value; an equal cell is dropped. Old {1:[5],2:[5]} with new
		// {2:[5],3:[7]} gives {1:-,3:[7]}.
		for (Integer h : newfov.keySet()) {
			if (debug) newFovS.append(h).append(",");
			if (!newfov.get(h).equals(fov.get(h))) {
				fov.put(h, newfov.get(h));
			} else {
				fov.remove(h);
			}
		}

		// log
		if (debug) {
			for (Integer h : fov.keySet()) {
				// Gone cells are prefixed with '-' in the debug delta.
				if (fov.get(h).equals(FovCell.FOV_GONE)) dFovS.append("-");
				dFovS.append(h).append("(").append(fov.get(h)).append("),");
			}
			logger.info("FOV\n old:"+oldFovS+"\n new:"+newFovS+"\n delta:"+dFovS);
		}
	}




	public FovCell get(int h) {
		return fov.get(h);
	}

	public Set<Integer> keySet() {
		return fov.keySet();
	}

	public boolean containsKey(Integer h) {
		return fov.containsKey(h);
	}

	public void put(int cell, FovCell view) {
		fov.put(cell,view);
	}

	public void addAll(Fov toAdd) {
		fov.putAll(toAdd.fov);
	}

	public boolean isEmpty() {
		return fov.isEmpty();
	}

	/**
	 * Cells that this Fov does not already hold are logged and skipped rather than added; compare
	 * addAll, which adds every cell.
	 */
	public void addAllExisting(Fov toAdd) {
		for (Integer cell:toAdd.keySet()) {
			if (fov.get(cell)==null) {
				logger.error("cell "+cell+" expected to exist. skipping");
				continue;
			}
			fov.put(cell, toAdd.get(cell));
		}
	}

	public FovCell remove(int cell) {
		return fov.remove(cell);
	}


	public void clear() {
		fov.clear();
	}
	public String toDetailedString() {
		// The identity hash tells instances apart, because equal Fovs share a hashCode.
		StringBuilder retBuilder = new StringBuilder("FOV id="+System.identityHashCode(this) +" {");
		for (Integer cell:fov.keySet()) {
			retBuilder.append(cell).append(":").append(fov.get(cell).toString()).append(" ");
		}
		String ret = retBuilder.toString();
		ret += "}";
		return ret;
	}
	
	public String toShortDetailedString() {
		StringBuilder retBuilder = new StringBuilder();
		for (Integer cell:fov.keySet()) {
			retBuilder.append(cell).append(":").append(fov.get(cell).toString()).append(" ");
		}
		String ret = retBuilder.toString();
		return ret;
	}
	@Override
	public String toString() {
		// Lists cells only when there are fewer than three; otherwise prints the size, for example
		// "sz:5".
		if (fov.keySet().size()<3) {
			return toShortDetailedString();
		}
		return "sz:"+fov.keySet().size();
	}
}
