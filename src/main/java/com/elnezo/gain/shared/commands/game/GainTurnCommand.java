package com.elnezo.gain.shared.commands.game;

import com.elnezo.gain.shared.commands.Command;

/**
 * This command is used to convey "turn" related commands.
 */
public interface GainTurnCommand extends Command{
	// In other words, a token interface.
}
