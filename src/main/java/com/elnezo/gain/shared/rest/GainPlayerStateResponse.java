/*
 * Bundles one player's view of a game: gameId, user and playerName, the turn number, whether that
 * player canPlay, the GamePhase, a full GainGameView, a list of ViewChange entries and an optional
 * prevTime. It is a plain bean with no Jackson annotations, so a bean-based mapper would fill it
 * through the no-arg constructor and setters.
 */
package com.elnezo.gain.shared.rest;

import com.elnezo.gain.shared.changes.ViewChange;
import com.elnezo.gain.shared.game.GainGameView;
import com.elnezo.gain.shared.game.GamePhase;

import java.io.Serializable;
import java.util.List;

public class GainPlayerStateResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String gameId;
	private String user;
	private String playerName;
	private int turn;
	private boolean canPlay;
	private GamePhase phase;
	private GainGameView view;
	/**
	 * Not defaulted to an empty list; it is null whenever the constructor or setter receives null.
	 */
	private List<ViewChange> changes;
	/**
	 * Boxed Integer so it can be null, unlike the int turn.
	 */
	private Integer prevTime;

	public GainPlayerStateResponse() {}

	public GainPlayerStateResponse(String gameId, String user, String playerName, int turn, boolean canPlay,
								  GamePhase phase, GainGameView view, List<ViewChange> changes, Integer prevTime)
	{
		this.gameId = gameId;
		this.user = user;
		this.playerName = playerName;
		this.turn = turn;
		this.canPlay = canPlay;
		this.phase = phase;
		this.view = view;
		this.changes = changes;
		this.prevTime = prevTime;
	}

	public String getGameId()
	{
		return gameId;
	}

	public void setGameId(String gameId)
	{
		this.gameId = gameId;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPlayerName()
	{
		return playerName;
	}

	public void setPlayerName(String playerName)
	{
		this.playerName = playerName;
	}

	public int getTurn()
	{
		return turn;
	}

	public void setTurn(int turn)
	{
		this.turn = turn;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public GamePhase getPhase()
	{
		return phase;
	}

	public void setPhase(GamePhase phase)
	{
		this.phase = phase;
	}

	public GainGameView getView()
	{
		return view;
	}

	public void setView(GainGameView view)
	{
		this.view = view;
	}

	public List<ViewChange> getChanges()
	{
		return changes;
	}

	public void setChanges(List<ViewChange> changes)
	{
		this.changes = changes;
	}

	public Integer getPrevTime()
	{
		return prevTime;
	}

	public void setPrevTime(Integer prevTime)
	{
		this.prevTime = prevTime;
	}
	
	/**
	 * Prints only gameId, user, turn, canPlay and phase; playerName, view, changes and prevTime
	 * are left out, so the potentially large view and change list never reach the string.
	 */
	@Override
	public String toString() {
		return "GainPlayerStateResponse{" +
				"gameId='" + gameId + '\'' +
				", user='" + user + '\'' +
				", turn=" + turn +
				", canPlay=" + canPlay +
				", phase=" + phase +
				'}';
	}
}
