/*
 * Names the lobby resource pack file, shared by server and client.
 */
package com.elnezo.gbd.shared;

public class GbdSharedResources 
{
	public static final String LobbyPack="lobby.atlas";

}
