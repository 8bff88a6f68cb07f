/*
 * Marker command subtype that adds nothing beyond what Command inherits.
 */
package com.elnezo.gain.shared.commands;

public interface GainUserRequest extends Command {

}
