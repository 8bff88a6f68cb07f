/*
 * Draws the board from scenario images over a cell geometry sized by screen width. The constructor
 * reads the board parameters of the fixed view entity. If a tile list is present, each tile
 * becomes an image offset by its lon/lat times the pixel-to-game distance. Otherwise a single map
 * image, optionally cropped to a sub-rectangle, is placed at the origin. The geometry also serves
 * the point and cell conversions and the cell size. The images go on the first map layer, and the
 * cell labels and masks one layer above.
 */
package com.elnezo.hexgain.client.viewer.background;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.GainPointInt;
import com.elnezo.gain.infra.GainRectangle;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.client.viewer.ViewerContext;
import com.elnezo.hexgain.shared.GainTile;
import com.elnezo.hexgain.shared.entities.aspects.ViewConst;
import com.elnezo.hexgain.shared.space.BoardParams;
import com.elnezo.hexgain.shared.space.CellSpace;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Background extends AbstractBackground {

	private static Logger logger = LoggerFactory.getLogger(Background.class.getSimpleName());

	ViewerGeometry geometry;
	public Background(
			Viewer viewer, 
			ViewerContext context,
			Entity fixedViewEntity,
			CellSpace modelCellSpace) {
		
		super(viewer, context, modelCellSpace);
		// Geometry is only set here, after super, so nothing that calls cell2point or getCellSize
		// may run before this line.
		geometry = ViewerGeometry.createByScreenWidth(modelCellSpace, context.getSize(), 1.0);

		BoardParams boardParams = ViewConst.getBoardParams(fixedViewEntity);
		
		List<GainTile> backgroundTiles = boardParams.tiles;
		if (backgroundTiles != null) {
			logger.warn("init background from tiles - old mode - use tiled background instead");
			for (GainTile tile : backgroundTiles) {
				GainPointInt offset = tile.getOffset();
				// Example: tile offset lon 3, lat 2 with a distance of (40,30) gives a pixel
				// offset of (120,60).
				GainPoint offsetInPixels = new GainPoint(
				    offset.getLon() * geometry.getScenarioPixel2gameDistance().getX(), 
				    offset.getLat() * geometry.getScenarioPixel2gameDistance().getY());
				createBackgroundSprite(geometry.getSpace().getBoardSize(), tile.getFileName(), null, offsetInPixels, viewer.getFirstMapLayer());
	        }
		} else {
			logger.info("init background from image");
			String subRectStr = boardParams.mapSubrect;
			GainRectangle psr;
			// A null or empty sub-rectangle string means the whole image is used.
			if (subRectStr == null || subRectStr.isEmpty()) {
				psr = null;
			} else {
				psr = GainRectangle.locAndDimStrToRect(subRectStr);
			}
			// The map file is looked up through GdxUtils under the "__SCENARIO__" prefix.
			FileHandle fh = GdxUtils.instance.getHandleForName("__SCENARIO__" + File.separator + boardParams.mapName);
			createBackgroundSprite(geometry.getSpace().getBoardSize(), fh.path(), psr, new GainPoint(0, 0), viewer.getFirstMapLayer());
		}
	}

	@Override
	public int getLastMapLayer() {
		// One layer above the background images; the base class puts labels and masks here.
		return viewer.getFirstMapLayer() + 1;
	}

	@Override
	public void toggleAlpha(String layerName, int cell) {
		logger.warn("not implemented");
	}

	private void createBackgroundSprite(
			GainDimension2D boardSize, 
			String mapFileName, 
			GainRectangle subRect,
			GainPoint mapOffset,
			int layer) {
		
		TextureRegion tr = GdxUtils.instance.loadSingleTextureRegion(mapFileName);
		// The crop is taken before sizing, and the image is then stretched to the full board size
		// whatever the crop's dimensions.
		if (subRect != null) {
			TextureRegion subTr = new TextureRegion(tr, subRect.getX(), subRect.getY(), subRect.getWidth(), subRect.getHeight());
			tr = subTr;
		}
		Image map = new Image(tr);
		map.setName("bk");
		map.setSize((float)boardSize.getWidth(), (float)boardSize.getHeight());
        // The map is touchable so touches on empty board reach the listeners with this Image,
        // which is not a GainActor, as the target, and so count as background.
        map.setTouchable(Touchable.enabled);
        map.setPosition((float)mapOffset.getX(), (float)mapOffset.getY());
        context.getLayer(layer).addActor(map);
	}

	@Override
	public Integer world2cell(float x, float y) {
		GainPoint mapScroll = new GainPoint(x,y);
		int h = geometry.getSpace().getCellIndexByWorldCoordinates(mapScroll);
		// An index outside 0..size-1 yields null, meaning the point is off the board.
		if (h >=0 && h < geometry.getSpace().size()) {
			return h;
		}
		return null;
	}

	@Override
	public GainPoint cell2point(int h, Viewer.LocationToPointModifier m) {
		GainPoint pt = null;
		switch (m) {
			case center: 		pt = geometry.getSpace().getCellCenter(h); break;
			// bottomLeft and arrowBase both use the cell's bottom-left corner.
			case bottomLeft:	
			case arrowBase: 	pt = geometry.getSpace().getCellBottomLeftCorner(h); break;
		}
		return pt;
	}
	@Override
	public GainDimension2D getCellSize() {
		return geometry.getSpace().getCellSize(); 
	}


	@Override
	protected String getCellMaskName() {
		return Viewer.corePack + "hex";
	}
}
