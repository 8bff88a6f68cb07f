/*
 * Holds the lobby's music preferences, an on/off flag and a volume, as a mutable value that
 * standard Java serialization can write out and read back.
 */
package com.elnezo.hexgain.client.lobby;

import java.io.Serializable;

public class BasicLobbySettings implements Serializable
{
	/**
	 * Kept at 1 so streams written earlier still read back while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private float musicVolume;
	private boolean isMusicEnabled;

	
	public BasicLobbySettings(boolean isMusicEnabled, float musicVolume)
	{
		super();
		this.isMusicEnabled = isMusicEnabled;
		this.musicVolume = musicVolume;
	}

	public float getMusicVolume()
	{
		return musicVolume;
	}

	public void setMusicVolume(float musicVolume)
	{
		this.musicVolume = musicVolume;
	}

	public boolean isMusicEnabled()
	{
		return isMusicEnabled;
	}

	public void setMusicEnabled(boolean isMusicEnabled)
	{
		this.isMusicEnabled = isMusicEnabled;
	}
}
