/*
 * Turns an SVG document into named composite templates. Each group whose id starts with "g_"
 * becomes a CompositeTemplate, keyed by the id without that prefix, that holds a root entity
 * followed by one entity for each image or "a_" anchor child it keeps. readSvg sets up the XML
 * parser, checks the root element and hands it to readGroups. readGroups finds each group's
 * reference rectangle with getGroupRectInfo, then readSingleGroupParts builds the parts.
 * calculateAttachment places each part relative to that rectangle, flipping SVG's downward Y, and
 * handleTransform reads the part's rotation and rotation centre.
 */
package com.elnezo.gain.shared.entities.composites;

import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.GainRectangle2D;
import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gain.shared.entities.visual.SizeHint;
import com.elnezo.gain.shared.entities.visual.SizeHintByRegisteredDimension;
import com.elnezo.gain.shared.entities.visual.SpriteSource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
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

public class CompositeActorFactory {

	private static final Logger logger = LoggerFactory.getLogger(CompositeActorFactory.class.getSimpleName());

	/**
	 * Removes every "mm" before parsing, so "12.5mm" gives 12.5; any other unit suffix, or an
	 * empty string from a missing attribute, makes Double.valueOf throw NumberFormatException.
	 */
	private static double attrToDouble(String attr) {
		return Double.valueOf(attr.replaceAll("mm", ""));
	}

	private static GainDimension2D elementToDim(Element elem) {
		double w = attrToDouble(elem.getAttribute("width"));
		double h = attrToDouble(elem.getAttribute("height"));
		return new GainDimension2D(w, h);
	}

	/**
	 * Returns null when parsing fails or the root element is not svg, because the exception is
	 * caught below and only printed.
	 */
	public static Map<String, CompositeTemplate> readSvg(String ssPrefix, InputStream xmlContent) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs (where the parser supports these features)
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				logger.debug("xml parser does not support entity features");
			}
			dbFactory.setXIncludeAware(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlContent);

			Element root = doc.getDocumentElement();
			root.normalize();

			// The check ignores case, so "SVG" is accepted too; the exception thrown here is
			// caught by the outer handler, so the caller receives null.
			if (!root.getNodeName().equalsIgnoreCase("svg"))
				throw new RuntimeException("not an svg root:");

			return readGroups(root, ssPrefix);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Looks only at direct children; if there are several reference rectangles the last one wins
	 * after a warning, and null comes back when there are none.
	 */
	private static GainRectangle2D getGroupRectInfo(Node gNode) {
		NodeList pNodes = gNode.getChildNodes();

		GainRectangle2D ret = null;

		for (int i = 0; i < pNodes.getLength(); i++) {
			Node pNode = pNodes.item(i);
			if (pNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element pElem = (Element) pNode;
			if (isRefRect(pNode)) {
				if (ret != null) {
					logger.warn("more than one reference rect found:" + pElem);
				}

				GainDimension2D refRectDim = elementToDim(pElem);
				double x = attrToDouble(pElem.getAttribute("x"));
				double y = attrToDouble(pElem.getAttribute("y"));
				GainPoint refRectPos = new GainPoint(x, y);
				ret = new GainRectangle2D(refRectPos, refRectDim);
			}
		}

		return ret;
	}

	/**
	 * Decides by the "r_" id prefix alone; a non-rect with that prefix is logged as an error but
	 * still returns true.
	 */
	private static boolean isRefRect(Node pNode) {
		Element pElem = (Element) pNode;
		boolean isRect = pNode.getNodeName().equalsIgnoreCase("rect");
		String id = pElem.getAttribute("id");
		boolean isReference = id.startsWith("r_");
		if (isReference && !isRect) {
			logger.error("non rectangle reference");
		}
		return isReference;
	}

	/**
	 * A "main_" part is allowed only when the group has no reference rectangle, and otherwise
	 * throws; any other part is skipped when there is no rectangle. x and y are read before these
	 * checks, so a kept element without them throws.
	 */
	private static List<Entity> readSingleGroupParts(int groupRootId, Node gNode, GainRectangle2D refRect, String ssPrefix) {
		List<Entity> ret = new LinkedList<Entity>();
		NodeList pNodes = gNode.getChildNodes();
		for (int i = 0; i < pNodes.getLength(); i++) {
			Node pNode = pNodes.item(i);
			if (pNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element pElem = (Element) pNode;
			String id = pElem.getAttribute("id");

			boolean isImage = pNode.getNodeName().equalsIgnoreCase("image");
			boolean isAnchor = id.startsWith("a_");
			// Reference rectangles are skipped silently; every other unhandled element is warned
			// about.
			if (!isImage && !isAnchor) {
				if (!isRefRect(pElem))
					logger.warn("skipped irrelevant element inside group :" + pNode.getNodeName());
				continue;
			}

			double x = attrToDouble(pElem.getAttribute("x"));
			double y = attrToDouble(pElem.getAttribute("y"));

			boolean isMain = id.startsWith("main_");
			if (isMain && (refRect != null)) {
				throw new RuntimeException("cant use main part with reference rectangle");
			}
			if (!isMain && (refRect == null)) {
				logger.warn("skipped part without reference rectangle inside group :" + id);
				continue;
			}

			Entity pEntity = new Entity();

			GainDimension2D pDim = elementToDim(pElem);

			// The origin must be set before calculateAttachment, which reads it to find the part's
			// centre.
			if (pElem.hasAttribute("transform")) {
				handleTransform(pElem, pDim, pEntity);
			} else {
				EntityVisual.setOrigin(pEntity, new GainPoint(0.5, 0.5));
			}

			if (isImage) {
				// Keeps only the file name without directory or extension, so "img/tree.png" with
				// prefix "s/" gives source "s/tree"; a link without a '.' makes substring throw.
				String link = pElem.getAttribute("xlink:href");
				String fileNameWithExt = link.substring(link.lastIndexOf('/') + 1, link.length());
				String fileName = fileNameWithExt.substring(0, fileNameWithExt.lastIndexOf('.'));
				String src = ssPrefix + fileName;
				EntityVisual.setSource(pEntity, new SpriteSource(src));
				// Ids starting with "image" are replaced by the file name as the entity's name.
				if (id.startsWith("image"))
					EntityShared.setName(pEntity, fileName);
				else
					EntityShared.setName(pEntity, id);
			} else {
				EntityShared.setName(pEntity, id);
			}

			LocationAttached attachment = calculateAttachment(groupRootId, refRect, pDim, x, y, isMain, pEntity);

			EntityVisual.setLocationAttached(pEntity, attachment);

			logger.trace("group " + groupRootId + " part : " + pEntity);

			ret.add(pEntity);
		}

		return ret;
	}

	private static LocationAttached calculateAttachment(int groupRootId, GainRectangle2D refRect, GainDimension2D pDim, double x, double y, boolean isMain,
			Entity pEntity) {
		LocationAttached attachment;

		// A main part attaches to the group root without a relative position or size.
		if (isMain) {// main part
			attachment = new LocationAttached(groupRootId);
		} else {// any other part
			// For example, with a reference rectangle at (10,20) of size 100x50, a 20x10 part at
			// (30,40) and origin (0.5,0.5): base Ys are 70 and 50, the lower-left offset is
			// (20,20), the centre is (30,25), so the relative position is (0.3,0.5) and the
			// relative size is (0.2,0.2).
			double refBaseY = refRect.getY() + refRect.getHeight();
			double partBaseY = y + pDim.getHeight();

			double llxInRef = x - refRect.getX();
			double llyInRef = refBaseY - partBaseY;// in SVGWorkd inverted Y

			// The origin's Y is applied upward from the part's lower edge, which matches the Y
			// flip in handleTransform.
			GainPoint origin = EntityVisual.getOrigin(pEntity);
			double cxInRef = llxInRef + (origin.getX() * pDim.getWidth());
			double cyInRef = llyInRef + (origin.getY() * pDim.getHeight());

			double relX = cxInRef / refRect.getWidth();
			double relY = cyInRef / refRect.getHeight();

			double relH = pDim.getHeight() / refRect.getHeight();
			double relW = pDim.getWidth() / refRect.getWidth();

			GainDimension2D relSize = new GainDimension2D(relW, relH);

			attachment = new LocationAttached(groupRootId, new GainPoint(relX, relY), relSize);
		}
		return attachment;
	}

	class RefRectInfo {
		GainDimension2D refRectDim = null;
		GainPoint refRectPos = null;
	}

	private static Map<String, CompositeTemplate> readGroups(Element root, String ssPrefix) {
		// Never incremented, so every template's root gets id 0 and its parts attach to id 0.
		int rootEntityId = 0;
		Map<String, CompositeTemplate> ret = new HashMap<>();
		// Matches groups at any depth in document order; a repeated name replaces the earlier
		// template in the map.
		NodeList gNodes = root.getElementsByTagName("g");
		for (int i = 0; i < gNodes.getLength(); i++) {
			Node gNode = gNodes.item(i);
			if (gNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element gElem = (Element) gNode;
			String gName = gElem.getAttribute("id");
			if (!gName.startsWith("g_")) {
				logger.info("skipping group (non g_*): " + gName);
				continue;
			}

			String nameClean = gName.substring(2);

			CompositeTemplate template = new CompositeTemplate();
			// The template is stored before it is filled; the parts added below go into the same
			// object.
			ret.put(nameClean, template);

			/* add root of composite */
			Entity rootEnt = new Entity();
			EntityShared.setId(rootEnt, rootEntityId);
			EntityShared.setName(rootEnt, CompositeTemplate.rootPrefix + nameClean);
			EntityVisual.setOrigin(rootEnt, new GainPoint(0.5, 0.5));

			/* find reference rectangle */
			GainRectangle2D refRect = getGroupRectInfo(gNode);
			if (refRect != null) {
				template.setDimension(refRect.getDimensions());
				// Only groups with a reference rectangle get a dimension and a size hint, which
				// refers to the group name with factor 1.
				SizeHint sizeHint = SizeHintByRegisteredDimension.CreateBoth(nameClean, 1f);
				EntityVisual.setSize(rootEnt, sizeHint);
				logger.info("group " + gName + "  reference size:" + refRect);
			} else {
				logger.info("group " + gName + " has no reference rectangle");
			}
			// The root is added first, so it sits ahead of all sub-parts in the parts list.
			template.getParts().add(rootEnt);

			List<Entity> subParts = readSingleGroupParts(rootEntityId, gNode, refRect, ssPrefix);
			template.getParts().addAll(subParts);

		}
		return ret;
	}

	private static void handleTransform(Element pElem, GainDimension2D pDim, Entity pEntity) {
		String transform = pElem.getAttribute("transform");

		// Matrix and scale throw; any other transform form is ignored, but the centre attributes
		// below are still read.
		if (transform.startsWith("matrix")) {
			// matrix(0.7071 0.7071 -0.7071 0.7071 500 300)
			throw new RuntimeException("matrix transforms not supported");
		} else if (transform.startsWith("scale")) {
			// scale(2 .5)
			throw new RuntimeException("scale transforms not supported");
		} else if (transform.startsWith("rotate")) {
			// Takes the text between the last '(' and the final character, so "rotate(30)" gives
			// 30; "rotate(30 5 5)" makes Float.valueOf throw.
			String rotValStr = transform.substring(transform.lastIndexOf('(') + 1, transform.length() - 1);
			float rotValDeg = Float.valueOf(rotValStr);
			EntityVisual.setRotationDegrees(pEntity, new Span<>(rotValDeg));
		}

		if (pElem.hasAttribute("inkscape:transform-center-x") && pElem.hasAttribute("inkscape:transform-center-y")) {
			double orixAbs = attrToDouble(pElem.getAttribute("inkscape:transform-center-x"));
			double oriyAbs = attrToDouble(pElem.getAttribute("inkscape:transform-center-y"));
			// Scales the centre by the part size and flips Y: for a 20x10 part with centre (5,2),
			// the origin becomes (0.25,0.8).
			double orix = orixAbs / pDim.getWidth();
			double oriy = (pDim.getHeight() - oriyAbs) / pDim.getHeight();// conv
																			// from
																			// svg
																			// inverted
																			// Y
			EntityVisual.setOrigin(pEntity, new GainPoint(orix, oriy));
		} else {// no transform for orgin
			// Falls back to the middle of the part when the centre attributes are not both
			// present.
			EntityVisual.setOrigin(pEntity, new GainPoint(0.5, 0.5));
		}
	}
}
