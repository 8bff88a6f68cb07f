/*
 * Opaque handle returned by lock and passed back to release; it declares no methods.
 */
package com.elnezo.gain.infra.platform.persistence;

public interface NamedLock {

}
