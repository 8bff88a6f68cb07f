package com.elnezo.gbd.shared;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.Goal;
import com.elnezo.hexgain.shared.Score;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//beware: this is thread safe only in so far as data is read only 
public class GbdGoal  implements Goal
{
	private static final long serialVersionUID = 1L;

	private final Map<LocationOnBoard,String>	circles;
	private final List<Integer>	switches;
	private final int goatsHead;
	
	

	/**
	 * The switch list is copied. The circles map is kept as passed, so later changes to the
	 * caller's map show up here.
	 */
	public GbdGoal(List<Integer> switches2, Map<LocationOnBoard,String> circles2, int goatsHead2) 
	{
		switches=new ArrayList<Integer>(switches2);
		goatsHead=goatsHead2;
		this.circles=circles2;
	}
	
	/**
	 * Score is one point per switch owned by the player, plus one if the goat's head is held by
	 * one of their pieces. Example: owns 2 switches and carries the head, score 3.
	 */
	@Override
	public Score calculateScoreForPlayer(GainHTGGameView	state,String player)
	{
		int score=0;
		for (Integer	switchID:switches)
		{
			// getSwitchOwner throws for a missing or ownerless switch, so scoring throws rather
			// than skipping it.
			if (getSwitchOwner(state,switchID).equals(player))
				score++;
		}
		//now add one if the head is carried
		ILocation ghLoc=PieceShared.getLocation(state.getPiece(goatsHead));
		// A head lying on the board scores for nobody.
		if (ghLoc instanceof LocationInInventory)
		{
			//now make sure that whoever is the holder is of this player
			if  (player.equals(PieceShared.getPlayerName(state.getPiece(((LocationInInventory)ghLoc).getInventoryHolder()))))
				score++;
		}
		return new Score(score,"overall score");
	}
	
	/**
	 * Throws instead of returning null, so callers may call equals on the result directly.
	 */
	public  static String getSwitchOwner(GainHTGGameView	state,int switchID)
	{
		Entity lightSwitch=state.getPiece(switchID);
		if (lightSwitch==null)
			throw new IllegalStateException("no switch entity: " + switchID);
		String owner=PieceGbdShared.getSwitchOwner(lightSwitch);
		if (owner==null)
			throw new IllegalStateException("switch " + switchID + " has no owner fact");
		return owner;
	}
	
	/**
	 * return null if any switch is unset ("N") or the switches are not all set to one player.
	 * return name of the player if all switches are set to that name */
	public  String getAllSwitchesOwner(GainHTGGameView	state)
	{
		String owner=null;
		for (Integer	switchID:switches)
		{
			String switchOwner=getSwitchOwner(state,switchID);
			// "N" marks an unset switch. An empty switch list returns null.
			if (switchOwner.equals("N"))
				return null;
			if (owner==null)
				owner=switchOwner;
			else
				if (!owner.equals(switchOwner))
					return null;
		}
		return owner;
	}
	
	/**
	 * return owner of the circle the goat's head (or its carrier) stands on, unless the
	 * carrier belongs to that owner. If carryOnly is true, a head that is not carried yields null */
	public String getTouchdownCircleOwner(GainHTGGameView state, boolean carryOnly)
	{
		ILocation ghLoc=PieceShared.getLocation(state.getPiece(goatsHead));		
		String carrierOwner=null;
		if (ghLoc instanceof LocationInInventory)
		{
			Entity	carrier=state.getPiece(((LocationInInventory)ghLoc).getInventoryHolder());
			carrierOwner=PieceShared.getPlayerName(carrier);
			// A carried head is judged by the carrier's cell.
			ghLoc=PieceShared.getLocation(carrier);
		}
		else
		{
			if (carryOnly)
				return null;
		}
		
		// Any location other than a board cell yields null.
		if (! (ghLoc instanceof LocationOnBoard))
			return null;
		// Lookup depends on LocationOnBoard equality. A head that is not carried has no carrier
		// owner, so any owned circle counts.
		String	circleOwner=circles.get(ghLoc);
		
		return 		((circleOwner!=null) && !circleOwner.equals(carrierOwner))?circleOwner:null;
	}
	@Override
	public String getTextDescription() {
		return "shmadz'k score";
	}
	
	@Override
	public int getVisualEntity()
	{
		throw new RuntimeException("not implemented");
	}

	public int getSwitchCount() {
		return switches.size();
	}
}
