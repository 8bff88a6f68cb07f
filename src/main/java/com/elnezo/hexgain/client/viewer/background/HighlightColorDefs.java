/*
 * Holds shared overlay colors, with channels on a 0–255 scale, and derives per-cell colors from a
 * field-of-view cell's view quality, read as a percentage.
 */
package com.elnezo.hexgain.client.viewer.background;

import com.badlogic.gdx.graphics.Color;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainColor;
import com.elnezo.hexgain.shared.fov.FovCell;

public class HighlightColorDefs {

    public static final GainColor outOfFovOverShadow = new GainColor(0, 0, 0, 100);
    public static final GainColor outOfFovGreyedOut = new GainColor(70, 70, 120, 70);
    public static final Color outOfFovGreyedOutGdx = GdxUtils.gainColorToGDXColor(outOfFovGreyedOut);
    public static final GainColor myDeploymentHexColor = new GainColor(50, 50, 255, 100);
    public static final GainColor otherDeploymentHexColor = new GainColor(255, 50, 50, 100);
    public static final float WORST_VIS_ALPHA = 80.0f;

    public static GainColor getBlackWithAlphaSetByFovQuality(FovCell vis) {
        double vqPercent = ((double) vis.getViewQuality() / 100.0d);
        vqPercent = 1.0d - vqPercent; // if vis result is 1.0 then alpha should be 0. if 0.0 then alpha should be WORST_VIS_ALPHA.
        // The cast truncates. View quality 25 gives 0.75 × 80 = 60, so worse visibility means a
        // darker overlay, capped at 80.
        int alpha = (int) (vqPercent * WORST_VIS_ALPHA);
        return new GainColor(0, 0, 0, alpha);
    }

    public static Color getWhiteWithIntensitySetByFovQuality(FovCell vis) {
        // Compared by equals against the FOV_GONE constant before any quality is read.
        if (vis.equals(FovCell.FOV_GONE)) {
            return Color.BLACK; // cancel whatever component was there.
        }
        float vqp = (float) vis.getViewQuality() / 100.0f;
        float r = vqp;
        float g = vqp;
        float b = vqp;
        float a = 1.0f;
        // Example: quality 90 gives (0.9, 0.9, 0.72, 1). Exactly 80 is not above 0.8, so it keeps
        // full blue.
        if (vqp > 0.8f) { // high view quality, reduce blue for a slightly yellow tint.
            b *= 0.8f;
        }
        return new Color(r, g, b, a);
    }
}
