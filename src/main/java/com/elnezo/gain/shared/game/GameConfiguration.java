/*
 * Serializable settings for a new game: title, scenario, privacy flag and creating user. All are
 * fixed at construction except the creator, which setCreatedByUser can replace later.
 */
package com.elnezo.gain.shared.game;

import java.io.Serializable;

public class GameConfiguration implements Serializable {
	private final String title;
	private final String scenario;
	private final boolean privateGame;
	private String createdByUser;

	private static final long serialVersionUID = 1L;

	public void setCreatedByUser(String createdByUser) {
		this.createdByUser = createdByUser;
	}

	public GameConfiguration(String title, String scenario, boolean privateGame, String createdByPlayer) {
		this.title = title;
		this.scenario = scenario;
		this.privateGame = privateGame;
		// A null creator becomes "unknown", as with the three-argument constructor;
		// setCreatedByUser does no such replacement, so null can still be stored afterwards.
		this.createdByUser = createdByPlayer != null ? createdByPlayer : "unknown";
	}

	public GameConfiguration(String title, String scenario, boolean privateGame) {
		this(title, scenario, privateGame, "unknown");
	}

	public String getTitle() {
		return title;
	}

	public String getScenario() {
		return scenario;
	}

	public boolean isPrivateGame() {
		return privateGame;
	}

	public String getCreatedByUser() {
		return createdByUser;
	}

	public String toString() {
		return "GameConfiguration{" + "title='" + title + '\'' + ", scenario='" + scenario + '\'' + ", privateGame="
				+ privateGame + ", createdByUser='" + createdByUser + '\'' + '}';
	}
}
