package com.elnezo.gain.shared;

import java.io.Serializable;

/**
 * Marker for everything that travels between client and server as a message:
 * commands, turns, responses and REST requests. Messages go on the wire as JSON
 * (see {@link GainJavaObjectProtocol}); they stay {@link Serializable} so the
 * game state that holds them can be deep-cloned.
 */
public interface GainMessage extends Serializable {
}
