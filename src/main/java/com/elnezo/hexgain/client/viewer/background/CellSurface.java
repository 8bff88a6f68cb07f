/*
 * Keeps one mask image and one text label per board cell, both indexed by cell id, and turns the
 * named highlight colors stored on a cell into its mask's tint. initCellMask and setCellLabel must
 * run for an index before the highlight, text, debug or query methods use it, because both arrays
 * start out holding null. Adding the first highlight shows a cell's mask and removing the last one
 * hides it, and every change recomputes the tint through Mask.updateSpriteColor. Labels start as
 * the cell id and are shown or hidden together as a debug overlay.
 */
package com.elnezo.hexgain.client.viewer.background;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.elnezo.gain.client.gdx.GainContextLayered;
import com.elnezo.gain.infra.GainColor;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CellSurface {
    private static Logger logger = LoggerFactory.getLogger(CellSurface.class.getSimpleName());

    public static final float HIDDEN_CELL_ALPHA = 0.5f;
    public static final float NORMAL_CELL_ALPHA = 1.0f;
    public static final int BK_LAYER = 1;
    public static final int FOV_LAYER = 2;
    public static final int ALPHA_MIX_RESOLUTION = 100;

    private class Mask {
        private final Image cellMaskImage;
        /**
         * Putting a name that is already present replaces its color instead of adding another
         * entry, so the size counts distinct names.
         */
        private final Map<String, GainColor> highlightColors = new HashMap<String, GainColor>();

        public Mask(int i, GainPoint cellLoc, TextureRegion maskTexture, GainDimension2D maskSize) {
            this.cellMaskImage = new Image(maskTexture);
            this.cellMaskImage.setName("c" + i);
            cellMaskImage.setPosition((float) (cellLoc.getX()), (float) (cellLoc.getY()));
            cellMaskImage.setSize((float) (maskSize.getWidth()), (float) (maskSize.getHeight()));
            // Disabled so hit tests skip the mask and reach the actors beneath it.
            cellMaskImage.setTouchable(Touchable.disabled);
        }

        // averages the RGB of all highlights and uses the strongest alpha
        public void updateSpriteColor() {
            float r = 0, g = 0, b = 0;
            float maxAlpha = 0;
            for (GainColor c : highlightColors.values()) {
                r += c.getRed();
                g += c.getGreen();
                b += c.getBlue();
                float alpha = (float) c.getAlpha() / 255.0f;
                if (alpha > maxAlpha) {
                    maxAlpha = alpha;
                }
            }
            // Skipped when empty to avoid dividing by zero, which leaves transparent black.
            // Example: (255,0,0,100) and (0,0,255,200) give r=0.5, g=0, b=0.5 and alpha
            // 200/255≈0.78.
            if (highlightColors.size() > 0) {
                r = r / (highlightColors.size() * 255);
                g = g / (highlightColors.size() * 255);
                b = b / (highlightColors.size() * 255);
            }
            cellMaskImage.setColor(new Color(r, g, b, maxAlpha));
        }
    }

    private Mask[] cells;
    private Label[] cellLabel;
    private final GainContextLayered context;


    public CellSurface(GainContextLayered _context, int numCells) {
        this.context = _context;
        cells = new Mask[numCells];
        cellLabel = new Label[numCells];
    }

    public void setCellString(int hi, String s) {
        cellLabel[hi].setText(s);
    }

    public void setCellLabel(int i, GainPoint cellCenter, int layer, Skin skin) {
        // The label text starts as the cell index, and setCellString replaces it later.
        cellLabel[i] = new Label(String.valueOf(i), skin);
        cellLabel[i].setPosition((float) (cellCenter.getX()), (float) (cellCenter.getY()));
        context.getLayer(layer).addActor(cellLabel[i]);
    }

    public void initCellMask(int i, GainPoint cellLoc, int layer, TextureRegion maskTexture, GainDimension2D maskSize) {

        cells[i] = new Mask(i, cellLoc, maskTexture, maskSize);
        // The tint starts as transparent black because the map is empty, and the mask stays hidden
        // until the first highlight arrives.
        cells[i].updateSpriteColor();
        context.setActorLayer(cells[i].cellMaskImage, layer);
        setCellMask(i, false);
    }

    private void setCellMask(int i, boolean isSet) {
        cells[i].cellMaskImage.setVisible(isSet);
    }

    public void removeHighlight(int cell, String name) {
        cells[cell].highlightColors.remove(name);
        // Removing an absent name changes nothing. The mask hides only once no names remain, and
        // the tint is recomputed either way.
        if (cells[cell].highlightColors.isEmpty()) {
            setCellMask(cell, false);
        }
        cells[cell].updateSpriteColor();
    }

    public void addHighlight(int cell, String name, GainColor color) {
        cells[cell].highlightColors.put(name, color);
        // Only the step from none to one name shows the mask. Re-adding an existing name keeps the
        // size and just refreshes the tint.
        if (cells[cell].highlightColors.size() == 1) {
            setCellMask(cell, true);
        } else if (cells[cell].highlightColors.size() > 1) {
            logger.warn("should not mix colors currently, not well tested ");
        }
        cells[cell].updateSpriteColor();
    }

    public void setDebugMode(boolean debugOn) {
        for (int i = 0; i < cells.length; i++) {
            cellLabel[i].setVisible(debugOn);
        }
    }

    public Set<Integer> getAllCellsWithHighlightKey(String key) {
        Set<Integer> ret = new HashSet<Integer>();
        // Checks every cell, so all masks must exist. Returns an empty set when no cell holds the
        // key.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].highlightColors.containsKey(key))
                ret.add(i);
        }
        return ret;
    }
}
