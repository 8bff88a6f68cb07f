package com.elnezo.gain.shared.wire;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry of wire type names. It fills itself, on first use, from every
 * {@link GainWireModule} listed in {@code META-INF/services/com.elnezo.gain.shared.wire.GainWireModule}.
 *
 * <p>A name stands for exactly one class and a class has exactly one name; registering the same
 * pair again (a module that includes another module) is allowed. The aspect classes a module lists
 * are initialized, so the {@code EntityKey}s they declare are known.
 */
public final class WireTypes {

    private static final Logger logger = LoggerFactory.getLogger(WireTypes.class.getSimpleName());

    /** Loader errors after which the remaining modules are given up. */
    private static final int MAX_FAILURES = 20;

    /**
     * Both maps start empty, never null, and are replaced whole once loading is done; they are
     * never changed in place.
     */
    private static volatile Map<String, Class<?>> classesByName = Collections.emptyMap();
    private static volatile Map<Class<?>, String> namesByClass = Collections.emptyMap();
    /**
     * Set only after both maps are published, so a thread that sees it true also sees the full
     * maps without taking the lock.
     */
    private static volatile boolean loaded;
    private static boolean loading; // guarded by WireTypes.class

    private WireTypes() {
    }

    /**
     * Loads the modules, once.
     *
     * @return true when the registry is loaded; false only for a call made while the loading
     *         is under way on the same thread (e.g. from a module or an aspect's initializer)
     */
    public static boolean ensureLoaded() {
        if (loaded) {
            return true;
        }
        synchronized (WireTypes.class) {
            // The monitor is reentrant: a call from inside load() on the same thread reaches this
            // point with loading set and returns false instead of loading again. Other threads
            // wait on the monitor until loading ends.
            if (loaded || loading) {
                return loaded;
            }
            loading = true;
            try {
                load();
                loaded = true;
            } finally {
                // If load() throws, loaded stays false and the next call loads again from scratch.
                loading = false;
            }
        }
        return true;
    }

    /** The class registered under a wire name, or null. */
    public static Class<?> classOf(String name) {
        ensureLoaded();
        // On the loading thread during loading, this reads the maps as they stand: empty before
        // the publish step in load(), full after it.
        return name == null ? null : classesByName.get(name);
    }

    /** The wire name of a class, or null when the class is not registered. */
    public static String nameOf(Class<?> type) {
        ensureLoaded();
        return type == null ? null : namesByClass.get(type);
    }

    /**
     * The wire name of a class.
     *
     * @throws IllegalArgumentException when the class is not registered
     */
    public static String requireName(Class<?> type) {
        String name = nameOf(type);
        if (name == null) {
            throw new IllegalArgumentException("not a registered wire type: "
                    + (type == null ? null : type.getName()) + " (register it in a GainWireModule)");
        }
        return name;
    }

    /** All registered names and their classes, in registration order (unmodifiable). */
    public static Map<String, Class<?>> snapshot() {
        ensureLoaded();
        // Returns the published map itself, not a copy; it cannot be changed through it.
        return classesByName;
    }

    private static void load() {
        Collector collector = new Collector();
        int modules = 0;
        int failures = 0;
        Iterator<GainWireModule> it =
                ServiceLoader.load(GainWireModule.class, WireTypes.class.getClassLoader()).iterator();
        // a module that cannot be loaded is skipped; GbdSharedWireModule.verifyLoaded reports what is missing
        while (failures < MAX_FAILURES) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                it.next().register(collector);
                modules++;
            } catch (ServiceConfigurationError | LinkageError e) {
                failures++;
                logger.error("wire module not loaded: " + e, e);
            }
        }
        if (modules == 0) {
            logger.warn("no wire modules found (META-INF/services/" + GainWireModule.class.getName() + ")");
        }
        // publish the types before the aspects run, so their initializers can already use them
        classesByName = Collections.unmodifiableMap(collector.classesByName);
        namesByClass = Collections.unmodifiableMap(collector.namesByClass);
        for (Class<?> aspect : collector.aspects) {
            try {
                // initialize=true runs the static initializers, and a class already initialized is
                // not run again. An initializer error propagates and leaves loaded false.
                Class.forName(aspect.getName(), true, aspect.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("aspect class not found: " + aspect.getName(), e);
            }
        }
        logger.info("loaded " + classesByName.size() + " wire types and " + collector.aspects.size()
                + " aspects from " + modules + " modules");
    }

    /** Collects the registrations of the modules. */
    private static final class Collector implements GainWireModule.Registrar {
        /**
         * Linked maps keep registration order, which snapshot() passes on.
         */
        private final Map<String, Class<?>> classesByName = new LinkedHashMap<>();
        private final Map<Class<?>, String> namesByClass = new LinkedHashMap<>();
        private final List<Class<?>> aspects = new ArrayList<>();

        @Override
        public GainWireModule.Registrar type(String name, Class<?> type) {
            if (name == null || name.isEmpty() || type == null) {
                throw new IllegalArgumentException("wire type needs a name and a class: " + name + " " + type);
            }
            Class<?> byName = classesByName.get(name);
            String byClass = namesByClass.get(type);
            // The same name for the same class again needs nothing more.
            if (byName == type && name.equals(byClass)) {
                return this; // the same registration again
            }
            // Conflicts throw IllegalStateException, which load() does not catch, so the whole
            // load fails.
            if (byName != null) {
                throw new IllegalStateException("wire name '" + name + "' is registered for "
                        + byName.getName() + " and again for " + type.getName());
            }
            if (byClass != null) {
                throw new IllegalStateException(type.getName() + " is registered as '" + byClass
                        + "' and again as '" + name + "'");
            }
            classesByName.put(name, type);
            namesByClass.put(type, name);
            return this;
        }

        @Override
        public GainWireModule.Registrar aspects(Class<?>... aspectClasses) {
            for (Class<?> aspect : aspectClasses) {
                // Each aspect is listed once, in first-seen order, even when several modules name
                // it.
                if (!aspects.contains(aspect)) {
                    aspects.add(aspect);
                }
            }
            return this;
        }
    }
}
