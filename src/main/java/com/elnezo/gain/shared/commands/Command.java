package com.elnezo.gain.shared.commands;

import com.elnezo.gain.shared.GainMessage;

/**
 * Base type for command {@link GainMessage}s.
 */
public interface Command extends GainMessage {	
}
