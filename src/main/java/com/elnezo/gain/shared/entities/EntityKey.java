package com.elnezo.gain.shared.entities;

import com.elnezo.gain.shared.wire.WireTypes;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A declared key of the entity database: a name plus the value type it
 * carries. Static constants of this type are declared by the aspect that owns
 * them and serve as the typed constant the aspect hands to an {@link Entity}.
 *
 * The registry is global, which lets string-keyed entity data be checked
 * against the declared keys.
 *
 * @param <T> the value type carried by entities under this key
 */
public final class EntityKey<T> {

	/**
	 * One key per name across all aspects; of() enforces this.
	 */
	private static final ConcurrentMap<String, EntityKey<?>> REGISTRY = new ConcurrentHashMap<>();

	private final String name;
	private final Class<?> type; // boxed for primitives
	private final String declaredBy;

	private EntityKey(String name, Class<?> type, String declaredBy) {
		this.name = name;
		this.type = type;
		this.declaredBy = declaredBy;
	}

	/**
	 * Declare a key. A duplicate name or an invalid name fails eagerly.
	 * Primitive types map to their boxed equivalents.
	 *
	 * @param name wire name - must be non-empty and must not start with the
	 *             reserved {@code '@'} metadata prefix
	 * @param type the value type stored under this key
	 * @return the registered key
	 */
	public static <T> EntityKey<T> of(String name, Class<? super T> type) {
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(type, "type");
		// '@' is reserved for wire metadata, so declared names can never collide with it.
		if (name.isEmpty() || name.charAt(0) == '@') {
			throw new IllegalArgumentException("Invalid entity key name '" + name + "': must be non-empty and must not"
					+ " start with '@' (reserved for wire metadata)");
		}
		EntityKey<T> key = new EntityKey<>(name, boxed(type), callerClassName());
		// putIfAbsent makes the duplicate check atomic. A second declaration of the same name
		// throws even when the type matches.
		EntityKey<?> existing = REGISTRY.putIfAbsent(name, key);
		if (existing != null) {
			throw new IllegalStateException("Duplicate entity key '" + name + "': declared by " + existing.declaredBy
					+ " (" + existing.type.getName() + ") and again by " + key.declaredBy + " ("
					+ key.type.getName() + ")");
		}
		return key;
	}

	/** Registered key for the given name, or {@code null} if undeclared. */
	public static EntityKey<?> lookup(String name) {
		EntityKey<?> key = REGISTRY.get(name);
		// ensureLoaded may register more keys; retry only when it reports it did something.
		if (key == null && WireTypes.ensureLoaded()) {
			key = REGISTRY.get(name);
		}
		return key;
	}

	/**
	 * All declared keys. Makes sure the wire types are loaded first.
	 */
	public static Collection<EntityKey<?>> all() {
		WireTypes.ensureLoaded();
		// A live view: keys declared later appear in it.
		return Collections.unmodifiableCollection(REGISTRY.values());
	}

	/** Wire name. */
	public String name() { return name; }

	/** Declared value type (boxed). */
	public Class<?> type() { return type; }

	/** Name of the class that declared this key - for diagnostics. */
	public String declaredBy() { return declaredBy; }

	/** Checked cast of a generic value to {@code T}; fails with a precise message. */
	@SuppressWarnings("unchecked")
	T cast(Object value) {
		// Package-private; Entity routes its typed reads and removes through here.
		check(value);
		return (T) value;
	}

	/** Verify a value's kind against the declared type. */
	void check(Object value) {
		// null matches every type. Since the type is boxed, an int key accepts Integer but not
		// Long.
		if (value != null && !type.isInstance(value)) {
			throw new ClassCastException("Entity key '" + name + "' (declared by " + declaredBy + ") expects "
					+ type.getName() + " but got " + value.getClass().getName());
		}
	}

	@Override
	public String toString() { return name; }

	/**
	 * E.g. int.class gives Integer.class, while void.class throws.
	 */
	private static Class<?> boxed(Class<?> c) {
		if (!c.isPrimitive()) return c;
		if (c == int.class) return Integer.class;
		if (c == long.class) return Long.class;
		if (c == boolean.class) return Boolean.class;
		if (c == double.class) return Double.class;
		if (c == float.class) return Float.class;
		if (c == short.class) return Short.class;
		if (c == byte.class) return Byte.class;
		if (c == char.class) return Character.class;
		throw new IllegalArgumentException("Unsupported key type " + c);
	}

	private static String callerClassName() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// [0] is callerClassName and [1] is of, so [2] is the class calling of. A helper wrapping
		// of would be recorded instead of its caller.
		return stack.length > 2 ? stack[2].getClassName() : "unknown";
	}
}
