/*
 * A board tile image that remembers its cell id and, when diamond-shaped, answers hit tests by the
 * diamond outline instead of its bounding rectangle.
 */
package com.elnezo.hexgain.client.viewer.background;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.elnezo.gain.utils.GeometryUtils;

public class TileImage extends Image {
    private final int cellId;
    /**
     * Free-form text for debugging, null until set.
     */
    private String debugInfo;
    private final boolean isDiamondShaped;

    public String getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(String debugInfo) {
        this.debugInfo = debugInfo;
    }

    public TileImage(int cellId, TextureRegion textureRegion, boolean isDiamondShaped) {
        super(textureRegion);
        this.cellId = cellId;
        this.isDiamondShaped = isDiamondShaped;
    }

    @Override
    public Actor hit(float x, float y, boolean touchable) {
        // Diamond mode repeats the touchability and visibility checks itself, then tests the local
        // point with GeometryUtils.inDiamondShape, passing height before width. Rectangular tiles
        // use Image's default hit test.
        if (isDiamondShaped) {
            if (touchable && getTouchable() != Touchable.enabled) return null;
            if (!isVisible()) return null;
            boolean in = GeometryUtils.inDiamondShape(x, y, getHeight(), getWidth());
            return in ? this : null;
        } else {
            return super.hit(x, y, touchable);
        }
    }


    public int getCellId() {
        return cellId;
    }

    public String toString() {
        return "TileImage{" + "cellId=" + cellId + '}';
    }
}
