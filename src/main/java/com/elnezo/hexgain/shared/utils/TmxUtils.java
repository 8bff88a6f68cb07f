/*
 * Reads Tiled TMX maps into the game. loadTmx parses the XML and checks for a map root, and both
 * setCellContentsFromTmx and getLayersOffset then walk the root's layer children. For cell
 * contents, each layer's name picks a LayerVisitor from a caller-supplied map, and parseLayer
 * feeds it one value per cell from the layer's CSV data. getStandardParsers builds the usual map,
 * whose visitors write block heights and walls into the view's cell entities and mirror each wall
 * onto the neighbouring cell. Layer offsets are collected separately, keyed by layer name.
 */
package com.elnezo.hexgain.shared.utils;

import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.GainPointInt;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.space.CellSpace;
import com.elnezo.hexgain.shared.space.grid.GridGraph;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings({ "nls" })
public class TmxUtils {
	private static Logger logger = LoggerFactory.getLogger(TmxUtils.class.getSimpleName());

	// Any failure, including a root not named map, is printed and then rethrown unchanged, so
	// callers see the original exception type.
	public static Element loadTmx(InputStream tmxFileContent) throws IOException, SAXException,
			ParserConfigurationException {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and external DTD loading are turned off
			// before the builder is made; a parser lacking a feature only logs it.
			setFeatureIfSupported(dbFactory, "http://xml.org/sax/features/external-general-entities", false);
			setFeatureIfSupported(dbFactory, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeatureIfSupported(dbFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(tmxFileContent);
			Element root = doc.getDocumentElement();
			// Merges adjacent text nodes in the tree before any text is read.
			root.normalize();
			// The name check ignores case, so a root named MAP is accepted.
			if (!root.getNodeName().equalsIgnoreCase("map")) {
				throw new RuntimeException("not a map root:" + root);
			}
			return root;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	// features the parser does not know are skipped
	private static void setFeatureIfSupported(DocumentBuilderFactory dbFactory, String feature, boolean value) {
		try {
			dbFactory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			logger.info("XML feature not supported: " + feature);
		}
	}

	// Returns the first direct child named data split on commas, or null when the layer has none;
	// values keep their surrounding whitespace, which getCellDataFromCsvStr removes.
	private static String[] getLayerData(Element el) {
		NodeList pNodes = el.getChildNodes();
		for (int i = 0; i < pNodes.getLength(); i++) {
			Node pNode = pNodes.item(i);
			if (pNode.getNodeName().equals("data")) {
				String csvData = pNode.getTextContent();
				String[] cellDataStr = csvData.split(",");
				return cellDataStr;
			}
		}
		return null;
	}

	private static boolean getIsArtInUse() {
		String vmVersion=System.getProperty("java.vm.version");
		return vmVersion!=null && vmVersion.startsWith("2");
	}

	// Only direct layer children of the root are handled, in document order. A layer whose name
	// has no entry in layerParsers is logged and skipped, and parse errors propagate to the
	// caller.
	public static void setCellContentsFromTmx(GainHTGGameView view, FileInputStream mapContent,
			Map<String, LayerVisitor> layerParsers) throws ParserConfigurationException, SAXException, IOException {
		Element root = loadTmx(mapContent);
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) children.item(i);
				if (el.getNodeName().equals("layer")) {
					String layerName = el.getAttribute("name");
					LayerVisitor lv = layerParsers.get(layerName);
					if (lv != null) {
						parseLayer(view.getCellSpace(), el, lv);
					} else {
						logger.info("layer " + layerName + " has no parser");
					}
				}
			}
		}
	}

	// Unlike setCellContentsFromTmx, a parse failure here is logged and yields an empty map
	// instead of an exception.
	public static Map<String, GainPoint> getLayersOffset(InputStream tmxFileContent) {
		Map<String, GainPoint> ret = new HashMap<String, GainPoint>();
		Element root = null;
		try {
			root = loadTmx(tmxFileContent);
		} catch (Exception e) {
			logger.error("failed to parse TMX");
			return ret;
		}
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) children.item(i);
				if (el.getNodeName().equals("layer")) {
					getLayerOffset(ret, el);
				}
			}
		}

		return ret;
	}

	// Strips all whitespace, then parses as long and narrows to int, keeping the low 32 bits; for
	// example 2147483649 becomes -2147483647. Empty or non-numeric text throws
	// NumberFormatException.
	private static int getCellDataFromCsvStr(String cellDataStr) {
		String cellDataStrClean = cellDataStr.replaceAll("\\s+", "");
		int cellData = (int) Long.parseLong(cellDataStrClean);
		return cellData;
	}

	// Maps a cell index to its position and back to an index through the y-down lookup, giving the
	// place in the CSV string that holds that cell's value.
	private static int cellIndexToCellId(CellSpace cs,int cellIndex)
	{
		GainPointInt cp=cs.getCellPosition(cellIndex);
		return cs.getCellByPositionWithYDownSystem(cp.getX(),cp.getY());
	}
	// The layer must have a data child, and the loop runs over the CSV value count, so it expects
	// one value per cell. The visitor receives the loop's cell index, while the value is read from
	// the remapped CSV index.
	private static void parseLayer(CellSpace cs,Element el, LayerVisitor lv) {
		String[] cellDataStr = getLayerData(el);
		for (int cell = 0; cell < cellDataStr.length; cell++) {
			int indexInStr=cellIndexToCellId(cs,cell);
			int cellData = getCellDataFromCsvStr(cellDataStr[indexInStr]);
			lv.visit(cell, cellData);
		}
	}

	// Layers with neither offset attribute are left out of the map. A missing axis counts as 0, so
	// offsetx 12 alone stores (12, 0). A non-numeric value throws NumberFormatException from
	// Float.valueOf.
	private static void getLayerOffset(Map<String, GainPoint> ret, Element el) {
		String layerName = el.getAttribute("name");
		String xStr = el.getAttribute("offsetx");
		String yStr = el.getAttribute("offsety");
		if ((xStr == null && yStr == null) || (xStr.isEmpty() && yStr.isEmpty())) {
			return;
		}
		float x = (xStr == null || xStr.isEmpty()) ? 0 : Float.valueOf(xStr);
		float y = (yStr == null || yStr.isEmpty()) ? 0 : Float.valueOf(yStr);
		ret.put(layerName, new GainPoint(x, y));
	}

	// The visitors close over view and blockHeight and act only on non-zero values, which mark a
	// filled tile. Cell indices are used directly into view.getCells().
	public static Map<String, LayerVisitor> getStandardParsers(final GainHTGGameView view, final int blockHeight) {
		Map<String, LayerVisitor> ret = new HashMap<String, LayerVisitor>();
		ret.put(TiledDefs.blockLayerName, new LayerVisitor() {
			@Override
			public void visit(int cell, int cellData) {
				if (cellData != 0) {
					Entity gameCell = view.getCells()[cell];
					logger.info("block@" + cell + ":" + cellData);
					CellShared.setBlockHeight(gameCell, blockHeight);
				}
			}
		});
		
		
		// An east wall is set on the cell and, when getNeighbour does not return -1, mirrored as a
		// west wall on the east neighbour, so both cells record the shared edge.
		ret.put(TiledDefs.wallsEastLayerName, new LayerVisitor() {
			@Override
			public void visit(int cell, int cellData) {
				if (cellData != 0) {
					logger.info("E wall@" + cell + ":" + cellData);
					Entity gameCell = view.getCells()[cell];
					CellShared.setWall(gameCell, GridGraph.DIR_E, GridGraph.NUM_DIRS);
					int eNeighbour=view.getCellSpace().getNeighbour(cell, GridGraph.DIR_E);
					if(eNeighbour!=-1)
					{ 
						gameCell = view.getCells()[eNeighbour];
						logger.info("W wall@" + eNeighbour + ":" + cellData);
						CellShared.setWall(gameCell, GridGraph.DIR_W, GridGraph.NUM_DIRS);
					}
				}
				
			}
		});

		ret.put(TiledDefs.wallsEastLayerName, new LayerVisitor() {
			@Override
			public void visit(int cell, int cellData) {
				if (cellData != 0) {
					logger.info("E wall@" + cell + ":" + cellData);
					Entity gameCell = view.getCells()[cell];
					CellShared.setWall(gameCell, GridGraph.DIR_E, GridGraph.NUM_DIRS);
					int eNeighbour=view.getCellSpace().getNeighbour(cell, GridGraph.DIR_E);
					if(eNeighbour!=-1)
					{ 
						gameCell = view.getCells()[eNeighbour];
						logger.info("W wall@" + eNeighbour + ":" + cellData);
						CellShared.setWall(gameCell, GridGraph.DIR_W, GridGraph.NUM_DIRS);
					}
				}
				
			}
		});

		
		// Marks the north side of the cell and the south side of its north neighbour, if there is
		// one; the same instance serves both north wall layers.
		LayerVisitor nWallVisitor = new LayerVisitor() {
			@Override
			public void visit(int cell, int cellData) {
				if (cellData != 0) {
					logger.info("N wall@" + cell + ":" + cellData);
					Entity gameCell = view.getCells()[cell];
					CellShared.setWall(gameCell, GridGraph.DIR_N, GridGraph.NUM_DIRS);
					int nNeighbour=view.getCellSpace().getNeighbour(cell, GridGraph.DIR_N);
					if(nNeighbour!=-1)
					{ 
						gameCell = view.getCells()[nNeighbour];
						logger.info("S wall@" + nNeighbour + ":" + cellData);
						CellShared.setWall(gameCell, GridGraph.DIR_S, GridGraph.NUM_DIRS);
					}
				}
			}
		};
		ret.put(TiledDefs.wallsNorthLayerName, nWallVisitor);
		ret.put(TiledDefs.wallsNorth2LayerName, nWallVisitor);

		return ret;

	}

}
