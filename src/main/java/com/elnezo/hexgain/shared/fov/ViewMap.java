/*
 * Maps each key to a HashSet of values, as a multimap; MergedFOV uses it to map a cell to the ids
 * of the pieces viewing it. safeGet creates an empty set for a missing key, so roGet can leave
 * empty entries behind, and remove never deletes a key whose set has become empty. Callers clear
 * those keys with removeAll or removeKey. roGet returns an immutable copy, so callers can iterate
 * it while the underlying set changes.
 */
package com.elnezo.hexgain.shared.fov;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewMap<K, V> implements Serializable {

    private static Logger logger = LoggerFactory.getLogger(ViewMap.class.getSimpleName());

	private final HashMap<K, Set<V>> internalMap;

	public ViewMap() {
		internalMap = new HashMap<>();
	}

	private Set<V> safeGet(K k) {
		Set<V> ret = internalMap.get(k);
		if (ret==null) {
			ret = new HashSet<>();
			internalMap.put(k,ret);
		}
		return ret;
	}

	public ImmutableSet<V> roGet(K k) {
		return ImmutableSet.copyOf(safeGet(k));
	}

	public boolean hasViewers(K k) {
	    // containsKey is checked first, so because && short-circuits, this query never inserts a
	    // key.
	    return internalMap.containsKey(k) && !safeGet(k).isEmpty();
    }

	/**
	 * Returns false and logs when either the key or the value is missing; an emptied set stays
	 * mapped.
	 */
	public boolean remove(K k, V v) {
		if (!internalMap.containsKey(k)) {
			logger.error("key 1 not found:"+k);
			return false;
		}
		boolean ret = internalMap.get(k).remove(v);
		if (!ret) {
			logger.error("key 2 not found:"+v);
		}
		return ret;
	}

	/**
	 * Same as removeKey, except that a missing key is logged.
	 */
	public void removeAll(K k) {
		if (!internalMap.containsKey(k)) {
			logger.error("key 1 not found:"+k);
		}
		internalMap.remove(k);
	}

	public void removeKey(K k) {
		internalMap.remove(k);
	}


	public boolean has(K k,V v) {
		if (!internalMap.containsKey(k))
			return false;
		return internalMap.get(k).contains(v);
	}

	public  boolean add(K k, V v) {
		return safeGet(k).add(v);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ViewMap<?, ?> viewMap = (ViewMap<?, ?>) o;
		return Objects.equal(internalMap, viewMap.internalMap);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(internalMap);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<K,Set<V>> e:internalMap.entrySet()) {
			sb.append(e.getKey()).append(":");
			for(V v:e.getValue()) {
				sb.append(v).append(",");
			}
			sb.append(" ");
		}
		return sb.toString();
	}

	public ImmutableSet<K> roGetKeys() {
		return ImmutableSet.copyOf(internalMap.keySet());
	}


}
