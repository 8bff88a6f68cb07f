/*
 * Base for backgrounds that draw a per-cell surface over a CellSpace. It builds a CellSurface
 * sized to the model's cell count. initCellSurface then puts a label at each cell center, places a
 * mask image per cell, and in SHADE FOV mode shades every cell as out of view. Subclasses supply
 * cell geometry, cell size, the mask name and the last map layer. FOV updates then swap each cell
 * between the "fov" and "oof" highlight keys.
 */
package com.elnezo.hexgain.client.viewer.background;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainColor;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.client.viewer.ViewerContext;
import com.elnezo.hexgain.client.viewer.background.tiled.TiledBackground;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.space.CellSpace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBackground implements IBackground {

	private static Logger logger = LoggerFactory.getLogger(AbstractBackground.class.getSimpleName());

	protected static final String HIGHLIGHT_KEY_FOV = "fov";
	protected static final String HIGHLIGHT_KEY_OUT_OF_FOV = "oof";
	protected final String dimNameCell = "cell";

	protected Viewer viewer;
	protected ViewerContext context;
	protected CellSpace modelCellSpace;

	protected CellSurface cellSurface;
	
	public AbstractBackground(Viewer viewer, ViewerContext context, CellSpace modelCellSpace) {
		this.viewer = viewer;
		this.context = context;
		this.modelCellSpace = modelCellSpace;
		
		// The surface is sized from the model cell count at construction.
		this.cellSurface = new CellSurface(context, modelCellSpace.size());
	}

	
	
	protected abstract String getCellMaskName();
	/**
	 * With no scale, the mask's bottom-left is the cell's bottom-left and the mask has the full
	 * cell size. Otherwise the resized mask is offset from the cell center by half its size: for a
	 * scaled size of 90x78, the bottom-left is the center minus (45,39).
	 */
	private void initCellMasks() {
		String cellMaskName = getCellMaskName();
		GainDimension2D maskSize = getCellSize();
		Float scale = viewer.getCellMaskScale();
		if (scale != null) {
			maskSize = maskSize.scale(scale);
		}

		TextureRegion textureRegion = GdxUtils.instance.loadSingleTextureRegion(cellMaskName);
		for (int i=0;i < modelCellSpace.size();i++) {
			GainPoint maskBottomLeft;
			if (scale == null) {
				maskBottomLeft = cell2point(i, Viewer.LocationToPointModifier.bottomLeft);
			} else {
				// scaled mask stays centered on the cell
				GainPoint center = cell2point(i, Viewer.LocationToPointModifier.center);
				GainPoint ddim = new GainPoint(-maskSize.getWidth()/2.0, -maskSize.getHeight()/2.0);
				maskBottomLeft = center.translate(ddim);
			}
			// Masks go on the last map layer, unless a tiled background picks a layer per cell.
			int layer = getLastMapLayer();
			if (this instanceof TiledBackground) {
				layer = ((TiledBackground)this).getActorCellLayer(i);
			} 
			cellSurface.initCellMask(i, maskBottomLeft, layer, textureRegion, maskSize);
		}
	}
	
	@Override
	public void removeHighlight(int cell, String key) {
		cellSurface.removeHighlight(cell, key);
	}

	@Override
	public void addHighlight(int cell, String key, GainColor color) {
		cellSurface.addHighlight(cell,  key,  color);
	}


	@Override
	public void initCellSurface() {
		for (int i=0;i < modelCellSpace.size();i++) {
			GainPoint center = cell2point(i, Viewer.LocationToPointModifier.center);
			cellSurface.setCellLabel(i, center, this.getLastMapLayer(), viewer.getSkin());
		}
		cellSurface.setDebugMode(viewer.getDebug());
		initCellMasks();
		// In SHADE mode every cell starts shaded as out of view until setSingleFovCell reveals it.
		if (viewer.getFovMode() == Viewer.FovMode.SHADE) {
			for (int i=0;i < modelCellSpace.size();i++) {
				cellSurface.addHighlight(i, HIGHLIGHT_KEY_OUT_OF_FOV, HighlightColorDefs.outOfFovOverShadow);
			}		
		}
	}

	@Override
	public void setSingleFovCell(int hex, FovCell vis) {
		if (viewer.getFovMode() == Viewer.FovMode.SHADE) {
			// FOV_GONE restores the out-of-view shade. Any other value replaces it with black
			// whose alpha comes from the FOV quality, so a cell holds only one of the two keys at
			// a time.
			if (vis.equals(FovCell.FOV_GONE)) {
				cellSurface.removeHighlight(hex, HIGHLIGHT_KEY_FOV);
				cellSurface.addHighlight(hex, HIGHLIGHT_KEY_OUT_OF_FOV, HighlightColorDefs.outOfFovOverShadow);
			} else {
				cellSurface.removeHighlight(hex, HIGHLIGHT_KEY_OUT_OF_FOV);
				cellSurface.addHighlight(hex, HIGHLIGHT_KEY_FOV, HighlightColorDefs.getBlackWithAlphaSetByFovQuality(vis));
			}
		} else {
			// Other FOV modes are only logged, and no highlight changes.
			logger.error("abstract background only supports shade FOV");
		}
	}
	@Override
	public void setDebugMode(boolean debug) {
		cellSurface.setDebugMode(debug);
	}

	@Override
	public void afterRender(float deltaRealTimeSec) {
	}

	@Override
	public void onCameraChanged() {
	}
}
