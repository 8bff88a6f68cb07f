package com.elnezo.gain.shared.commands.game;

import com.elnezo.gain.shared.commands.Command;

/**
 * Commands sent to the server en-route to the configured state
 */
public interface GainConfigureCommand extends Command {

}
