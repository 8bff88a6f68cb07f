/*
 * Names the AI player accounts and the client AI class, as constants shared by server and client.
 */
package com.elnezo.gbd.shared;

import java.util.ArrayList;
import java.util.List;

//shared between server and client
public class GbdAiDefs 
{
	public static final  List<String>	AIUserNames=new ArrayList<String>();
	static
	{
		AIUserNames.add("RobotGbd1");
	}
	public static final  String	AiClassName="com.elnezo.gbd.client.ai.GbdSimpleAIPlayer";
}
