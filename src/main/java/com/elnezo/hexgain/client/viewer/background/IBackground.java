/*
 * Declares what the viewer needs from a board background: converting between world coordinates and
 * cell ids, camera and render hooks, the cell surface and its debug mode, named per-cell
 * highlights, field-of-view shading and alpha toggling.
 */
package com.elnezo.hexgain.client.viewer.background;

import com.elnezo.gain.infra.GainColor;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.hexgain.client.viewer.Viewer;
import com.elnezo.hexgain.shared.fov.FovCell;

public interface IBackground {
    Integer world2cell(float x, float y);

    GainPoint cell2point(int cell, Viewer.LocationToPointModifier mod);

    void onCameraChanged();

    GainDimension2D getCellSize();

    void initCellSurface();

    void setDebugMode(boolean debugOn);

    void afterRender(float delta);

    int getLastMapLayer();

    void removeHighlight(int myCellId, String s);

    void addHighlight(int myCellId, String s, GainColor clr);

    void setSingleFovCell(int i, FovCell best);

    void toggleAlpha(String s, int r);
}
