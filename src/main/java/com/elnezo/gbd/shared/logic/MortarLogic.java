/*
 * Static checks for mortar actions by piece pid, each returning either an illegal response with a
 * reason or a legal one that carries the mortar id. Loading needs a mortar that is not yet ready,
 * and shooting needs one that is ready. getMortarShootResponse reuses the shooting prerequisite
 * check, then requires the goblin to be on the board and the target within range.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseIllegal;

public class MortarLogic {

	public static IMoveResponse getLoadMortarResponse(GbdGameLogic logic, int pid)
	{
		//check reasons for not being able to load
        //must have mortar
        Entity mortar = logic.getWeapon(pid, PieceGbdShared.GbdEntityType.MORTAR);
        if(mortar == null)
            return new MoveResponseIllegal("internal error:cant shoot w/o mortar");
        //if already loaded, illegal
        if(PieceGbdShared.isReady(mortar))
            return new MoveResponseIllegal("internal error:weapon already loaded");
		// The constructor takes the weapon id first, so the mortar id becomes the weaponId and 10
		// becomes the move time.
		return new MoveResponseLoadLegal(EntityShared.getId(mortar), 10, "");
	}


    public static IMoveResponse getMortarShootPrereqResponse(GbdGameLogic logic, int pid) {
        //check reasons for not being able to shoot
        //must have mortar
        Entity mortar = logic.getWeapon(pid, PieceGbdShared.GbdEntityType.MORTAR);
        if(mortar == null)
            return new MoveResponseIllegal("internal error:cant shoot w/o mortar");
//      if not loaded, illegal
        if(!PieceGbdShared.isReady(mortar))
            return new MoveResponseIllegal("internal error:cant shoot - not loaded");
		// The prerequisite-only response has a time of 150 and -1 for both cells; the shoot path
		// reads only its mortar id.
		return new MoveResponseMortarLegal(150, -1, -1,  EntityShared.getId(mortar));
    }

    public static IMoveResponse getMortarShootResponse(GbdGameLogic logic, int pid, int cellTarget, boolean allowShootWithoutEnemies) {

        IMoveResponse mr = getMortarShootPrereqResponse(logic,  pid);
        // Any illegal prerequisite response goes back to the caller unchanged.
        if(!(mr instanceof MoveResponseMortarLegal))
            return mr;
        int mortarId =  ((MoveResponseMortarLegal)mr).getMortarId();

		Entity goblin = logic.getTheState().getPiece(pid);
		ILocation gobLoc = PieceShared.getLocation(goblin);
		// The pattern binds from only when the goblin's location is on the board.
		if(!(gobLoc instanceof LocationOnBoard from))
			return new MoveResponseIllegal("internal error:cant shoot - not on board");
		LocationOnBoard to = new LocationOnBoard(cellTarget);
		double rng = logic.getTheState().getCellSpace().
				createDistanceProvider().
				getDistance(from.getCell(), to.getCell());
		// Both comparisons are strict, so 300 and 800 are legal. For example, a distance of 250 is
		// too close, 500 is legal, and 900 is too far.
		if (rng < 300.0)
			return new MoveResponseIllegal(String.format("cant shoot - range %.1f below min range %.1f", rng, 300.0));
		if (rng > 800.0)
			return new MoveResponseIllegal(String.format("cant shoot - range %.1f outside max range %.1f", rng, 800.0));
		// The final legal response has a time of 20 and the real shooter and target cells.
		MoveResponseMortarLegal ret = new MoveResponseMortarLegal(20, ((LocationOnBoard) gobLoc).getCell(), to.getCell(), mortarId);
		return ret;
    }
}
