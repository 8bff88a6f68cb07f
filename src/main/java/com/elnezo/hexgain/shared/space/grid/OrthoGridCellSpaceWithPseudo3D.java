/*
 * Grid space where each cell's height raises its center: the center keeps its true x but takes its
 * y from the cell's bottom edge plus (height + 1) times cellZ. Because distances and angles go
 * through getCellCenter, they use these raised centers too, while corners stay unshifted.
 */
package com.elnezo.hexgain.shared.space.grid;

import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.utils.Cloner;
import com.elnezo.hexgain.shared.space.CellSpace;

import java.io.IOException;

public class OrthoGridCellSpaceWithPseudo3D 
	extends GridCellSpace
{

	protected final OrthoGridWithPseudo3DParams params;
	public OrthoGridCellSpaceWithPseudo3D(OrthoGridWithPseudo3DParams params) {
		super(params);
		this.params = params;
	}

	@Override
	public GainPoint getCellBottomLeftCorner(int i) {
		GainPoint ret = super.getCellBottomLeftCorner(i);
		return ret;
	}

	private GainPoint shiftYByHeights(int cell, GainPoint ret) {
		// we add 1 to end up at top side of cell box
		return ret.translate(new GainPoint(0, (params.cellHeights[cell] + 1) * params.cellZ));
	}

	@Override
	public GainPoint getCellCenter(int i) {
		GainPoint trueCenter = super.getCellCenter(i);
		GainPoint bottomRight = super.getCellBottomLeftCorner(i);
		return shiftYByHeights(i,new GainPoint(trueCenter.getX(), bottomRight.getY()));
	}
	
	
	@Override
	public CellSpace createScaledVersion(double scaleRatioX,
			double scaleRatioY) {
		try {
			OrthoGridWithPseudo3DParams newParams = Cloner.deepCloneFastSerialization(params);
			newParams.cellX *= scaleRatioX;
			newParams.cellY *= scaleRatioY;
			// cellZ follows the vertical ratio; the single-argument createScaledVersion inherited
			// from GridCellSpace reaches this override.
			newParams.cellZ *= scaleRatioY;
			return new OrthoGridCellSpaceWithPseudo3D(newParams);
		} catch (ClassNotFoundException | IOException e) {
			throw new RuntimeException("clone error");
		}
	}
}
