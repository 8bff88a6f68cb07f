/*
 * Holds the text for illegal-move rejections, game-end announcements and the tutorial line. Some
 * strings are format patterns with %d, %s or %.1f placeholders, so a caller must pass arguments of
 * matching types in the same order; the others are used as they stand.
 */
package com.elnezo.gbd.shared;

public class GbdMessages 
{
	//san deployment
	public static final String IllegalMoveBlockDeploymentOutOfZone="out of deployment zone";
	public static final String IllegalMoveSomeoneAlreadyDeploysThere="someone already deploys there";
	public static final String IllegalMoveTreasureCanOnlyDeploy="treasures can only deploy, not move";
	public static final String IllegalMoveTreasureDeployedNearTreasure="treasure deployed too near another";
	public static final String IllegalMoveTreasureDeployedNearGoblin="treasure deployed too near a goblin";
	
	//san turn
	public static final String IllegalMoveCantDeployOnBoard="internal error:cant deploy from board";
	public static final String IllegalMoveCantDeployMoreThanOnce="internal error:cant deploy more than once";
	public static final String IllegalMoveCantDeployInDelay="internal error:cant deploy with nimbleness disabled";
	public static final String IllegalMoveCellOutsideBoard="target cell outside board";
	public static final String IllegalMoveCellNotAdjacant="cells not adjacent board";
	public static final String IllegalMoveWall="wall prevents move";
	/**
	 * Pattern with one integer argument; formatting it with 42 gives "blocks at 42 prevents move".
	 */
	public static final String IllegalMoveBlock="blocks at %d prevents move";
	/**
	 * One integer argument, the cell number named in the text.
	 */
	public static final String IllegalMoveForbiddenTerrain="moved to cell %d outside limit";
	public static final String IllegalMoveAlreadyOccupiedByFriendlyGoblin="goblin moved into cell already occupied by friendly goblin";
	/**
	 * One integer argument, the cell of the goblin's own circle.
	 */
	public static final String IllegalMoveOwnCircle="a goblin cannot enter its own chalk circle (cell %d)";
	public static final String IllegalMoveTooManyCommands = "not enough command points to move this goblin";
	/**
	 * Two integers, the goblin's speed first and its planned move count second: speed 2 with 2
	 * moves gives "goblin with speed 2 already has 2 moves planned".
	 */
	public static final String IllegalMoveTooManyMoves = "goblin with speed %d already has %d moves planned";
	public static final String IllegalMoveCantMoveAndDoOtherStuff="cant move when doing other stuff";
	public static final String IllegalMoveCantMoveAndEquipOnBoard="cant move when equipping (grabbing) on board";
	public static final String IllegalMoveFeignFailedNoTarget="feign failed, no target found";
	public static final String IllegalMoveEquipNotAGoblin="equip drag target is not a goblin";
	
	/**
	 * A string then an integer, slot name first and item count second; passing them reversed makes
	 * String.format throw IllegalFormatConversionException, since %d cannot take a string.
	 */
	public static final String IllegalMoveCantEquipSlotTaken="cant equip, slot %s already has %d item(s)";
	/**
	 * One integer argument, the item's id.
	 */
	public static final String IllegalMoveCantEquipItemAlreadyEquipped="cant equip, item %d already equipped";
	public static final String IllegalMoveCantDropItemNotEquipped="cant drop, item not equipped (item location not in-inventory)";
	public static final String IllegalMoveCantDropNotToOwnerLocation=" cant drop not to owner location";
	public static final String IllegalMoveCantDropItemNotEquipped2="internal error: cant drop, item not equipped (holder inventory does not match item)";
	/**
	 * One string argument, the item type.
	 */
	public static final String IllegalMoveCantEquipAlreadyHaveItemOfThisType="cant equip, already have an item of type %s";
	
	public static final String IllegalMoveNoHead="cant take head, it's not here.";

	//ranged combat and artillery 
	public static final String IllegalMoveCantThrowNoHead="cant throw head, it's not equipped";
	public static final String IllegalMoveCantThrowOutOfRange="cant throw head, out of range";
	public static final String IllegalMoveCantThrowNotInVisionFov="cant throw head, not in vision FOV";
	public static final String IllegalMoveCantThrowNotOnBoard="internal error: cant throw head when thrower off-board";
	public static final String IllegalMoveCantThrowHeadNotOnBoard="internal error: cant throw head when it's not on board (server, after drop)";
	public static final String IllegalMoveCantThrowTargetNotOnBoard="internal error: cant throw head when target is not on-board";
		
	
	/**
	 * One string argument describing the current location.
	 */
	public static final String IllegalMoveInvalidLocation="internal error:current location is invalid:%s";
	public static final String IllegalMoveNotOwnedByPlayer="internal error:goblin not owned by player";
	public static final String IllegalMoveDestinationUnknown="internal error:destination type unknown";
	public static final String IllegalMoveNoProps="internal error: no properties";
	public static final String IllegalMoveForeignPiecebox="internal error: foreign piecebox";

	

	/*bootstrap*/
	public static final String IllegalMoveBadCellId="internal error: bad cell#";
	public static final String IllegalMovePieceNotFound="internal error: piece not found";
	
	/**
	 * Two string arguments, the item first and the goblin second.
	 */
	public static final String IllegalMoveCantEquipDueToLocationDiff="inernal error: cant equip due to location mismatch. item:%s goblin:%s";
	public static final String IllegalMoveNotAGbdItem="internal error: cant equip non item entity";

	public static final String IllegalMoveNonGoblinCantTakeHead="internal error:non goblin cant take head";
	
	public static final String IllegalMoveNotReadyCantShoot="internal error:cant shoot - not loaded";
	public static final String IllegalMoveAlreadyLoadedCantLoad="internal error:weapon already loaded";
	public static final String IllegalMoveCantShootNotOnBoard="internal error:cant shoot - not on board";
	/**
	 * Two floating-point arguments, actual range then maximum, each shown to one decimal: 7.24 and
	 * 6.0 give "cant shoot - range 7.2 outside max range 6.0".
	 */
	public static final String IllegalMoveCantShootOutOfRange="cant shoot - range %.1f outside max range %.1f";
	/**
	 * Same order as the max-range message: actual range, then the minimum.
	 */
	public static final String IllegalMoveCantShootBelowMinRange="cant shoot - range %.1f below min range %.1f";
	/**
	 * One string argument naming the weapon type; the shooting message below takes the same.
	 */
	public static final String IllegalMoveNoWeaponCantLoad="internal error:cant load w/o weapon type %s";
	public static final String IllegalMoveNoWeaponCantShoot="internal error:cant shoot w/o weapon type %s";
	public static final String IllegalMoveCantShootNotInVisionFov="cant shoot - not in goblin vision FOV";
	public static final String IllegalMoveCantShootNoTargets="cant shoot - no targets";
	public static final String IllegalMoveCantShootTargetPieceNotOnBoard="internal error: cant shoot - target piece not on board";
	
	public static final String IllegalMoveNoMortarCantShoot="internal error:cant shoot w/o mortar";
	public static final String IllegalMoveNoMortarCantLoad="internal error:cant load w/o mortar";

	
	public static final String IllegalMoveNonGoblinCantSetSwitch="internal error:non goblin cant swt switch";
	public static final String IllegalMoveNoSwitchHereCantSetSwitch="internal error:cant cant set, no switch here";
	public static final String IllegalMoveSwitchAlreadyInRequiredState="internal error:switch already set";

	/**
	 * Rejections for hiding in straw and burning it.
	 */
	public static final String IllegalMoveHideDisabled = "straw concealment is not enabled in this match";
	public static final String IllegalMoveCantHide = "this goblin cannot hide in straw";
	public static final String IllegalMoveAlreadyHidden = "goblin is already hidden in straw";
	public static final String IllegalMoveNoStrawToHide = "no straw here to hide in";
	public static final String IllegalMoveCantBurn= "cannot burn straw";
	public static final String IllegalMoveNoStrawToBurn = "no unburnt straw here to burn";
	public static final String IllegalMoveNoLanternToBurn = "need a lantern to burn straw";
	public static final String IllegalMoveBurningStraw = "cell is consumed by raging fire";

	
	//game finished
	public static final String FinishSwitchesSet="Game finished : all switches are set";
	public static final String FinishTouchDown="Game finished : shmadz'k touched-down";
	public static final String FinishNoMoreGoblins="Game finished : all goblins are disabled";
	/**
	 * Has no placeholder, so the turn number has to be appended to it.
	 */
	public static final String FinishOnTurnNumber="Game finished on turn#";
	/**
	 * Starts with a period and ends in a %s for the winner's name, so it reads as a continuation
	 * of another finish message.
	 */
	public static final String FinishedWinnerIs=".Winner is ... %s";
	
	/**
	 * The count of three switches is fixed text, not taken from any switch list.
	 */
	public static final String Tutorial="Goal of the game is either (1) set all 3 switches or (2) put goat head in enemy's circle";
}
