/*
 * Runs a text console against the lobby server. The constructor fills a SimpleLobby with fixed
 * credentials, builds a GainLobbyClient from it, registers itself as that client's listener and
 * connects. run then reads standard input forever and turns the first word of each line into a
 * client call. Answers come back through the listener callbacks, which print invites and game
 * lists to standard output.
 */
package com.elnezo.gain.client.tools;

import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.ILobbyClientListener;
import com.elnezo.gain.client.lobby.SimpleLobby;
import com.elnezo.gain.shared.commands.lobby.GainInviteMessage;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class ConsoleLobbyClient implements ILobbyClientListener {

	/**
	 * Holds the credentials and the chosen scenario, and this same instance is handed to the
	 * client's constructor.
	 */
	SimpleLobby lobby = new SimpleLobby();
	private final GainLobbyClient client;

	public static void main(String[] args) throws NumberFormatException,
			IOException, InterruptedException {
		ConsoleLobbyClient lobbyClient = new ConsoleLobbyClient();

		lobbyClient.run();
	}

	public ConsoleLobbyClient() throws NumberFormatException, IOException,
			InterruptedException {
		lobby.setUser("console");
		lobby.setPassword("notinuse");

		client = new GainLobbyClient(lobby);
		client.addListener(this);
		// Connecting is the last step, so if connect throws, construction fails and main never
		// reaches run.
		client.connect();

	}

	private void run() {

		BufferedReader br = new BufferedReader(new InputStreamReader(
				System.in));
		while (true) {
			System.out.print(">>");
			String consoleCmd[] = null;
			try {
				String consoleLine = br.readLine();
				// Words are split on single spaces, so "join a b" gives consoleCmd[1] = "a" and
				// consoleCmd[2] = "b". A command typed with too few words throws
				// ArrayIndexOutOfBoundsException, which the general handler below reports.
				consoleCmd = consoleLine.split(" ");

			} catch (IOException e) {
				System.err.println("L> failed to read.");
				continue;
			}
			try {

				if (consoleCmd[0].equals("list")) {
					try {
						client.listGames();
					} catch (IOException e) {
						System.err.println("L> failed to send list:"
								+ e.getMessage());
					}
				}
				if (consoleCmd[0].equals("open")) {

					// The scenario is stored on the shared lobby first and then read back into the
					// new game's configuration.
					lobby.setScenario(consoleCmd[1]);
					client.openGame(new GameConfiguration("a game", lobby
							.getScenario(), false));
				}
				if (consoleCmd[0].equals("join")) {

					client.sendJoinSignal(consoleCmd[1], consoleCmd[2]);
				}

				if (consoleCmd[0].equals("leave")) {
					try {
						client.leaveGame(consoleCmd[1]);
					} catch (IOException e) {
						System.err.println("L> failed to send leave:"
								+ e.getMessage());
					}
				}

				if (consoleCmd[0].equals("start")) {
				}

				if (consoleCmd[0].equals("close")) {
					try {
						client.closeGame(consoleCmd[1]);
					} catch (IOException e) {
						System.err.println("L> failed to send close:"
								+ e.getMessage());
					}
				}

			} catch (Exception e) {
				// Any other failure is reported here and the loop moves on to the next line.
				System.err.println("E>general error " + e.getMessage());

			}
		}

	}

	@Override
	public void onInvite(GainInviteMessage invite) {
		System.out.println(invite);
	}

	@Override
	public void onSetGames(List<GainGameInfoMessage> games) {
		for (GainGameInfoMessage g : games) {
			System.out.println(g);
		}
	}

}
