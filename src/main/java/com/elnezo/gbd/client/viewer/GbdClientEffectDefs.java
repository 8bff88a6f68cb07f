package com.elnezo.gbd.client.viewer;

import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gbd.client.viewer.effects.FloorShadowsEffect;
import com.elnezo.gbd.client.viewer.effects.SwitchGlow;
import com.elnezo.gbd.shared.GbdSoundDefs;

import java.io.File;

// client side visual effect definitions
public class GbdClientEffectDefs extends GbdSoundDefs {

    // particle effect files
    private static String particle(String name) {
        // Paths are built once, when the class initialises.
        return GainSharedResources.getCoreImageDir(false) + File.separator + name;
    }

    public static final String meleeDustParticle   = particle("fx_melee_dust.p");
    public static final String explosionParticle   = particle("fx_explosion.p");
    public static final String launchParticle      = particle("fx_launch.p");
    public static final String bloodParticle       = particle("fx_blood.p");
    public static final String stunStarsParticle   = particle("fx_stun_stars.p");

    // ghost visual
    public static final float ghostRiseHeightInCells = 2.0f; // fly this high
    /**
     * A rise of 2.0 cells over 2.0 s is one cell per second; change both together to keep that
     * speed.
     */
    public static final float ghostRiseDurationSec = 2.0f;
    public static final float bloodDurationSec = 1.5f;

    /**
     * The ghost's alpha goes from ghostStartAlpha up to at most ghostMaxAlpha, so the ghost stays
     * translucent.
     */
    public static final float ghostStartAlpha = 0.2f;
    public static final float ghostAppearFraction = 0.2f;
    public static final float ghostMaxAlpha = 0.4f;
    public static final float ghostFadeInSec = 0.5f;

    public static final float shadowWidthOfPiece = 0.75f; // shadow width as fraction of the piece
    public static final float shadowAlpha = 0.45f;
    public static final float shadowAlphaOfEffect = 0.15f;
    public static final float shadowAtTopOfArc = 0.4f;   // shadow strength at the highest point

    // shadow look
    public static final FloorShadowsEffect.Look shadowLook =
            new FloorShadowsEffect.Look(2147483640, 0.30f, 0.08f, 0.10f, 0.08f, 0.25f, 0.90f);

    // switch glow look: base ring + lens
    public static final SwitchGlow.Look switchGlowLook = new SwitchGlow.Look(
            0.7f, 0.5f, 0.45f,   // base ring rgb
            0f,                  // ring flash peak
            0.75f, 0.25f, 0.6f,  // lens off rgb
            0f,                  // lens off brightness
            0.07f,               // lens flotation distance (cell units)
            0.6f, 0.12f,         // gap to base ring, lens layer offset (cell units)
            0.15f, 2.0f,         // lens breathe amplitude (fraction) / period (sec)
            0.25f);              // lens size (0..1)

    // look once lit; as above
    public static final SwitchGlow.Look switchLitGlowLook = new SwitchGlow.Look(
            1.2f, 0.5f, 0.7f,    // base ring rgb
            0.45f,               // ring flash peak
            0.9f, 0.45f, 1.6f,   // lens on rgb
            0.45f,               // lens on brightness
            0.1f,                // lens flotation distance (cell units)
            1.0f, 0.22f,         // gap to base ring, lens layer offset (cell units)
            0.15f, 2.4f,         // lens breathe amplitude (fraction) / period (sec)
            0.30f);              // lens size (0..1)

    // switch lens position within the base ring
    public static final float switchLensX = 0.66f, switchLensY = 0.55f;

    // cap on concurrently running effects
    public static final int maxConcurrentEffects = 40;

    // map a sound to its particle burst; null = none
    public static String particleForSound(String soundName) {
        // Only the file name is compared, so a full path and a bare name match alike. Names carry
        // no extension here.
        String name = new java.io.File(soundName).getName();
        if (name.equals("fight1") || name.equals("fight2")) {
            return meleeDustParticle;
        }
        if (name.equals("mortar_shot")) {
            return launchParticle;
        }
        if (name.equals("mortar_hit")) {
            return explosionParticle;
        }
        // Callers must handle null; sounds not listed here get no particle burst.
        return null;
    }

    public static boolean isCrossbowHit(String soundName) {
        // Compares only the file name, as particleForSound does.
        return new java.io.File(soundName).getName().equals("crossbow_hit_wood");
    }
}
