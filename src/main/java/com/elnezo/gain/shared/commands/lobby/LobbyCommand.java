/*
 * Marker subtype grouping lobby commands; it adds no members to Command.
 */
package com.elnezo.gain.shared.commands.lobby;

import com.elnezo.gain.shared.commands.Command;

public interface LobbyCommand extends Command {
}
