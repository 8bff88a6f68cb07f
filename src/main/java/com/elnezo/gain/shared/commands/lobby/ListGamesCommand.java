package com.elnezo.gain.shared.commands.lobby;

/**
 * En-route command for getting the list of lobby games.
 */
public class ListGamesCommand implements LobbyCommand {
}
