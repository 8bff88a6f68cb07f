/*
 * fromTheme reads theme.json and loads the atlas texture. It fills one region pool per piece role,
 * adds a combined "boulders+slabs" pool and builds a 1x1 white texture for flat fills. fit clears
 * the group and rebuilds every image from one seeded Random, so the order of random draws fixes
 * the result: adding or moving a draw shifts every placement after it. Placer takes positions
 * measured downward from the top and turns them into scene2d's y-up coordinates. setFrameOffset
 * moves the whole group, and dispose detaches it and frees both textures.
 */
package com.elnezo.gbd.client.common;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.frame.GainCorner;
import com.elnezo.gain.infra.frame.GainEdge;
import com.elnezo.gain.infra.frame.GainFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Decorative rim around a fitted frame module, drawn from a cave theme
 * directory (theme.json plus the atlas it names): dark rock behind every
 * frame band, then drips, the theme's layers along each band, and the
 * corner clusters. Placement is driven by the rules' seed, so the same
 * theme and layout always give the same rim.
 */
public class CaveFrame extends Group implements Disposable {

    /** Order in which the layers are laid along the bands. */
    private static final GainEdge[] BAND_ORDER = {
            GainEdge.TOP, GainEdge.LEFT, GainEdge.RIGHT, GainEdge.BOTTOM};

    /**
     * The corners draw from the shared seeded Random in this fixed order, so reordering them
     * changes the rim.
     */
    private static final GainCorner[] CORNERS = {
            GainCorner.TOP_LEFT, GainCorner.TOP_RIGHT,
            GainCorner.BOTTOM_LEFT, GainCorner.BOTTOM_RIGHT};

    private final Texture atlas;
    /**
     * A 1x1 texture that each Image tints to draw a solid rectangle.
     */
    private final Texture white;
    /**
     * Region lists keyed by the role names under "pieces", plus the derived "boulders+slabs"
     * entry.
     */
    private final Map<String, List<TextureRegion>> pools = new HashMap<>();
    /**
     * The theme's "scatter" object, which holds every placement rule fit reads.
     */
    private final JsonValue rules;

    public static CaveFrame fromTheme(FileHandle themeDir) {
        return new CaveFrame(themeDir);
    }

    private CaveFrame(FileHandle themeDir) {
        // The decoration never takes input, so touches pass through to the actors beneath it.
        setTouchable(Touchable.disabled);
        JsonValue theme = new JsonReader().parse(themeDir.child("theme.json"));
        FileHandle atlasFile = themeDir.child(theme.getString("atlas"));
        if (!atlasFile.exists()) {
            throw new IllegalStateException("cave frame atlas is missing: " + atlasFile.path());
        }
        atlas = new Texture(atlasFile);
        atlas.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        rules = theme.get("scatter");
        if (rules == null) {
            throw new IllegalStateException("cave frame theme has no scatter rules");
        }
        JsonValue pieces = theme.get("pieces");
        // Each child of "pieces" is a role whose entries are x, y, w, h pixel rectangles in the
        // atlas.
        for (JsonValue role = pieces.child; role != null; role = role.next) {
            List<TextureRegion> regions = new ArrayList<>();
            for (JsonValue entry = role.child; entry != null; entry = entry.next) {
                regions.add(new TextureRegion(atlas, entry.getInt("x"), entry.getInt("y"),
                        entry.getInt("w"), entry.getInt("h")));
            }
            // Placer.piece calls rng.nextInt(size), which throws for size 0, so an empty role is
            // rejected at load.
            if (regions.isEmpty()) {
                throw new IllegalStateException("cave frame kit has no " + role.name);
            }
            pools.put(role.name, regions);
        }

        // Slabs are added slab_weight times. For example, 3 boulders and 2 slabs with slab_weight
        // 2 give 7 entries, 4 of them slabs, so uniform picks favour slabs.
        List<TextureRegion> wall = new ArrayList<>(pool("boulders"));
        for (int i = 0; i < rules.getInt("slab_weight"); i++) {
            wall.addAll(pool("slabs"));
        }
        pools.put("boulders+slabs", wall);

        // The Pixmap is freed right after its pixel is uploaded to the texture.
        Pixmap px = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        px.setColor(Color.WHITE);
        px.fill();
        white = new Texture(px);
        px.dispose();
    }

    /**
     * Throws instead of returning null, so a pool name in the theme that does not exist fails at
     * once.
     */
    private List<TextureRegion> pool(String name) {
        List<TextureRegion> regions = pools.get(name);
        if (regions == null) {
            throw new IllegalStateException("cave frame kit has no pool " + name);
        }
        return regions;
    }

    public void fit(GainFrameLayout layout) {
        // Removes the previous images; the textures are shared and stay loaded.
        clearChildren();
        float innerW = (float) layout.getBand(GainEdge.TOP).getWidth();
        float innerH = (float) layout.getBand(GainEdge.LEFT).getHeight();
        float shortSide = Math.min(innerW, innerH);
        JsonValue unitRule = rules.get("unit");
        // The unit is the thinnest band clamped between min and max times the short side. With a
        // short side of 400, min 0.05 and max 0.1 the bounds are 20 to 40, so a thinnest band of
        // 30 gives 30, 10 gives 20 and 60 gives 40.
        float minBand = Float.MAX_VALUE;
        for (GainEdge e : GainEdge.values()) {
            minBand = Math.min(minBand, (float) layout.getBandThickness(e));
        }
        float unit = Math.min(Math.max(minBand, unitRule.getFloat("min") * shortSide),
                unitRule.getFloat("max") * shortSide);

        Map<GainEdge, Float> depth = new HashMap<>();
        Map<GainEdge, Float> base = new HashMap<>();
        Map<GainEdge, Float> overhang = new HashMap<>();
        for (GainEdge e : GainEdge.values()) {
            float thickness = (float) layout.getBandThickness(e);
            depth.put(e, unit);
            // Top and bottom pieces start at thickness minus unit, floored at 0; thickness 50 and
            // unit 30 give 20. Side bands start at 0.
            base.put(e, isSide(e) ? 0f : Math.max(0f, thickness - unit));
            // Half the span of the band's range; the dark fill reaches this far past the frame.
            overhang.put(e, shift(layout, e));
        }

        // All randomness, including Placer's, comes from this one Random, so the same seed and
        // layout repeat the same rim.
        Random rng = new Random(rules.getLong("seed"));
        Placer p = new Placer(rng, innerW, innerH);

        JsonValue dark = rules.get("dark_rock");
        float preserve = dark.getFloat("depth");
        float[] shade = dark.get("color").asFloatArray();
        // Theme channels run from 0 to 255 and are converted to libGDX's 0 to 1 floats, with alpha
        // forced opaque.
        Color darkRock = new Color(shade[0] / 255f, shade[1] / 255f, shade[2] / 255f, 1f);
        float obT = overhang.get(GainEdge.TOP);
        float obB = overhang.get(GainEdge.BOTTOM);
        float obL = overhang.get(GainEdge.LEFT);
        float obR = overhang.get(GainEdge.RIGHT);
        // Base 20, preserve 1.5 and unit 30 give a dark depth of 65.
        float darkT = base.get(GainEdge.TOP) + preserve * depth.get(GainEdge.TOP);
        float darkB = base.get(GainEdge.BOTTOM) + preserve * depth.get(GainEdge.BOTTOM);
        // Sides take the larger of the band thickness and preserve times unit.
        float darkL = Math.max((float) layout.getBandThickness(GainEdge.LEFT),
                preserve * depth.get(GainEdge.LEFT));
        float darkR = Math.max((float) layout.getBandThickness(GainEdge.RIGHT),
                preserve * depth.get(GainEdge.RIGHT));
        // The top, bottom, left and right strips are given in y-down coordinates and stretch over
        // the overhang so the rock covers the corners. scene2d draws children in the order they
        // were added, so these are added first and sit under everything else.
        rect(-obL, -obT, innerW + obL + obR, obT + darkT, darkRock, innerH);
        rect(-obL, innerH - darkB, innerW + obL + obR, obB + darkB, darkRock, innerH);
        rect(-obL, -obT, obL + darkL, innerH + obT + obB, darkRock, innerH);
        rect(innerW - darkR, -obT, obR + darkR, innerH + obT + obB, darkRock, innerH);

        // Drips come before the layers so the layer pieces overlap them.
        drips(p, "stalactites", GainEdge.TOP, depth.get(GainEdge.TOP), base.get(GainEdge.TOP));
        drips(p, "stalagmites", GainEdge.BOTTOM, depth.get(GainEdge.BOTTOM), base.get(GainEdge.BOTTOM));

        for (JsonValue layer = rules.get("layers").child; layer != null; layer = layer.next) {
            for (GainEdge e : BAND_ORDER) {
                String poolName = (e == GainEdge.BOTTOM && layer.has("bottom_pool"))
                        ? layer.getString("bottom_pool") : layer.getString("pool");
                List<TextureRegion> regions = pool(poolName);
                float u = depth.get(e);
                float b = base.get(e);
                List<Float> rows = new ArrayList<>();
                // Only top and bottom use fill rows. Other layers and edges get a single null row,
                // meaning each piece picks a random depth.
                if (layer.has("fill") && !isSide(e)) {
                    // fill layers lay fixed-depth rows from the base out to just past the edge
                    float rowStep = layer.getFloat("fill");
                    float row = b + layer.get("d").getFloat(0) * u;
                    // Rows step outward until past -0.3 units. With b 20, d[0] 0.5, unit 30 and
                    // fill 0.5, the rows are 35, 20 and 5, and -10 stops the loop because it is
                    // not above -9. When b is 0 there are no rows, so this layer draws nothing on
                    // that edge.
                    while (b > 0 && row > -0.3f * u) {
                        rows.add(row);
                        row -= rowStep * u;
                    }
                } else {
                    rows.add(null);
                }
                float spanW = e == GainEdge.TOP || e == GainEdge.BOTTOM ? innerW : innerH;
                for (Float fixedRow : rows) {
                    // Starts up to 0.8 units before 0 and runs until past spanW plus one unit, so
                    // pieces cover both ends.
                    float along = -u * p.u(0f, 0.8f);
                    while (along < spanW + u) {
                        Image img = p.piece(regions, u * p.u(layer.get("h")),
                                layer.getFloat("rot"), layer.getFloat("tint"));
                        float d = fixedRow != null ? fixedRow : b + u * p.u(layer.get("d"));
                        if (isSide(e)) {
                            // Depth is clamped to 0 or less, so side pieces never reach inward
                            // past the band.
                            d = Math.min(d, 0f); // side columns fill the band only
                        }
                        p.put(img, e, along, d);
                        // The advance is a random fraction of the piece's length along the edge,
                        // so a step range below 1 makes neighbours overlap.
                        along += p.u(layer.get("step"))
                                * (e == GainEdge.TOP || e == GainEdge.BOTTOM
                                        ? img.getWidth() : img.getHeight());
                    }
                }
            }
        }

        JsonValue corners = rules.get("corners");
        // Holds the allowed cluster sizes; each corner picks one uniformly.
        int[] counts = corners.get("count").asIntArray();
        for (GainCorner corner : CORNERS) {
            GainEdge side = corner.getLeftOrRight();
            GainEdge tb = corner.getTopOrBottom();
            int count = counts[rng.nextInt(counts.length)];
            for (int i = 0; i < count; i++) {
                // Adding the corner reach makes each cluster grow with the size of its corner.
                float h = Math.max(depth.get(side), depth.get(tb)) * p.u(corners.get("h"))
                        + (float) layout.getCornerReach(corner);
                // Corner boulders use a fixed rotation limit of ±10 degrees and full brightness.
                Image img = p.piece(pool("boulders"), h, 10f, 1f);
                float d = base.get(side) + depth.get(side) * p.u(corners.get("d"));
                float e = base.get(tb) + depth.get(tb) * p.u(corners.get("d"));
                // Right and bottom corners are mirrored by measuring from innerW and innerH.
                p.at(img, side == GainEdge.RIGHT ? innerW - d : d,
                        tb == GainEdge.BOTTOM ? innerH - e : e);
            }
        }
    }

    /**
     * Places pieces of one role, whose pool and rule share its name, across the full width,
     * starting somewhere within the first 80 units. Half the image height is added to d, which
     * puts the piece's near edge at the sampled depth instead of its centre.
     */
    private void drips(Placer p, String role, GainEdge edge, float u, float b) {
        JsonValue r = rules.get(role);
        float along = p.u(0f, 80f);
        while (along < p.w) {
            Image img = p.piece(pool(role), u * p.u(r.get("h")), r.getFloat("rot"), 1f);
            float d = b + u * p.u(r.get("d")) + img.getHeight() / 2f;
            p.at(img, along, edge == GainEdge.TOP ? d : p.h - d);
            along += p.u(r.get("step")) * img.getWidth();
        }
    }

    /**
     * Turns a y-down rectangle into scene2d's y-up bounds: with y 0, h 50 and frameH 400, the
     * bottom is at 350.
     */
    private void rect(float x, float y, float w, float h, Color c, float frameH) {
        Image img = new Image(white);
        img.setTouchable(Touchable.disabled);
        img.setColor(c);
        img.setBounds(x, frameH - y - h, w, h);
        addActor(img);
    }

    /**
     * Turns random ranges and edge-relative positions into placed images inside a frame w wide and
     * h high.
     */
    private final class Placer {

        final Random rng;
        final float w;
        final float h;

        Placer(Random rng, float w, float h) {
            this.rng = rng;
            this.w = w;
            this.h = h;
        }

        /**
         * Returns a uniform float from min up to, but not including, max.
         */
        float u(float min, float max) {
            return min + rng.nextFloat() * (max - min);
        }

        float u(JsonValue range) {
            return u(range.getFloat(0), range.getFloat(1));
        }

        Image piece(List<TextureRegion> regions, float targetH, float rot, float tint) {
            TextureRegion r = regions.get(rng.nextInt(regions.size()));
            // Keeps the region's aspect ratio: a 40x20 region with targetH 30 becomes 60 wide.
            float prefW = r.getRegionWidth() * targetH / r.getRegionHeight();
            Image img = new Image(r);
            img.setTouchable(Touchable.disabled);
            img.setSize(prefW, targetH);
            // The origin is centred so the flip and the rotation happen in place.
            img.setOrigin(prefW / 2f, targetH / 2f);
            if (rng.nextBoolean()) {
                img.setScaleX(-1f);
            }
            img.setRotation(u(-rot, rot));
            // Tint is a grey level applied to all three colour channels.
            img.setColor(tint, tint, tint, 1f);
            return img;
        }

        /** s runs along the edge, d is the depth in from it. */
        void put(Image img, GainEdge edge, float s, float d) {
            switch (edge) {
                case TOP: at(img, s, d); break;
                case BOTTOM: at(img, s, h - d); break;
                case LEFT: at(img, d, s); break;
                // RIGHT is the only edge left for the default case, so it mirrors LEFT from w.
                default: at(img, w - d, s);
            }
        }

        void at(Image img, float x, float yDown) {
            // Centres the image on (x, yDown), converting yDown to y-up through h.
            img.setPosition(x - img.getWidth() / 2f, h - yDown - img.getHeight() / 2f);
            addActor(img);
        }
    }

    private static boolean isSide(GainEdge edge) {
        return edge == GainEdge.LEFT || edge == GainEdge.RIGHT;
    }

    private static float shift(GainFrameLayout layout, GainEdge edge) {
        double[] range = layout.getBandRange(edge);
        return (float) ((range[1] - range[0]) / 2.0);
    }

    public void setFrameOffset(GainPoint offset) {
        // Only the group moves; the children keep their own coordinates.
        setPosition((float) offset.getX(), (float) offset.getY());
    }

    @Override
    public void dispose() {
        // Detaches the group so none of its images are drawn once the textures are freed.
        remove();
        atlas.dispose();
        white.dispose();
    }
}
