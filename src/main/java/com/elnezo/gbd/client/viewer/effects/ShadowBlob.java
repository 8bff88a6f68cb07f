/*
 * Draws a soft black shadow disc centered on the actor's position and sized by its width and
 * height. The white radial-alpha texture is built lazily once and shared by every instance. Draw
 * tints it black with the combined alpha, then restores the batch color.
 */
package com.elnezo.gbd.client.viewer.effects;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.elnezo.gain.client.gdx.ZRanked;

/**
 * Soft shadow blob centered on the actor's position. The texture is a radial
 * alpha ramp generated once at runtime and tinted black via
 * {@code Batch.setColor}; the actor's alpha is multiplied by {@code parentAlpha}.
 */
public class ShadowBlob extends Actor implements ZRanked {

    private static final int textureSize = 64;
    private static Texture texture;

    private final int zRank;

    public ShadowBlob(int zRank) {
        this.zRank = zRank;
        setTouchable(Touchable.disabled);
    }

    @Override
    public int getZRank() {
        return zRank;
    }

    private static Texture getTexture() {
        if (texture == null) {
            Pixmap p = new Pixmap(textureSize, textureSize, Pixmap.Format.RGBA8888);
            float r = textureSize / 2f;
            for (int x = 0; x < textureSize; x++) {
                for (int y = 0; y < textureSize; y++) {
                    float d = (float) Math.hypot(x + 0.5f - r, y + 0.5f - r) / r;
                    // Alpha is 1 out to half the radius, then falls linearly to 0 at the edge; for
                    // example, d = 0.75 gives 0.5, which smoothstep leaves at 0.5.
                    float a = d >= 1f ? 0f : d <= 0.5f ? 1f : 1f - (d - 0.5f) / 0.5f;
                    a = a * a * (3f - 2f * a); // smoothstep falloff
                    p.setColor(1f, 1f, 1f, a);
                    p.drawPixel(x, y);
                }
            }
            texture = new Texture(p);
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            p.dispose();
        }
        return texture;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float alpha = getColor().a * parentAlpha;
        if (alpha <= 0f) {
            return;
        }
        // Saved and restored so actors drawn after this one are not tinted black.
        float saved = batch.getPackedColor();
        batch.setColor(0f, 0f, 0f, alpha);
        // Offset by half the size so getX and getY mark the center, not the corner.
        batch.draw(getTexture(), getX() - getWidth() / 2f, getY() - getHeight() / 2f, getWidth(), getHeight());
        batch.setPackedColor(saved);
    }
}
