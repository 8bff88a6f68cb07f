/*
 * Fits an abstract cell space onto the screen by scaling it to a pixel width and, for the fitted
 * variant, placing it. calculatePixelToGameByWidth derives per-axis scale factors,
 * createScaledVersion builds the scaled space, and the factories wrap that space, the factors, the
 * screen size and a board offset in an immutable instance. The fitted factory retries itself with
 * a smaller width until the scaled board fits both the allowed height and the screen width.
 */
package com.elnezo.hexgain.client.viewer.background;

import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.hexgain.shared.space.CellSpace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewerGeometry {
    private static Logger logger = LoggerFactory.getLogger(ViewerGeometry.class.getSimpleName());

    private final GainPoint scenarioPixel2gameDistance;
    private final CellSpace boardCellSpace;
    private final GainDimension displayArea;
    private final GainPoint boardOffset;


    private static GainPoint calculatePixelToGameByWidth(CellSpace abstractSpace, double boardWidth) {
        // Both factors come out equal, so scaling keeps the board's shape. Example: a 20×10 board
        // at width 800 gives ratio 2, height 400 and factors (40, 40).
        double width2heightRatio = abstractSpace.getBoardSize().getWidth() / abstractSpace.getBoardSize().getHeight();
        double boardHeight = boardWidth / width2heightRatio;
        GainPoint p2g = new GainPoint(boardWidth / abstractSpace.getBoardSize().getWidth(),
                boardHeight / abstractSpace.getBoardSize().getHeight());
        return p2g;
    }

    public static ViewerGeometry createByScreenWidth(CellSpace abstractSpace, GainDimension screenSize, double pctWidth) {
        // The board may span up to the full screen height, with minY at 0.
        return createByFixedSizeWidthCalculateOffsetToTopEvenMargins(abstractSpace, screenSize.getWidth() * pctWidth,
                screenSize.getHeight(), 0.0d, screenSize);
    }

    /**
     * Uses the given offset as it is, with no check that the board fits.
     */
    public static ViewerGeometry createByFixedSizeWidth(CellSpace abstractSpace, double fixedWidth, GainDimension screenSize, GainPoint mapOffset) {
        GainPoint p2g = calculatePixelToGameByWidth(abstractSpace, fixedWidth);
        CellSpace space = abstractSpace.createScaledVersion(p2g.getX(), p2g.getY());
        return new ViewerGeometry(mapOffset, p2g, space, screenSize);
    }

    public static ViewerGeometry createByFixedSizeWidthCalculateOffsetToTopEvenMargins(CellSpace abstractSpace, double fixedWidth, double maxY, double minY, GainDimension screenSize) {
        GainPoint p2g = calculatePixelToGameByWidth(abstractSpace, fixedWidth);
        CellSpace space = abstractSpace.createScaledVersion(p2g.getX(), p2g.getY());

        double maxHeight = maxY - minY;
        if (space.getBoardSize().getHeight() > maxHeight) {
            logger.warn("max height  " + maxHeight + " not large enough for calculated size (height) " + space.getBoardSize() + "reducing size so board matches screen width");
            // Because scaling is uniform, shrinking the width by maxHeight/height shrinks the
            // height to about maxHeight. Example: a scaled height of 800 against 600 gives
            // scaleDown 0.75 and a retry at 75% of the width.
            double scaleDown = maxHeight / space.getBoardSize().getHeight();
            return createByFixedSizeWidthCalculateOffsetToTopEvenMargins(abstractSpace, fixedWidth * scaleDown, maxY, minY, screenSize);
        } else if (space.getBoardSize().getWidth() > screenSize.getWidth()) {
            logger.warn("bad width required ! : " + fixedWidth + " screen:" + screenSize);
            // Retries at one pixel under the screen width, and the height check still applies on
            // that pass.
            return createByFixedSizeWidthCalculateOffsetToTopEvenMargins(abstractSpace, screenSize.getWidth() - 1, maxY, minY, screenSize);
        } else {
            // calculate the board position: centered horizontally, aligned to the top.
            double xMargin = (screenSize.getWidth() - space.getBoardSize().getWidth()) / 2.0;
            if (xMargin < 0.0d) {
                logger.error("negative x margin");
            }
            // The board's top edge lands at maxY, since boardY plus the board height equals maxY.
            double boardY = maxY - space.getBoardSize().getHeight();
            GainPoint mapOffset = new GainPoint(xMargin, boardY);

            return new ViewerGeometry(mapOffset, p2g, space, screenSize);
        }
    }

    private ViewerGeometry(GainPoint mapOffset, GainPoint scenarioPixel2gameDistance,
                           CellSpace boardSpace, GainDimension screenSize) {
        this.boardOffset = mapOffset;
        this.displayArea = screenSize;

        this.scenarioPixel2gameDistance = scenarioPixel2gameDistance;
        this.boardCellSpace = boardSpace;
    }

    public CellSpace getSpace() {
        return boardCellSpace;
    }

    public GainPoint getScenarioPixel2gameDistance() {
        return scenarioPixel2gameDistance;
    }

    public GainDimension getDisplayArea() {
        return displayArea;
    }

}
