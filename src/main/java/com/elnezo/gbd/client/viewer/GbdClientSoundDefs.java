/*
 * Maps sound descriptors to actual mp3 files and gives client-side captions for named sounds.
 * resolveFile routes goblin and UI-cue sounds listed in voicePrefix to per-size recordings under
 * goblins/, picking the nearest recorded size. All other sounds go to numbered files named after
 * the sound. Both routes probe numbered files from _1 upward and cache each list per stem in a
 * shared static map, and the variant number then picks one file from that list cyclically.
 */
package com.elnezo.gbd.client.viewer;

import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainSoundDescriptor;
import com.elnezo.gain.shared.GainSharedResources;
import com.elnezo.gbd.shared.GbdSoundDefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// the GBD sound defs, specialised for client side...
public class GbdClientSoundDefs extends GbdSoundDefs {

    private static Logger logger = LoggerFactory.getLogger(GbdClientSoundDefs.class.getSimpleName());

    // sounds only the client side requests
    public static final GainSoundDescriptor goblinSelect =
            new GainSoundDescriptor("goblin_select", 1.0f, null, false);
    public static final GainSoundDescriptor goblinConfirm =
            new GainSoundDescriptor("goblin_confirm", 1.0f, null, false);
    public static final GainSoundDescriptor goblinReject =
            new GainSoundDescriptor("goblin_reject", 1.0f, null, false);
    // the "your turn" cue
    public static final GainSoundDescriptor turnStartCue =
            new GainSoundDescriptor("turn_start", 1.0f, null, false);
    // length of the turn start cue, in seconds
    public static final float TURN_START_CUE_SEC = 0.95f;

    // goblin sounds live in goblins/, named <prefix>_<size>; maps a sound name to its prefix
    private static final Map<String, String> voicePrefix = new HashMap<>();
    /**
     * findNearestSize only looks up sizes in 1 to 3 here; other sizes are skipped.
     */
    private static final String[] sizeNames = {"small", "medium", "large"}; // indexed = size - 1

    static {
        voicePrefix.put("goblin_cackle", "cackle");
        voicePrefix.put("goblin_dies", "dies");
        voicePrefix.put("goblin_surprise", "surprise");
        // "goblin_missed_me" shares the cackle recordings.
        voicePrefix.put("goblin_missed_me", "cackle");
        voicePrefix.put("goblin_phew", "phew");
        voicePrefix.put("goblin_stunned", "stunned");

        // ui cues, also kept under goblins/
        voicePrefix.put(goblinSelect.getSoundName(), "select");
        voicePrefix.put(goblinConfirm.getSoundName(), "confirm");
        voicePrefix.put(goblinReject.getSoundName(), "reject");
    }

    // resolve a descriptor to an actual mp3 filename, per variant rotation
    public static String resolveFile(GainSoundDescriptor desc, Integer sourceSize,
            int variant) {
        String intention = desc.getSoundName();
        String dir = GainSharedResources.getCoreSoundDir(true);
        String prefix = voicePrefix.get(intention);
        List<String> files;
        // A sound without a prefix uses its own name as the stem. A prefixed sound needs the
        // source size to pick a recording and throws without it.
        if (prefix == null) {
            files = findVariants(dir + File.separator + intention); // core sound, literal name
        } else {
            if (sourceSize == null) {
                throw new IllegalStateException("goblin sound " + intention + " has no source size");
            }
            files = findNearestSize(
                    dir + File.separator + "goblins" + File.separator + prefix, sourceSize);
        }
        // Floor modulo keeps negative variants in range: with 3 files, variant -1 gives ((-1 % 3)
        // + 3) % 3 = 2 and variant 4 gives 1. The list is never empty, since both lookups throw
        // first.
        return files.get(((variant % files.size()) + files.size()) % files.size());
    }

    // <stem>_<size>: the exact size's file if recorded, else nearest smaller then nearest
    // larger
    private static List<String> findNearestSize(String stem, int size) {
        // Distance grows from 0, and at each distance the smaller size is tried before the larger.
        // E.g. size 2 with only large recorded tries medium, then small, then large; size 5
        // reaches large only at distance 2.
        for (int distance = 0; distance < sizeNames.length; distance++) {
            for (int s : new int[] {size - distance, size + distance}) {
                if (s >= 1 && s <= sizeNames.length) {
                    List<String> found = probe(stem + "_" + sizeNames[s - 1]);
                    if (!found.isEmpty()) {
                        return found;
                    }
                }
            }
        }
        throw new IllegalStateException("no recordings for " + stem);
    }

    // <stem>_1, _2 ... until a file is missing; results are cached per stem
    private static final Map<String, List<String>> variantCache =
            new HashMap<>();

    private static List<String> findVariants(String stem) {
        List<String> found = probe(stem);
        if (found.isEmpty()) {
            throw new IllegalStateException("no recordings for " + stem);
        }
        return found;
    }

    /**
     * Probes stem_1.mp3, stem_2.mp3 and so on until the first missing file, so a gap in the
     * numbering ends the list. An empty result is cached too, so each stem is probed once.
     */
    private static List<String> probe(String stem) {
        List<String> cached = variantCache.get(stem);
        if (cached != null) {
            return cached;
        }
        List<String> found = new ArrayList<>();
        for (int n = 1;; n++) {
            String file = stem + "_" + n + ".mp3";
            if (!GdxUtils.instance.getHandleForName(file).exists()) {
                break;
            }
            found.add(file);
        }
        variantCache.put(stem, found);
        return found;
    }

    /**
     * Caption text and optional duration for a sound, as returned by getClientDescByName.
     */
    static class GbdClientSoundDesc {

        private final String text;
        private final Float durationSec;

        public GbdClientSoundDesc(String text, Float durationSec) {
            this.text = text;
            this.durationSec = durationSec;
        }

        // text describing the sound
        public String getText() {
            return text;
        }

        // effect length in seconds, or null
        public Float getDurationSec() {
            return durationSec;
        }
    }

    /**
     * Matches on the last path segment of the name, so a full path and a bare name give the same
     * caption; unlisted names return null.
     */
    public static GbdClientSoundDesc getClientDescByName(String name) {
        String nameSuffix = new File(name).getName();

        if (nameSuffix.equals("crossbow_shot")) {
            return new GbdClientSoundDesc("Tschuk!", 1f);
        }

        if (nameSuffix.equals("crossbow_load")) {
            return new GbdClientSoundDesc("Creeek ... ", 1f);
        }

        if (nameSuffix.equals("crossbow_hit_wood")) {
            return new GbdClientSoundDesc("Tschank!", 1f);
        }

        if (nameSuffix.equals("buzz")) {
            return new GbdClientSoundDesc("buzzzzedt...", 1f);
        }

        if (nameSuffix.equals("mortar_shot")) {
            return new GbdClientSoundDesc("THUMP-BOOM!", 1.5f);
        }

        if (nameSuffix.equals("mortar_load")) {
            return new GbdClientSoundDesc("Clank-slide...", 1.2f);
        }

        if (nameSuffix.equals("mortar_hit")) {
            return new GbdClientSoundDesc("KABOOM!!", 2f);
        }

        // Footstep and fight captions carry no duration.
        if (nameSuffix.equals("footstep_sneak")) {
            return new GbdClientSoundDesc("shhh, shh", null);
        }

        if (nameSuffix.equals("footstep_normal")) {
            return new GbdClientSoundDesc("clipty, clop", null);
        }

        if (nameSuffix.equals("footstep_heavy")) {
            return new GbdClientSoundDesc("thud, thud", null);
        }

        if (nameSuffix.equals("fight1")) {
            return new GbdClientSoundDesc("clank! boom ! @!% @ ouch..", null);
        }

        if (nameSuffix.equals("fight2")) {
            return new GbdClientSoundDesc("bang..ank, brooof, cling...", null);
        }

        return null;
    }
}
