/*
 * Holds the client's fixed rendering data for the game board. This includes sprite names made by
 * prefixing GbdViewer.corePack, particle and image file paths under the core image directory,
 * z-order ranks, and sizes, heights and angles measured in board cells. The only logic is two
 * static lookups: one decides whether a piece is drawn flat, the other maps a sprite source to a
 * base art height. Every member is static, so callers read the values directly without an
 * instance, and all of them are set when the class initializes.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.graphics.Color;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.gbd.shared.entities.aspects.GbdVisHint;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class GbdClientVisualDefs {	
    /**
     * True for any straw entity whatever its hint, or for any other type whose hint asks to scale
     * to the cell. A null hint counts as no request, so a non-straw piece with a null hint is not
     * lying flat.
     */
    public static boolean isLyingFlat(PieceGbdShared.GbdEntityType t, GbdVisHint h) {
        return (t == PieceGbdShared.GbdEntityType.STRAW || (h != null && h.isScaleToCell()));
    }

    // ART SPECS
    // Base art height in cells, keyed by the sprite name (the part after the last ':').
    private static final Map<String, Float> artHeightInCells = Collections.singletonMap("fight", 1f);
    /**
     * Drops everything up to the last ':' and looks the rest up in the map. With no ':'
     * lastIndexOf gives -1, so the whole string is used. For example "pack:fight" and "fight" both
     * give 1.0. Any other name, or a null source, gives null, which callers must handle.
     */
    public static Float getArtHeightInCells(SpriteSource ss) {
        if (ss==null) return null;
        String src = ss.getSource();
        return artHeightInCells.get(src.substring(src.lastIndexOf(":")+1));
    }

    /**
     * Sprite names here are the core pack prefix joined to a region name. Some constants share one
     * name, such as cmdAttack and cmdTarget, and the three aim cursors.
     */
    public static final String highlight = GbdViewer.corePack + "highlight";
    public static final String cursor = GbdViewer.corePack + "selection";
    public static final String cmdArrow = GbdViewer.corePack + "cmd_arrow";
    public static final String cmdFeign = GbdViewer.corePack + "cmd_feign";

    // melee result hint marks
    public static final String cmdMeleeResultHintDraw = GbdViewer.corePack + "melee_hint_draw";
    public static final String cmdMeleeResultHintMinus1 = GbdViewer.corePack + "melee_hint_minus1";
    public static final String cmdMeleeResultHintMinus2 = GbdViewer.corePack + "melee_hint_minus2";
    public static final String cmdMeleeResultHintPlus1 = GbdViewer.corePack + "melee_hint_plus1";
    public static final String cmdMeleeResultHintPlus2 = GbdViewer.corePack + "melee_hint_plus2";
    public static final String cmdMeleeResultHintMinus = GbdViewer.corePack + "melee_hint_minus";
    public static final String cmdMeleeResultHintPlus = GbdViewer.corePack + "melee_hint_plus";
    /**
     * A unitless multiplier, unlike the cell-measured heights around it.
     */
    public static final float orderFightHintScale = 1.5f;
    public static final String modifierSize = GbdViewer.corePack + "user_head";
    public static final String modifierStun = GbdViewer.corePack + "overhead_stunned";
    public static final String modifierSurprise = GbdViewer.corePack + "overhead_surprise";
    public static final float meleeModifierIconHeightInCells = 0.45f;
    public static final float meleeModifiersRiseInCells = 1.0f;
    public static final String cmdAttack = GbdViewer.corePack + "cmd_target";
    public static final String cmdTarget = GbdViewer.corePack + "cmd_target";
    public static final String loadCrossbowStr = GbdViewer.corePack + "ord_load_crossbow";
    public static final String loadMortarStr = GbdViewer.corePack + "ord_load_mortar";
    public static final String aimMortarStr = GbdViewer.corePack + "ord_aim_mortar";
    public static final String mortarCursorStr = GbdViewer.corePack + "cmd_aim";
    public static final String goatsHeadCursorStr = GbdViewer.corePack + "cmd_aim";
    public static final String crossbowCursorStr = GbdViewer.corePack + "cmd_aim";
    public static final String aimGoatsHeadStr = GbdViewer.corePack + "ord_aim_goatshead";
    public static final String takeGoatsHeadStr = GbdViewer.corePack + "ord_take_head";
    public static final String aimCrossbowStr = GbdViewer.corePack + "ord_aim_crossbow";
    public static final String switchOnStr = GbdViewer.corePack + "ord_switch_on";
    public static final String switchOffStr = GbdViewer.corePack + "ord_switch_off";
    public static final String clearPlanStr = GbdViewer.corePack + "ord_clear_plan";
    public static final String disableNimStr = GbdViewer.corePack + "ord_disable_nim1";
    public static final String feignStr = GbdViewer.corePack + "ord_feign";
    public static final String hideStr = GbdViewer.corePack + "ord_hide";
    public static final String burnStr = GbdViewer.corePack + "ord_burn";

    // fire particle effect files
    public static final String fireSmallParticleStr = GainSharedResources.getCoreImageDir(false) + File.separator + "fire_small.p";
    public static final String fireBigParticleStr = GainSharedResources.getCoreImageDir(false) + File.separator + "fire_big.p";
    public static final String fireConsumeParticleStr = GainSharedResources.getCoreImageDir(false) + File.separator + "fire_consume.p";

    public static final String soundStr = GbdViewer.corePack + "sound";

    // z ordering of layered sprites
    public static final int zPiece = Integer.MAX_VALUE-1;
    public static final int zStraw = Integer.MAX_VALUE-2;
    public static final int zConcealedGoblin = Integer.MAX_VALUE-3;
    public static final int zSwitchBulb = Integer.MAX_VALUE-4;
    public static final int zSwitch = Integer.MAX_VALUE-5;
    public static final int zGround = Integer.MAX_VALUE-6;
    public static final int zShadow = Integer.MAX_VALUE-7;
    public static final int zSwitchGlow = Integer.MAX_VALUE-8;

    /**
     * Opacity fraction in the 0 to 1 range used for Color alpha.
     */
    public static final float concealedGoblinAlpha = 0.65f;

    // Straw piece - image and rendering constants
    public static final String strawPileStr = GainSharedResources.getCoreImageDir(false) + File.separator + "straw_pile.png";
    public static final float strawResizeFactor = 0.75f;

    public static final float floorBaselineInCells = 0.35f;
    public static final float floorDiamondCentreInCells = 0.135f;
    public static final float particleRiseInCells = 0.65f;
    // flat projectile sizes and heights, in cells
    public static final float arrowSizeInCells = 0.5f;
    /**
     * A negative rise puts the arrow centre a tenth of a cell below its reference line.
     */
    public static final float arrowCentreRiseInCells = -0.1f;
    public static final float floorLineBelowCentreInCells = 0.0f;

    // order mark heights, in cells
    public static final float orderTargetMarkHeightInCells = 0f;
    public static final float orderFightMarkHeightInCells = 0.45f;
    /**
     * Tied to the fight mark height so the hint stays 0.75 cells above it: 0.45 + 0.75 = 1.2
     * cells. Raising the mark raises the hint too.
     */
    public static final float orderFightHintHeightInCells = orderFightMarkHeightInCells + 0.75f;
    public static final int zEffect = Integer.MAX_VALUE;

    // Thrown / projectile arc
    public static final float projectileApexHeightInCells = 3f;
    public static final float thrownApexHeightInCells = 1f;
    public static final float thrownSpinDegrees = 720f;      // two full turns
    public static final float rollDegreesPerMove = 360f;       // one full turn per move
    public static final float projectileLeanToFarEnd = 0.25f;

    // cmds
    public static final String addGoblinStr = GbdViewer.corePack + "cmd_create_goblin";
    public static final String deleteGoblinStr = GbdViewer.corePack + "cmd_garbage";
    public static final String saveGoblinStr = GbdViewer.corePack + "cmd_save";
    public static final String autoAssignStr = GbdViewer.corePack + "cmd_randomize";

    // symbol selection imagery
    public static final String symBkBlankStr = GbdViewer.corePack + "sym_bk_blank";
    public static final String symFgHand = GbdViewer.corePack + "sym_fg_hand";
    public static final String symFgEye = GbdViewer.corePack + "sym_fg_eye";
    /**
     * The order here fixes each foreground symbol's index: 0 is the hand and 1 is the eye.
     */
    public static final String[] symFgs = { symFgHand, symFgEye };

    public static final String coinStr = GbdViewer.corePack + "coin";

    // PIECE selectors
    public static final String primeSetSelector = GbdViewer.corePack + "cmd_s_a";
    public static final String secondarySetSelector = GbdViewer.corePack + "cmd_s_b";
    public static final String colorSelector = GbdViewer.corePack + "cmd_s_clr";
    public static final String patternSelector = GbdViewer.corePack + "cmd_s_pat";
    public static final String symbolSelector = GbdViewer.corePack + "cmd_s_sym";

    // SIGN COLORS in game
    public static final Color SIGN_RED = new Color(0.58f,0.08f,0.08f,1f);

    // side menu
    public static final String exitButtonImage = GbdViewer.corePack + "cmd_exit";
    public static final String helpButtonImage = GbdViewer.corePack + "cmd_help";

    // switch bulbs
    public static final String bulbImage = GbdViewer.corePack + "bulb_off";
    public static final String bulbLightImage = GbdViewer.corePack + "switch_light";

    // GOBLIN PIECES DECORATION
    public static int numProfileHeads = 2;
    public static int numProfileMouths = 3;

    // font and style names
    public static final String goblinNameFont = "gbd-goblin-name-font";
    public static final String gameButtonFont = "gbd-lobby-game-button-font";
    public static final String playerLabelFont = "gbd-player-label-font";
    public static final String gameButtonStyle = "gbdLobbyGameButton";
    public static final String playerLabelStyle = "gbdPlayerLabel";
    public static final String goblinNameStyle = "gbdGoblinName";

    // fireworks particle effect files
    public static String victoryFireworksStr = GainSharedResources.getCoreImageDir(false) + File.separator + "underground_fireworks.p";
    /**
     * Starts as the same path as victoryFireworksStr. This works only because that field is
     * declared above it, since static fields initialize in textual order. Both are non-final, so
     * reassigning one leaves the other unchanged.
     */
    public static String undergroundFireworksStr = victoryFireworksStr;
}
