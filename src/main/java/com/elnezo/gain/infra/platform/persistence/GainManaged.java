/*
 * Marker type for objects bound by name in the data manager; it adds no methods.
 */
package com.elnezo.gain.infra.platform.persistence;

import java.io.Serializable;

public interface GainManaged extends Serializable {
}
