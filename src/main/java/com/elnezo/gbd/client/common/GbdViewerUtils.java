/*
 * Maps the game's piece colour enum to engine colours by its constant name, then to libGDX colours
 * through the engine's converter.
 */
package com.elnezo.gbd.client.common;

import com.badlogic.gdx.graphics.Color;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainColor;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple utility class containing some viewer related function
 */
public class GbdViewerUtils {

  private static Logger logger = LoggerFactory.getLogger(GbdViewerUtils.class.getSimpleName());

  public static GainColor gbdColorToGainColor(PieceGbdShared.GbdColor color) {
    // Each GbdColor constant's name must match a colour name that GainColor knows.
    return GainColor.fromColorName(color.name());
  }

  public static Color gbdColorToGdxColor(PieceGbdShared.GbdColor color) {
    // Reuses the name-based lookup above, so both outputs agree.
    return GdxUtils.gainColorToGDXColor(gbdColorToGainColor(color));
  }

}
