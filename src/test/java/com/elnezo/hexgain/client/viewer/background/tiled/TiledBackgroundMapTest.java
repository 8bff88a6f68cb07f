/*
 * Loads each scenario from the server data folder, resolves its map file under a symbolic scenario
 * folder, and parses it with libGDX's TmxMapLoader. One-time setup loads native libraries, gives
 * libGDX desktop file access and installs proxies for GL, graphics and the application, so loading
 * runs without a window. For each cell, the test compares the server's out-of-bounds flag with
 * whether the map's tiles layer has a cell at the same grid position.
 */
package com.elnezo.hexgain.client.viewer.background.tiled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gbd.shared.entities.aspects.CellGbdShared;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.aspects.ViewConst;
import com.elnezo.hexgain.shared.space.BoardParams;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The board maps as {@link TiledBackground} loads them: the map named by the scenario the server
 * serves, under the client's scenario folder, through the asset resolver and libGDX's TmxMapLoader
 * with its tileset image. Without a window, GL calls go to a stand-in that does nothing.
 */
class TiledBackgroundMapTest {

	@BeforeAll
	static void noWindow() {
		// Native libraries are loaded first, and file access comes from the desktop backend.
		GdxNativesLoader.load();
		Gdx.files = new Lwjgl3Files();
		// hashCode and equals keep identity semantics; any other method returns the zero of its
		// primitive return type, read from a new one-element array, so an int method gives 0 and a
		// boolean method false, while void and object returns give null.
		InvocationHandler nothing = (proxy, method, args) -> switch (method.getName()) {
			case "hashCode" -> System.identityHashCode(proxy);
			case "equals" -> proxy == args[0];
			default -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
					? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null;
		};
		Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, nothing);
		Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[] { Graphics.class }, nothing);
		Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] { Application.class }, nothing);
		// The path is relative to the working directory.
		System.setProperty("server.files.data", "gbd-server/server_data");
	}

	@ParameterizedTest
	@ValueSource(strings = { "scenario7_11x11", "scenario8_7x7" })
	void theMapCoversTheBoardCellForCell(String scenario) throws Exception {
		GainHTGGameView view = GainHTGWeGoGame.loadScenarioFromXML(scenario);
		BoardParams board = ViewConst.getBoardParams(view.getConstViewEntity());
		// __SCENARIO__ is mapped to the scenario's folder, so the map name from the board
		// parameters resolves inside it.
		GdxUtils.instance.registerSymbolicDir("__SCENARIO__",
				GainSharedResources.getScenarioDir(ViewConst.getGameParams(view.getConstViewEntity()).scenarioName));
		FileHandle fh = GdxUtils.instance.getHandleForName("__SCENARIO__" + File.separator + board.mapName);
		TiledMap map = new TmxMapLoader(GdxUtils.instance.getResolver()).load(fh.path());

		// The map's width and height in tiles must equal the board's cell counts.
		assertEquals(board.widthInCells, map.getProperties().get("width", Integer.class));
		assertEquals(board.heightInCells, map.getProperties().get("height", Integer.class));
		assertNotNull(map.getLayers().get("blocks"));
		// a floor tile on each cell of the board, none outside it, the rows the same way up as the server's
		TiledMapTileLayer floor = (TiledMapTileLayer) map.getLayers().get("tiles");
		// Each cell's grid position in the server's cell space indexes the tiles layer directly;
		// on the 7x7 board, the pits at 18 and 30 must have no floor tile, and every other cell
		// must have one.
		for (int cell = 0; cell < view.getCells().length; cell++) {
			boolean outside = CellGbdShared.getGbdCellType(view.getCells()[cell]) == CellGbdShared.GbdCellType.OUTOFBOUNDS;
			int x = view.getCellSpace().getCellPosition(cell).getX(), y = view.getCellSpace().getCellPosition(cell).getY();
			assertEquals(outside, floor.getCell(x, y) == null, scenario + " cell " + cell);
		}
	}
}
