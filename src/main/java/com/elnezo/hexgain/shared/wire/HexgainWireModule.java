/*
 * Binds each shared game class to an hx.-prefixed name through a chained Registrar, grouped by
 * kind: core view, command, parameter and score types, change records, field-of-view data, piece
 * locations, board and grid parameters, and turn steps with their targets. Entity aspect classes
 * are then passed in a single aspects call, separately from the named types.
 */
package com.elnezo.hexgain.shared.wire;

import com.elnezo.gain.shared.wire.GainWireModule;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.GainHTGTurnCommand;
import com.elnezo.hexgain.shared.GainTile;
import com.elnezo.hexgain.shared.GameParams;
import com.elnezo.hexgain.shared.Score;
import com.elnezo.hexgain.shared.changes.CellChange;
import com.elnezo.hexgain.shared.changes.EndGameChange;
import com.elnezo.hexgain.shared.changes.FovChange;
import com.elnezo.hexgain.shared.changes.PieceFovChange;
import com.elnezo.hexgain.shared.changes.PieceMsgChange;
import com.elnezo.hexgain.shared.changes.PieceSpotChange;
import com.elnezo.hexgain.shared.changes.PieceVisualChange;
import com.elnezo.hexgain.shared.changes.SoundChange;
import com.elnezo.hexgain.shared.changes.SystemChange;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewConst;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.entities.aspects.Zone;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.MergedFOV;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.fov.ViewMap;
import com.elnezo.hexgain.shared.fov.VisFovCell;
import com.elnezo.hexgain.shared.location.Destination;
import com.elnezo.hexgain.shared.location.LocationComposite;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationInPiecebox;
import com.elnezo.hexgain.shared.location.LocationOffBoard;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.space.grid.GridParams;
import com.elnezo.hexgain.shared.space.grid.OrthoGridWithPseudo3DParams;
import com.elnezo.hexgain.shared.space.hex.HexBoardParams;
import com.elnezo.hexgain.shared.space.hex.HexSpaceParams;
import com.elnezo.hexgain.shared.steps.StepAttack;
import com.elnezo.hexgain.shared.steps.StepDrop;
import com.elnezo.hexgain.shared.steps.StepEquip;
import com.elnezo.hexgain.shared.steps.StepGateIn;
import com.elnezo.hexgain.shared.steps.StepMove;
import com.elnezo.hexgain.shared.steps.StepSignal;
import com.elnezo.hexgain.shared.steps.StepWait;
import com.elnezo.hexgain.shared.steps.TargetDescCell;
import com.elnezo.hexgain.shared.steps.WeaponDesc;

/**
 * Registers the game's wire type names and entity aspects.
 */
public final class HexgainWireModule implements GainWireModule
{
	/**
	 * Each type call returns an object that accepts the next type call, so each group is a single
	 * statement.
	 */
	@Override
	public void register(Registrar r)
	{
		// The string, not the Java class name, is the name bound here, so renaming a class leaves
		// its registered name unchanged.
		r.type("hx.GameView", GainHTGGameView.class)
			.type("hx.TurnCommand", GainHTGTurnCommand.class)
			.type("hx.GameParams", GameParams.class)
			.type("hx.Score", Score.class)
			.type("hx.Tile", GainTile.class);
		// Every class imported from the changes package is bound in this group.
		r.type("hx.CellChange", CellChange.class)
			.type("hx.EndGameChange", EndGameChange.class)
			.type("hx.FovChange", FovChange.class)
			.type("hx.PieceFovChange", PieceFovChange.class)
			.type("hx.PieceMsgChange", PieceMsgChange.class)
			.type("hx.PieceSpotChange", PieceSpotChange.class)
			.type("hx.PieceVisualChange", PieceVisualChange.class)
			.type("hx.SoundChange", SoundChange.class)
			.type("hx.SystemChange", SystemChange.class);
		// LightLevel is nested in CellShared and gets its own name here, apart from CellShared's
		// listing as an aspect below.
		r.type("hx.Fov", Fov.class)
			.type("hx.FovCell", FovCell.class)
			.type("hx.VisFovCell", VisFovCell.class)
			.type("hx.MergedFOV", MergedFOV.class)
			.type("hx.SensorType", SensorType.class)
			.type("hx.ViewMap", ViewMap.class)
			.type("hx.LightLevel", CellShared.LightLevel.class);
		// Five location classes plus Destination share this group.
		r.type("hx.LocationOnBoard", LocationOnBoard.class)
			.type("hx.LocationComposite", LocationComposite.class)
			.type("hx.LocationOffBoard", LocationOffBoard.class)
			.type("hx.LocationInInventory", LocationInInventory.class)
			.type("hx.LocationInPiecebox", LocationInPiecebox.class)
			.type("hx.Destination", Destination.class);
		// Parameter types for both hex and grid spaces are bound, so each space kind has a name
		// registered.
		r.type("hx.HexBoardParams", HexBoardParams.class)
			.type("hx.HexSpaceParams", HexSpaceParams.class)
			.type("hx.GridParams", GridParams.class)
			.type("hx.OrthoGridWithPseudo3DParams", OrthoGridWithPseudo3DParams.class);
		// The step classes are followed by TargetDescCell and WeaponDesc, which sit in the same
		// steps package.
		r.type("hx.StepMove", StepMove.class)
			.type("hx.StepWait", StepWait.class)
			.type("hx.StepAttack", StepAttack.class)
			.type("hx.StepEquip", StepEquip.class)
			.type("hx.StepDrop", StepDrop.class)
			.type("hx.StepGateIn", StepGateIn.class)
			.type("hx.StepSignal", StepSignal.class)
			.type("hx.TargetDescCell", TargetDescCell.class)
			.type("hx.WeaponDesc", WeaponDesc.class);
		// Aspects are passed as classes without names, unlike the type calls above; CellShared is
		// listed here, while only its nested LightLevel has a type name.
		r.aspects(PieceShared.class, PiecePhysical.class, CellShared.class, ViewVar.class, ViewConst.class, Zone.class);
	}
}
