package com.elnezo.gain.shared.entities;

import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.utils.Cloner;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A string-keyed entity whose values are typically accessed through declared
 * {@link EntityKey} constants.
 * 
 * By default using an *undeclared* key only issues a one-off warning - set the
 * JVM property gain.entity.strictKeys=true to turn that into a hard validation error.
 */
public final class Entity extends Hashtable<String, Object> implements Cloneable,Serializable {

	/**
	 * JVM flag turning the "also-allowed-undeclared" key behaviour into a
	 * hard validation error.
	 */
	public static final String STRICT_KEYS_PROPERTY = "gain.entity.strictKeys";

	/**
	 * Read once at class load; setting the property afterwards has no effect.
	 */
	private static final boolean STRICT_KEYS = Boolean.getBoolean(STRICT_KEYS_PROPERTY);

	private static final Logger staticLog = LoggerFactory.getLogger(Entity.class.getSimpleName());

	/** Undeclared keys already warned about - warn once per key, not once per put. */
	private static final Set<String> warnedUndeclaredKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());

	/**
	 * Transient and built lazily by getLog, so deserialized copies and clones start without one.
	 */
	private transient Logger entityLog;
	private static final long serialVersionUID = 1L;

	// ---------- Typed access via declared keys ----------

	/** Typed read through a declared key - the value is checked against the declared type. */
	public <T> T get(EntityKey<T> key) { return key.cast(super.get(key.name())); }

	/** Typed write through a declared key - goes through the checked string-keyed put. */
	public <T> T put(EntityKey<T> key, T value) { return key.cast(put(key.name(),value)); }

	public boolean containsKey(EntityKey<?> key) { return super.containsKey(key.name()); }

	/**
	 * The entry is removed before its type is checked, so a mismatch throws after the value is
	 * already gone.
	 */
	public <T> T remove(EntityKey<T> key) { return key.cast(super.remove(key.name())); }

	/**
	 * String-keyed write. A key matching a declared {@link EntityKey} gets its
	 * kind checked; an undeclared key is allowed and warned about once, or
	 * rejected when {@value #STRICT_KEYS_PROPERTY} is set.
	 */
	@Override
	public synchronized Object put(String name, Object value) {
		// A miss here may load the wire types and retry, so keys declared by not-yet-loaded
		// aspects are still found.
		EntityKey<?> key = EntityKey.lookup(name);
		if (key != null) {
			// null passes this check, but Hashtable.put below still throws NullPointerException
			// for a null value.
			key.check(value);
		}
		else if (STRICT_KEYS) {
			throw new IllegalArgumentException("Undeclared entity key '" + name
					+ "': declare it as an EntityKey in its aspect class (and list the aspect in its GainWireModule)");
		}
		else if (warnedUndeclaredKeys.add(name)) {
			staticLog.warn("undeclared entity key '" + name + "' - declare it as an EntityKey in its aspect class");
		}
		return super.put(name, value);
	}

	/*
	 * Return caller info..
	 */
	public String getCallerInfo() {
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		// Index 3 skips getStackTrace, getCallerInfo and eerr. It names eerr's caller only when
		// reached through eerr.
		StackTraceElement caller = stackTraceElements[3];
		return caller.toString();
	}
	
	private org.slf4j.Logger getLog() {
		synchronized (this) {
			if (this.entityLog == null) {
				// The id is read on first use only; the logger name does not follow later id
				// changes.
				String id = String.valueOf("[ELOG" + EntityShared.getId(this) + "]");
				this.entityLog = LoggerFactory.getLogger(id);
			}
			return entityLog;
		}
	}
	
	/*
	 * Get clone of myself...
	 */
	public Entity getClone() {
		return (Entity)this.clone();
	}
	
	public void elog(String time, String msg) {
		getLog().info(time+"\t"+msg);
	}

	public void etrace(String time, String msg) {
		getLog().trace(time+"\t"+msg);
	}

	public void eerr(String time, String msg) {
		getLog().error(time+"\t"+msg+"\t"+getCallerInfo());
	}

	public Entity() {
		super();
	}

	public Entity(Entity entity) {
		// Shallow copy: values are shared with entity, unlike getClone, which deep-copies.
		super(entity);
	}

	/*
	 * Really basic printout of entity
	 */
	public String toString(){
		String ret = "[ ";
		for (Map.Entry<String,Object> entry : this.entrySet()) {
			// Hashtable forbids null values, so getValue() is never null here.
			ret += entry.getKey()+"="+entry.getValue().toString()+" ";
		}
		ret += " ]";
		return ret;
	}

	/**
	 * Deep copy by serialization. On IOException or ClassNotFoundException the trace is printed
	 * and null is returned, also from getClone.
	 */
	public synchronized Object clone() {
		Object copy = null;
		try {
			copy = Cloner.deepCloneFastSerialization(this);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        return copy;
    }

	/**
	 * Merge delta entity (i.e. one containing only the changed values) into current entity.
	 * Return the set of keys that already existed and were overwritten. 
	 */
	public Set<String> mergeFrom(Entity delta) {
		Set<String> ret = new HashSet<String>();
		for (Map.Entry<String, Object> entry: delta.entrySet()) {
			// Checked before the put so that only keys present beforehand are reported as
			// overwritten.
			if (this.containsKey(entry.getKey())) {
				ret.add(entry.getKey());
			}
			// Goes through the checked put. A mistyped or, in strict mode, undeclared value throws
			// midway, leaving earlier entries merged.
			put(entry.getKey(), entry.getValue());
		}
		return ret;
	}

}
