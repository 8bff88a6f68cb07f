/*
 * Turns a screen size into pixel positions and sizes for the in-game HUD. The static FRAME spec is
 * resolved against the screen, and every other field is computed once in the constructor from
 * three values: a base unit std, a spacer one fifth of it, and the scaled hud size. All fields are
 * final, so a new instance is needed whenever the screen size changes.
 */
package com.elnezo.gbd.client.viewer;

import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.frame.GainCorner;
import com.elnezo.gain.infra.frame.GainEdge;
import com.elnezo.gain.infra.frame.GainFrameLayout;
import com.elnezo.gain.infra.frame.GainFrameSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen-space positions and sizes of the in-game controls, derived from the screen size.
 */
public class GbdControlsGeometry {

    private static Logger logger = LoggerFactory.getLogger(GbdControlsGeometry.class.getSimpleName());

    // OVERALL frame spec for the GBD in-game HUD: per-edge fractions + per-corner shapes.
    public static final GainFrameSpec FRAME = new GainFrameSpec()
            .edge(GainEdge.TOP, 0.01, 0.20)
            .edge(GainEdge.BOTTOM, 0.10, 0.25)
            .edge(GainEdge.LEFT, 0.01, 0.20)
            .edge(GainEdge.RIGHT, 0.01, 0.20)
            .corner(GainCorner.BOTTOM_LEFT, 0.15, GainFrameSpec.CornerShape.ROUND)
            .corner(GainCorner.BOTTOM_RIGHT, 0.05, GainFrameSpec.CornerShape.ROUND)
            .corner(GainCorner.TOP_LEFT, 0.05, GainFrameSpec.CornerShape.ROUND)
            .corner(GainCorner.TOP_RIGHT, 0.05, GainFrameSpec.CornerShape.ROUND)
            .parallax(0.01, 0.01, 0.02);

    // FRAME resolved against the screen size.
    public final GainFrameLayout frame;

    // SETTINGS
    public final GainDimension2D settingsItemSize;
    // INVENTORY
    public final GainDimension2D pieceboxItemSize;
    // ACTIONS ICONS
    public final GainDimension2D actionsItemsSize;
    public final GainDimension2D playerProfileSize;

    public final GainDimension2D backgroundSize;
    public final int fontCharsPerScreenWidth;
    public final float commandTrackerStripWidth;
    public final float commandTrackerSize;
    public final float commandTrackerX;
    public final float commandTrackerY;
    public final float goblindIdX;
    public final float goblindIdY;
    public final float goblindIdWidth;
    public final float goblindIdMaxH;
    // SIDE MENU
    public final float sideMenuX;
    public final float settingsMenuY;
    public final float roosterY;
    public final float inventoryY;
    public final float goblinMenuY;
    public final float sideMenuWidth;
    public final GainDimension2D buttonSize;
    // BOTTOM button strip
    public final float goX;
    public final float replayX;
    public final float buttonStripY;
    public final float buttonStripHeight;
    // PLAYER STRIP
    public final float playerStripLeft;
    public final float playerStripY;

    private static final float HUD_SCALE = 0.66f;             // single HUD scale knob
    private static final float COMMAND_TO_GOBLINS_GAP = 0.25f;

    public GbdControlsGeometry(GainDimension screenSize) {
        frame = FRAME.resolve(screenSize);
        final float h = screenSize.getHeight();
        final float w = screenSize.getWidth();

        // The base unit is 20% of the shorter side. On 1920x1080, std is 216, spacer 43.2 and hud
        // 142.56.
        final float std = Math.min(h*0.2f, w*0.2f);
        final float spacer = std/5f;
        final float hud = std * HUD_SCALE;

        // pieceboxItemSize and actionsItemsSize share the same instance.
        settingsItemSize = new GainDimension2D(hud, hud);
        pieceboxItemSize = new GainDimension2D(hud, hud);
        actionsItemsSize = pieceboxItemSize;
        playerProfileSize = new GainDimension2D(hud, hud);

        // Side menu slots stacked upward from the bottom; settings sit at the top of the screen.
        goblinMenuY = spacer;
        // On 1920x1080 the stack gives goblin menu 43.2, rooster 196.56 (with only a quarter
        // spacer above the menu), inventory 382.32 and settings 894.24.
        roosterY = goblinMenuY + hud + spacer * 0.25f;
        inventoryY = roosterY + hud + spacer;
        settingsMenuY = h - spacer - hud;
        sideMenuX = spacer;
        sideMenuWidth = (std * 4f - spacer * 3f) * HUD_SCALE;
        // This only logs. It compares five action icons with 90% of the menu width and changes no
        // size when they don't fit.
        if (actionsItemsSize.getWidth() * 5.0 > sideMenuWidth * 0.9f) {
            logger.warn("side menu not large enough to contain required actions");
        }

        backgroundSize = new GainDimension2D(w, h);

        commandTrackerStripWidth = w / 2;
        commandTrackerSize = std/4f;
        // A strip w/2 wide starting at w/4 spans the middle half of the screen. The Y places the
        // tracker flush with the top edge.
        commandTrackerX = w / 4;
        commandTrackerY = h - commandTrackerSize;
        final float bs = std/2;
        buttonSize = new GainDimension2D(bs, bs);
        buttonStripHeight = std;
        buttonStripY = spacer;
        goblindIdWidth = hud*1.75f;
        goblindIdMaxH = goblindIdWidth*2f;
        // Setting X to w minus the width puts the goblin id column flush with the right edge. Its
        // Y sits one button height above the button strip's base.
        goblindIdX = w - goblindIdWidth;
        goblindIdY = buttonStripY + bs;
        // replay and GO buttons start at the goblinId column
        final float buttonsX = goblindIdX;
        replayX = buttonsX;
        // GO sits to the right of replay, offset by one button width plus one spacer.
        goX = buttonsX + bs + spacer;
        // Leaves room at the right edge for two profile slots, each one hud plus one spacer wide.
        playerStripLeft = w - 2f * (spacer + hud);
        // Half a hud above the bottom of the settings row.
        playerStripY = settingsMenuY + hud / 2f;
        fontCharsPerScreenWidth = 80;
    }
}
