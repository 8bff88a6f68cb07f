/*
 * Display strings for lobby titles and game button labels. Each action label starts with a
 * newline, so appending it to a game name puts the bracketed action on its own line.
 */
package com.elnezo.hexgain.client.lobby;

public class LobbyMessages
{
	// This class should presumably be replaced with a message file for i18n.

	public static final String CreateMultiPlayerGame = "Multi player";
	public static final String CreateSinglePlayerGame = "Single Player";
	public static final String YourGame = "Your game";
	public static final String HisGameSuffix = "'s Game";

	public static final String ErrorInGameState = "\n [Error]";
	public static final String LeaveGame = "\n [Leave]";
	public static final String StartGame = "\n [Start]";
	public static final String JoinGame = "\n [Join]";
	public static final String WaitForStart = "\n [Wait for start]";
	public static final String WaitForTurn = "\n [Wait for turn]";
	public static final String Play = "\n [Play]";
	public static final String Finished = "\n [Finished]";

}
