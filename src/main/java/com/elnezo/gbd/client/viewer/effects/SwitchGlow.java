package com.elnezo.gbd.client.viewer.effects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.elnezo.gain.client.gdx.ZRanked;

/**
 * One part of a switch's glow: either the floor light (cell light, pool,
 * column and team ring) or the bulb at the lens (halo, team core, hot center
 * and two crossed glints).
 *
 * <p>Light layers are drawn additively ({@code SRC_ALPHA, ONE}); the team
 * ring and team core use normal alpha blending. The batch's color and blend
 * function are restored after drawing.</p>
 *
 * <p>{@link #chooseShine} picks the main team color if it is bright enough,
 * else the badge color, else a warm lamp hue, then leans it 35% toward white.</p>
 */
public class SwitchGlow extends Actor implements ZRanked {

    /** Which of a switch glow's two parts this actor draws. */
    public enum Part {

        /** Floor light: cell light, pool, column and ring. */
        FLOOR,
        /** Bulb at the lens: halo, core, hot center and glints. */
        BULB
    }

    /**
     * Size and alpha parameters. Sizes are relative to the cell width given
     * to {@link #place}. Each part reads only the fields it needs.
     */
    public static final class Look {

        final float poolWidth;       // floor pool halo, widthFactor * cellWidth
        final float poolFlatness;    // floor: height = width * flatness for cell light, pool and ring
        final float poolAlpha;       // floor: soft round glow on the tile
        final float cellLightAlpha;  // floor: soft wide diamond over the whole tile
        final float ringWidth;       // floor: flattened base ring, widthFactor * cellWidth
        final float columnWidth;     // floor: column width, widthFactor * cellWidth
        final float columnHeight;    // floor: column height, heightFactor * cellWidth
        final float columnAlpha;     // floor: column glow alpha
        final float lensSize;        // bulb: sprite size, sizeFactor * cellWidth
        final float sparkAlpha;      // bulb: halo, hot center and glint alpha
        final float glintLength;     // bulb: cross length, lengthFactor * cellWidth * flicker
        final float flickerDepth;    // bulb: flicker depth
        final float pulseSpeed;      // swell rate (rad/sec); 0 = steady
        final float pulseDepth;      // swell depth; 0 = no slow breathing

        public Look(float poolWidth, float poolFlatness, float poolAlpha, float cellLightAlpha, float ringWidth,
                    float columnWidth, float columnHeight, float columnAlpha,
                    float lensSize, float sparkAlpha, float glintLength,
                    float flickerDepth, float pulseSpeed, float pulseDepth) {
            this.poolWidth = poolWidth;
            this.poolFlatness = poolFlatness;
            this.poolAlpha = poolAlpha;
            this.cellLightAlpha = cellLightAlpha;
            this.ringWidth = ringWidth;
            this.columnWidth = columnWidth;
            this.columnHeight = columnHeight;
            this.columnAlpha = columnAlpha;
            this.lensSize = lensSize;
            this.sparkAlpha = sparkAlpha;
            this.glintLength = glintLength;
            this.flickerDepth = flickerDepth;
            this.pulseSpeed = pulseSpeed;
            this.pulseDepth = pulseDepth;
        }
    }

    private static final int textureSize = 64;

    // Lazily created shared textures.
    private static Texture round;
    private static Texture column;
    private static Texture ring;
    private static Texture diamond;
    private static TextureRegion streak;

    /** Luminance below which a team color is too dark to lean to white. */
    private static final float minLightLuminance = 0.3f;

    // Warm lamp hue used for all-dark teams.
    private static final Color lampLight = new Color(1f, 0.92f, 0.75f, 1f);

    /** Fraction the shine color is lerped toward white. */
    private static final float paleness = 0.35f;

    private final Part part;
    private final int zRank;
    private final float phase;

    /** Current look; null until the first {@link #place}. */
    private Look look;

    // Reconciled state (set each frame by place/advance, read by draw).
    private final Color team = new Color();
    private final Color shine = new Color();
    private float cellWidth;
    /** Lens position relative to the foot. */
    private float lensX;
    private float lensY;
    private float time; // Real-time phase driver for pulse and flicker.

    public SwitchGlow(Part part, int zRank, int switchId) {
        this.part = part;
        this.zRank = zRank;
        // The fractional part of id times the golden ratio spreads phases so nearby switches don't
        // swell in step. Id 1 gives 0.618 * 6.2832 ≈ 3.88 rad, id 2 gives 0.236 * 6.2832 ≈ 1.48
        // rad. A negative id gives a negative phase.
        phase = switchId * 0.618034f % 1f * 6.2832f;
        setTouchable(Touchable.disabled);
    }

    @Override
    public int getZRank() {
        return zRank;
    }

    /** Configures this frame's glow: look, foot and lens positions, cell width and team colors. */
    public void place(Look look, float footX, float footY, float lensX, float lensY, float cellWidth, Color teamMain, Color teamBadge) {
        this.look = look;
        setPosition(footX, footY);
        // Lens offsets are stored relative to the foot.
        this.lensX = lensX - footX;
        this.lensY = lensY - footY;
        this.cellWidth = cellWidth;
        // The values are copied, so the caller may reuse its Color objects.
        team.set(teamMain);
        chooseShine(teamMain, teamBadge, shine);
    }

    /** Main if bright enough, else badge if bright enough, else {@link #lampLight}; then leans 35% to white. */
    static void chooseShine(Color main, Color badge, Color out) {
        // Weighted luminance ignores alpha. Pure red scores 0.299 and pure blue 0.114, so both
        // fall through to the next choice.
        if (luminance(main) >= minLightLuminance) {
            out.set(main);
        } else if (luminance(badge) >= minLightLuminance) {
            out.set(badge);
        } else {
            out.set(lampLight);
        }
        // Lerp moves 35% of the way to white: red (1, 0, 0) becomes (1, 0.35, 0.35). Lerp also
        // moves alpha, so it is reset next.
        out.lerp(Color.WHITE, paleness);
        out.a = 1f;
    }

    private static float luminance(Color c) {
        return 0.299f * c.r + 0.587f * c.g + 0.114f * c.b;
    }

    /** Advances the real-time pulse and flicker driver. */
    void advance(float realDeltaSec) {
        time += realDeltaSec;
    }

    /**
     * Expects t in [0, 1]; every caller clamps or range-checks first.
     */
    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    private static Texture getRound() {
        if (round == null) {
            Pixmap p = new Pixmap(textureSize, textureSize, Pixmap.Format.RGBA8888);
            float r = textureSize / 2f;
            for (int x = 0; x < textureSize; x++) {
                for (int y = 0; y < textureSize; y++) {
                    float d = (float) Math.hypot(x + 0.5f - r, y + 0.5f - r) / r;
                    // Full alpha at the center, fading to 0 at the rim.
                    p.setColor(1f, 1f, 1f, d >= 1f ? 0f : smooth(1f - d));
                    p.drawPixel(x, y);
                }
            }
            round = linear(p);
        }
        return round;
    }

    private static Texture getRing() {
        if (ring == null) {
            // The band spans d 0.7 to 0.9, which is about 13 texels across at this size and only
            // half that at 64.
            final int size = textureSize * 2; // doubled resolution
            Pixmap p = new Pixmap(size, size, Pixmap.Format.RGBA8888);
            float r = size / 2f;
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    float d = (float) Math.hypot(x + 0.5f - r, y + 0.5f - r) / r;
                    // Soft band centered at d = 0.8.
                    float band = 1f - Math.min(1f, Math.abs(d - 0.8f) / 0.1f);
                    p.setColor(1f, 1f, 1f, smooth(band));
                    p.drawPixel(x, y);
                }
            }
            ring = linear(p);
        }
        return ring;
    }

    private static TextureRegion getStreak() {
        if (streak == null) {
            final int w = 64;
            final int h = 16;
            Pixmap p = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            float rx = w / 2f;
            float ry = h / 2f;
            for (int x = 0; x < w; x++) {
                float along = 1f - Math.min(1f, Math.abs(x + 0.5f - rx) / rx);
                for (int y = 0; y < h; y++) {
                    float across = 1f - Math.min(1f, Math.abs(y + 0.5f - ry) / ry);
                    // The extra factor of along makes the tips fade faster: at along = 0.5,
                    // smoothstep gives 0.5 and the product gives 0.25.
                    p.setColor(1f, 1f, 1f, smooth(along) * along * smooth(across));
                    p.drawPixel(x, y);
                }
            }
            streak = new TextureRegion(linear(p));
        }
        return streak;
    }

    private static Texture getDiamond() {
        if (diamond == null) {
            Pixmap p = new Pixmap(textureSize, textureSize, Pixmap.Format.RGBA8888);
            float r = textureSize / 2f;
            for (int x = 0; x < textureSize; x++) {
                for (int y = 0; y < textureSize; y++) {
                    float d = (Math.abs(x + 0.5f - r) + Math.abs(y + 0.5f - r)) / r; // L1 distance = rhombus
                    // Solid core with a soft rim band 35% wide.
                    float a = d >= 1f ? 0f : smooth(Math.min(1f, (1f - d) / 0.35f));
                    p.setColor(1f, 1f, 1f, a);
                    p.drawPixel(x, y);
                }
            }
            diamond = linear(p);
        }
        return diamond;
    }

    private static Texture getColumn() {
        if (column == null) {
            Pixmap p = new Pixmap(textureSize, textureSize, Pixmap.Format.RGBA8888);
            float r = textureSize / 2f;
            for (int x = 0; x < textureSize; x++) {
                float across = 1f - Math.min(1f, Math.abs(x + 0.5f - r) / r);
                for (int y = 0; y < textureSize; y++) {
                    // Pixmap row 0 ends up at the top of the drawn sprite, so alpha is 0 at the
                    // column's top and full at its base on the foot.
                    float up = y / (float) (textureSize - 1);
                    p.setColor(1f, 1f, 1f, smooth(across) * up);
                    p.drawPixel(x, y);
                }
            }
            column = linear(p);
        }
        return column;
    }

    /**
     * Disposes the pixmap after upload; the caller must not use it afterwards.
     */
    private static Texture linear(Pixmap p) {
        Texture t = new Texture(p);
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        p.dispose();
        return t;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float alpha = getColor().a * parentAlpha;
        // A glow is invisible until the first place, and a zero or negative cell width draws
        // nothing.
        if (look == null || alpha <= 0f || cellWidth <= 0f) {
            return;
        }
        // Slow sine swell shared by both parts.
        float pulse = 1f - look.pulseDepth * (0.5f + 0.5f * (float) Math.sin(time * look.pulseSpeed + phase));

        // Both parts switch between additive and normal blending, so the blend function and color
        // are saved and restored for the actors drawn after this one.
        float savedColor = batch.getPackedColor();
        int savedSrc = batch.getBlendSrcFunc();
        int savedDst = batch.getBlendDstFunc();
        if (part == Part.FLOOR) {
            drawFloor(batch, alpha, pulse);
        } else {
            drawBulb(batch, alpha, pulse);
        }
        batch.setBlendFunction(savedSrc, savedDst);
        batch.setPackedColor(savedColor);
    }

    private void drawFloor(Batch batch, float alpha, float pulse) {
        float x = getX(); // cellFoot
        float y = getY();
        // Pool diameter; its height follows poolFlatness.
        float pw = cellWidth * look.poolWidth;
        float ph = pw * look.poolFlatness;
        float cw = cellWidth * look.columnWidth;
        float ch = cellWidth * look.columnHeight;

        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE); // additive light

        // 1. Cell light: a soft diamond over the whole tile, flattened by poolFlatness.
        if (look.cellLightAlpha > 0f) {
            tint(batch, shine, look.cellLightAlpha * alpha);
            // Cell light always spans one cell width, independent of poolWidth.
            batch.draw(getDiamond(), x - cellWidth / 2f, y - cellWidth * look.poolFlatness / 2f, cellWidth, cellWidth * look.poolFlatness);
        }

        // 2. Pool: a soft round halo centered on the foot.
        tint(batch, shine, look.poolAlpha * pulse * alpha);
        batch.draw(getRound(), x - pw / 2f, y - ph / 2f, pw, ph);

        // 3. Column rising from the foot.
        tint(batch, shine, look.columnAlpha * pulse * alpha);
        // Only the column's bottom edge is anchored at the foot; it rises by ch.
        batch.draw(getColumn(), x - cw / 2f, y, cw, ch);

        // 4. Ring in the main team color, normally blended and flattened by poolFlatness.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        float rw = cellWidth * look.ringWidth;
        float rh = rw * look.poolFlatness;
        // The ring is not pulsed; it follows only the actor alpha.
        tint(batch, team, alpha);
        batch.draw(getRing(), x - rw / 2f, y - rh / 2f, rw, rh);
    }

    private void drawBulb(Batch batch, float alpha, float pulse) {
        float x = getX(); // cellFoot
        float y = getY();
        float ls = cellWidth * look.lensSize;
        float lx = x + lensX; // lens world position, riding the footprint
        float ly = y + lensY;
        // Flicker: two incommensurate waves keep the spark in constant small motion.
        float flicker = 1f - look.flickerDepth * (0.5f + 0.25f * (float) Math.sin(time * 31f + phase)
                + 0.25f * (float) Math.sin(time * 13.7f + 2f * phase));

        // 1. Additive halo in the shine color around the lens.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        tint(batch, shine, look.sparkAlpha * pulse * flicker * alpha);
        // The halo is twice the lens size, centered on the lens.
        batch.draw(getRound(), lx - ls, ly - ls, ls * 2f, ls * 2f);

        // 2. Core in the main team color, normally blended.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        tint(batch, team, alpha);
        batch.draw(getRound(), lx - ls / 2f, ly - ls / 2f, ls, ls);

        // 3. Hot white center, slightly above the core's middle.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        // The center keeps at least 60% of its brightness at the bottom of the swell.
        batch.setColor(1f, 1f, 1f, look.sparkAlpha * (0.6f + 0.4f * pulse) * flicker * alpha);
        // Diameter is ls / 2.5, centered ls / 8 above the lens: with ls = 20 it is 8 wide and 2.5
        // higher.
        batch.draw(getRound(), lx - ls / 5f, ly - ls / 5f + ls / 8f, ls / 2.5f, ls / 2.5f);

        // 4. Two crossed white glints, slowly turning.
        float gl = cellWidth * look.glintLength * flicker;
        // Glint thickness is one eighth of its length.
        float gt = gl / 8f;
        float turn = 12f * (float) Math.sin(time * 0.4f + phase);
        batch.setColor(1f, 1f, 1f, look.sparkAlpha * 0.8f * flicker * alpha);
        for (float angle : new float[]{45f + turn, -45f + turn}) {
            // The origin at half size makes each glint rotate around the lens; angles are in
            // degrees.
            batch.draw(getStreak(), lx - gl / 2f, ly - gt / 2f, gl / 2f, gt / 2f, gl, gt, 1f, 1f, angle);
        }
    }

    private static void tint(Batch batch, Color c, float a) {
        // Clamped because a Look alpha times pulse and flicker is not bounded by 1.
        batch.setColor(c.r, c.g, c.b, Math.max(0f, Math.min(1f, a)));
    }
}
