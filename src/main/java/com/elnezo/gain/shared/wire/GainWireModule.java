package com.elnezo.gain.shared.wire;

/**
 * A module's contribution to the set of named types the wire carries.
 */
public interface GainWireModule {

    /** Registers this module's types with the given registrar. */
    void register(Registrar registrar);

    /** The registration operations available to a module. */
    interface Registrar {
        /** Registers {@code type} under {@code name}. */
        Registrar type(String name, Class<?> type);

        /**
         * Registers the given aspect classes.
         */
        Registrar aspects(Class<?>... sealedInterfaces);
    }
}
