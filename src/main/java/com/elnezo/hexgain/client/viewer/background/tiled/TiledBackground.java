package com.elnezo.hexgain.client.viewer.background.tiled;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.client.viewer.ViewerContext;
import com.elnezo.hexgain.client.viewer.background.AbstractBackground;
import com.elnezo.hexgain.client.viewer.background.CellSurface;
import com.elnezo.hexgain.client.viewer.background.HighlightColorDefs;
import com.elnezo.hexgain.client.viewer.background.TileImage;
import com.elnezo.hexgain.shared.entities.aspects.ViewConst;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.space.BoardParams;
import com.elnezo.hexgain.shared.space.CellSpace;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * background drawn from the scenario's Tiled map (__SCENARIO__/<mapName>), one TileImage per map tile,
 * one world unit per map pixel. the tiles of the main layer (the floor) lie in the first map layer.
 * the tiles of the other layers (blocks, walls) are drawn row by row, far rows first: each row has its
 * own layer, followed by the layer of the actors standing on that row, so raised tiles of nearer rows
 * cover what stands behind them.
 */
public class TiledBackground extends AbstractBackground {

	private static Logger logger = LoggerFactory.getLogger(TiledBackground.class.getSimpleName());

	// loaded maps by file, kept for the viewer's re-initialisations
	private static final Map<String, TiledMap> maps = new HashMap<String, TiledMap>();

	// the model cell space scaled to map pixels
	private final CellSpace space;
	private final int rows;
	private final Map<String, TileImage[]> tilesByLayer = new HashMap<String, TileImage[]>();
	private final List<TileImage> allTiles = new ArrayList<TileImage>();

	public TiledBackground(
			Viewer viewer,
			ViewerContext context,
			Entity fixedViewEntity,
			CellSpace modelCellSpace) {

		super(viewer, context, modelCellSpace);

		BoardParams boardParams = ViewConst.getBoardParams(fixedViewEntity);
		rows = boardParams.heightInCells;
		FileHandle fh = GdxUtils.instance.getHandleForName("__SCENARIO__" + File.separator + boardParams.mapName);
		// Maps are cached by path in a static map that is never cleared, so a re-initialised
		// viewer reuses the loaded map.
		TiledMap map = maps.computeIfAbsent(fh.path(), path -> new TmxMapLoader(GdxUtils.instance.getResolver()).load(path));
		MapProperties props = map.getProperties();
		// A map without width or height properties fails here when the null is unboxed.
		int mapWidth = props.get("width", Integer.class);
		int mapHeight = props.get("height", Integer.class);
		// A size mismatch only warns. Map cells with no model cell are skipped when the tiles are
		// built.
		if (mapWidth != boardParams.widthInCells || mapHeight != rows) {
			logger.warn("map " + fh.path() + " is " + mapWidth + "x" + mapHeight + ", the board " + boardParams.widthInCells + "x" + rows);
		}
		GainDimension2D modelCell = modelCellSpace.getCellSize();
		// The scale is tile pixels per model cell unit, e.g. 64 px tiles over a cell 32 wide give
		// 2, so one world unit is one map pixel.
		space = modelCellSpace.createScaledVersion(
				props.get("tilewidth", Integer.class) / modelCell.getWidth(),
				props.get("tileheight", Integer.class) / modelCell.getHeight());

		// Adding zero layers only reads the current count. Enough layers are then added for
		// indexes up to getLastMapLayer to exist.
		int existingLayers = context.addScrolledLayers(0);
		if (existingLayers <= getLastMapLayer()) {
			context.addScrolledLayers(getLastMapLayer() + 1 - existingLayers);
		}

		for (TiledMapTileLayer layer : map.getLayers().getByType(TiledMapTileLayer.class)) {
			if (!layer.isVisible()) {
				continue;
			}
			boolean floor = layer.getName().equals(viewer.getMainLayerName());
			// Each layer has its own array indexed by model cell. Cells without a tile stay null.
			TileImage[] cellTiles = new TileImage[modelCellSpace.size()];
			tilesByLayer.put(layer.getName(), cellTiles);
			// Top rows are added first, so on the shared floor layer nearer rows come later and
			// draw over far ones.
			for (int y = layer.getHeight() - 1; y >= 0; y--) {
				for (int x = 0; x < layer.getWidth(); x++) {
					TiledMapTileLayer.Cell mapCell = layer.getCell(x, y);
					// Map coordinates are used directly as the model position, so the map grid
					// must match the board's.
					int cell = modelCellSpace.getCellByPosition(x, y);
					if (mapCell == null || mapCell.getTile() == null || cell < 0) {
						continue;
					}
					TileImage tile = createTile(cell, layer, mapCell);
					cellTiles[cell] = tile;
					allTiles.add(tile);
					// All floor tiles share the first map layer. Every other tile goes to its
					// row's layer.
					context.getLayer(floor ? viewer.getFirstMapLayer() : getRowLayer(cell)).addActor(tile);
				}
			}
		}
		logger.info("map " + fh.path() + " loaded: " + allTiles.size() + " tiles in layers " + tilesByLayer.keySet());
	}

	private TileImage createTile(int cell, TiledMapTileLayer layer, TiledMapTileLayer.Cell mapCell) {
		TiledMapTile mapTile = mapCell.getTile();
		TextureRegion region = mapTile.getTextureRegion();
		if (mapCell.getFlipHorizontally() || mapCell.getFlipVertically()) {
			// The region is copied because the map tile's region is shared by every cell using
			// that tile. Flipping it in place would flip them all.
			region = new TextureRegion(region);
			region.flip(mapCell.getFlipHorizontally(), mapCell.getFlipVertically());
		}
		TileImage tile = new TileImage(cell, region, false);
		tile.setName(layer.getName() + "_" + cell);
		// Tiled offsets point down, the world's y up
		GainPoint corner = space.getCellBottomLeftCorner(cell);
		tile.setPosition(
				(float) corner.getX() + mapTile.getOffsetX() + layer.getRenderOffsetX(),
				(float) corner.getY() + mapTile.getOffsetY() - layer.getRenderOffsetY());
		// Tiles take clicks until setAllTileLayersTouchStatus switches them off.
		tile.setTouchable(Touchable.enabled);
		return tile;
	}

	// the layer of the raised tiles of the cell's row; far (top) rows come first
	private int getRowLayer(int cell) {
		// Rows are counted from the top. With 7 rows, model y 6 is row 0 at layer first+1, and y 0
		// is row 6 at first+13 (its actors at first+14).
		int row = rows - 1 - modelCellSpace.getCellPosition(cell).getY();
		return viewer.getFirstMapLayer() + 1 + 2 * row;
	}

	/*
	 * the layer for actors (and cell masks) on the given cell: just above the raised tiles of its row
	 */
	public int getActorCellLayer(int cell) {
		return getRowLayer(cell) + 1;
	}

	public void setAllTileLayersTouchStatus(Touchable touchable) {
		for (TileImage tile : allTiles) {
			tile.setTouchable(touchable);
		}
	}

	@Override
	public int getLastMapLayer() {
		// The nearest row's actor layer is first + 2*rows, so this leaves one layer above it. With
		// 7 rows that is first+15.
		return viewer.getFirstMapLayer() + 2 * rows + 1;
	}

	/*
	 * switches the tile of the named layer on the cell between see-through and opaque
	 */
	@Override
	public void toggleAlpha(String layerName, int cell) {
		TileImage[] cellTiles = tilesByLayer.get(layerName);
		// An unknown layer or an empty cell only logs a warning.
		TileImage tile = cellTiles == null ? null : cellTiles[cell];
		if (tile == null) {
			logger.warn("no " + layerName + " tile on cell " + cell);
			return;
		}
		Color color = tile.getColor();
		// A see-through tile becomes normal, and any other becomes hidden. Only alpha changes.
		color.a = color.a < CellSurface.NORMAL_CELL_ALPHA ? CellSurface.NORMAL_CELL_ALPHA : CellSurface.HIDDEN_CELL_ALPHA;
	}

	/*
	 * in DARK_TILE mode the cell's tiles are lit by the view quality, unseen cells are black
	 */
	@Override
	public void setSingleFovCell(int cell, FovCell vis) {
		if (viewer.getFovMode() != Viewer.FovMode.DARK_TILE) {
			super.setSingleFovCell(cell, vis);
			return;
		}
		// A null view counts as FOV_GONE and lights the tile as unseen.
		Color light = HighlightColorDefs.getWhiteWithIntensitySetByFovQuality(vis == null ? FovCell.FOV_GONE : vis);
		for (TileImage[] cellTiles : tilesByLayer.values()) {
			TileImage tile = cellTiles[cell];
			if (tile != null) {
				// The tile's own alpha is kept, so a see-through state set by toggleAlpha survives
				// relighting.
				tile.getColor().set(light.r, light.g, light.b, tile.getColor().a);
			}
		}
	}

	@Override
	public Integer world2cell(float x, float y) {
		int cell = space.getCellIndexByWorldCoordinates(new GainPoint(x, y));
		// Points outside the board give null rather than an index.
		if (cell >= 0 && cell < space.size()) {
			return cell;
		}
		return null;
	}

	@Override
	public GainPoint cell2point(int cell, Viewer.LocationToPointModifier m) {
		GainPoint pt = null;
		switch (m) {
			case center: 		pt = space.getCellCenter(cell); break;
			case bottomLeft:
			// The arrow base is the bottom-left corner. Any other modifier gives null.
			case arrowBase: 	pt = space.getCellBottomLeftCorner(cell); break;
		}
		return pt;
	}

	@Override
	public GainDimension2D getCellSize() {
		return space.getCellSize();
	}

	@Override
	protected String getCellMaskName() {
		return viewer.getCellMaskName();
	}
}
