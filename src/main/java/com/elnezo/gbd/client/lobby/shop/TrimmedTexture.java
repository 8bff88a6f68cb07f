package com.elnezo.gbd.client.lobby.shop;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Loads an image as a texture holding only its opaque part: the fully transparent margins are
 * cut off. An image with no opaque pixel is kept whole.
 */
public class TrimmedTexture {

    private TrimmedTexture() {
    }

    /**
     * @return a region covering the whole new texture, which the caller disposes
     */
    public static TextureRegion load(FileHandle file) {
        Pixmap image = new Pixmap(file);
        // Minimums start past the far edge and maximums at -1, so the first opaque pixel sets all
        // four. maxX stays -1 when no pixel is opaque.
        int minX = image.getWidth(), minY = image.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getPixel(x, y) & 0xff) != 0) { // RGBA8888: alpha is the low byte
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        Pixmap trimmed = image;
        // A copy is made only when some pixel is opaque and the box is smaller than the image.
        // Otherwise the loaded pixmap is used as it is.
        if (maxX >= 0 && (minX > 0 || minY > 0 || maxX < image.getWidth() - 1 || maxY < image.getHeight() - 1)) {
            // For example, opaque columns 3..12 give a width of 12 - 3 + 1 = 10.
            trimmed = new Pixmap(maxX - minX + 1, maxY - minY + 1, image.getFormat());
            // With no blending the pixels, alpha included, are copied as they are instead of being
            // blended onto the transparent new pixmap.
            trimmed.setBlending(Pixmap.Blending.None);
            trimmed.drawPixmap(image, 0, 0, minX, minY, trimmed.getWidth(), trimmed.getHeight());
            image.dispose();
        }
        Texture texture = new Texture(trimmed);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // Once the texture is built the pixmap is no longer needed. In both branches, trimmed is
        // the only pixmap still undisposed.
        trimmed.dispose();
        return new TextureRegion(texture);
    }
}
