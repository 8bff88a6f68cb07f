package com.elnezo.gbd.client.lobby.shop;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.elnezo.gbd.client.common.FlickerShadow;
import com.elnezo.gbd.client.common.LampLight;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;
import com.elnezo.gbd.shared.logic.GbdGameLogic;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The shop room: one still picture, the shopkeeper playing his clip, and the items for sale
 * with their price tags, lamps and shadows, all placed from layout.json.
 * <p>
 * Buying is asked of the listener, which answers yes or no; the room only plays the keeper's
 * answer. The coin pile and its count are drawn by the room itself.
 */
public class ShopRoom extends Group implements Disposable {

    /**
     * The still picture must be exactly this size. Every layout coordinate is in this space, with
     * y counted from the top.
     */
    public static final int WIDTH = 1376;
    public static final int HEIGHT = 768;

    /**
     * Asked when an item is tapped.
     */
    public interface Listener {
        /**
         * A purchase of the item was asked for. True: the keeper plays "ask_money"; false: he
         * plays "no".
         */
        boolean onBuy(GbdEntityType item);
    }

    /**
     * The items the layout has to place.
     */
    private static final GbdEntityType[] FOR_SALE = {
            GbdEntityType.CLUB,
            GbdEntityType.CROSSBOW,
            GbdEntityType.HELMET,
            GbdEntityType.SHIELD,
            GbdEntityType.LANTERN,
            GbdEntityType.MORTAR,
    };

    /**
     * Color of the coin count next to the pile.
     */
    private static final Color COIN_TEXT = new Color(1f, 0.93f, 0.75f, 1f);

    /**
     * Left edge of the coin pile.
     */
    private static final float PILE_X = 520;

    /**
     * Y of the coin pile, counted from the top like the picture.
     */
    private static final float PILE_Y = 686;

    private static final float COIN_SIZE = 46;

    /// Coins in one stack; the next coin starts a new column to the right.
    private static final int COINS_PER_STACK = 5;

    /**
     * The price's ink: affordable / too expensive.
     */
    private static final Color PRICE_OK = new Color(0.22f, 0.12f, 0.06f, 1f);
    private static final Color PRICE_NO = new Color(0.62f, 0.12f, 0.08f, 1f);

    /**
     * Tint of an item the coins can't buy.
     */
    private static final Color ITEM_DIM = new Color(0.72f, 0.72f, 0.72f, 1f);

    private final Listener listener;

    private final ShopKeeperClip clip;

    private final TextureRegion coinRegion;

    private final java.util.Map<GbdEntityType, TextureRegion> itemRegions =
            new java.util.EnumMap<>(GbdEntityType.class);
    /**
     * Every copy's image, per item type.
     */
    private final java.util.Map<GbdEntityType, java.util.List<Image>> itemImages =
            new java.util.EnumMap<>(GbdEntityType.class);

    private final java.util.Map<GbdEntityType, Label> priceLabels =
            new java.util.EnumMap<>(GbdEntityType.class);

    private final com.badlogic.gdx.scenes.scene2d.Group glows =
            new com.badlogic.gdx.scenes.scene2d.Group();
    /**
     * The shadows, in a group of their own.
     */
    private final com.badlogic.gdx.scenes.scene2d.Group shadows =
            new com.badlogic.gdx.scenes.scene2d.Group();

    private final java.util.List<LampLight> lamps = new java.util.ArrayList<LampLight>();

    /**
     * Every shadow in the room, as its parameters - the actors are built once all lamps are,
     * so each can find the lamp nearest to it.
     */
    private final java.util.List<float[]> shadowSpecs = new java.util.ArrayList<float[]>();

    private final java.util.List<FlickerShadow> shadowActors = new java.util.ArrayList<FlickerShadow>();

    /**
     * The coin pile.
     */
    private final Group coins = new Group();

    /**
     * The price tags, drawn over the items.
     */
    private final Group tags = new Group();

    private final Label coinLabel;

    private final BitmapFont font;

    /**
     * One style for every price.
     */
    private final Label.LabelStyle priceStyle;

    /**
     * Every texture loaded, for dispose.
     */
    private final java.util.List<Texture> textures = new java.util.ArrayList<Texture>();

    private float[] tagKnot;
    private float[] tagText;
    private float[] tagRope;
    private float tagWidth;

    private Map<GbdEntityType, Integer> owned = new EnumMap<>(GbdEntityType.class);

    private int coinCount;

    public ShopRoom(ShopRoomArt art, Listener listener) {
        this.listener = listener;
        setSize(WIDTH, HEIGHT);
        // Keeps the transform on so the scale set by fitCover and fitContain applies to every
        // child.
        setTransform(true);

        Texture still = new Texture(art.still);
        textures.add(still);
        if (still.getWidth() != WIDTH || still.getHeight() != HEIGHT) {
            throw new IllegalArgumentException("The shop picture is "
                    + still.getWidth() + "x" + still.getHeight() + ", the room needs "
                    + WIDTH + "x" + HEIGHT);
        }
        Image background = new Image(still);
        background.setTouchable(Touchable.disabled);  // the room has no buttons of its own
        addActor(background);

        // Gets the room height so the box, given in picture coords, can be flipped to GDX's y.
        clip = new ShopKeeperClip(art.keysJson, HEIGHT);
        clip.setTouchable(Touchable.disabled);
        addActor(clip);

        /**
         * Shadows above the keeper, in a group of their own.
         */
        shadows.setTouchable(Touchable.disabled);
        shadows.setTransform(false);
        // Draw order is add order: still, keeper, shadows, items, glows, tags, coins, count.
        // Shadow actors added to this group later still draw here, under every item.
        addActor(shadows);

        /**
         * The price font, scaled to a 26 px line height.
         */
        font = new BitmapFont(art.priceFont);
        // The scale is 26 over the font's line height. For example, a 52 px line gives 0.5.
        font.getData().setScale(26f / font.getLineHeight());
        priceStyle = new Label.LabelStyle(font, Color.WHITE);

        TextureRegion tag = load(art.tag);
        coinRegion = load(art.coin);

        /**
         * Glows and tags in untransformed groups of their own.
         */
        glows.setTransform(false);
        glows.setTouchable(Touchable.disabled);
        // Tags stay touchable; they share their item's tap listener.
        tags.setTransform(false);

        // The layout: the counter's top, the tags' anatomy, and then the items
        var layout = new JsonReader().parse(art.layout);
        float counterTop = layout.getFloat("counterTop");
        var tagSpec = layout.get("tag");
        tagKnot = tagSpec.get("knot").asFloatArray();
        tagText = tagSpec.get("text").asFloatArray();
        tagRope = tagSpec.get("rope").asFloatArray();
        tagWidth = tagSpec.getFloat("width");

        // Items are added in layout order, so later entries draw over earlier ones.
        for (var e = layout.get("items").child; e != null; e = e.next) {
            addForSale(e, counterTop, art, tag);
        }
        addActor(glows);  // after the items

        /**
         * A fixed shadow by the coin pile, lit by the nearest lamp like the others.
         */
        shadowSpecs.add(new float[] {630.032f, y(PILE_Y) + 4f, 303.6f, 52.899998f, 0.7f, 0.5f});
        // The pile shadow is always in this list, so the layout needs at least one glow even if no
        // item casts a shadow.
        for (var sp : shadowSpecs) {
            if (lamps.isEmpty()) {
                throw new IllegalArgumentException("The layout has shadows but no lamp"
                        + " (glow): " + art.layout);
            }
            // Picks the nearest lamp by straight distance. On a tie, the earlier lamp wins because
            // the test is strict.
            LampLight near = lamps.get(0);
            for (LampLight l : lamps) {
                var dl = Math.hypot(l.getX() - sp[0], l.getY() - sp[1]);
                var dn = Math.hypot(near.getX() - sp[0], near.getY() - sp[1]);
                if (dl < dn) {
                    near = l;
                }
            }
            FlickerShadow fs = new FlickerShadow(near, sp[0], sp[1],
                    sp[2], sp[3], sp[4], sp[5]);
            shadows.addActor(fs);
            shadowActors.add(fs);
        }

        addActor(tags);  // over the items

        // Every item for sale has to be in the layout
        for (GbdEntityType g : FOR_SALE) {
            if (!itemImages.containsKey(g)) {
                throw new IllegalArgumentException("The layout has no entry for "
                        + g + ": " + art.layout);
            }
        }

        // The coin pile, filled by setCoins
        coins.setTouchable(Touchable.disabled);
        addActor(coins);

        coinLabel = new Label("", new Label.LabelStyle(font, COIN_TEXT));
        // Label font scale multiplies the 26 px scale already on the font, giving about a 47 px
        // line.
        coinLabel.setFontScale(1.8f);
        coinLabel.setPosition(753.86395f, y(PILE_Y) - 2f);
        coinLabel.setTouchable(Touchable.disabled);
        addActor(coinLabel);

        // Must come after the layout check, since setCoins reads every FOR_SALE image and price
        // label.
        setCoins(0);
    }

    /**
     * Loads a texture and remembers it for dispose.
     */
    private TextureRegion load(FileHandle file) {
        TextureRegion r = TrimmedTexture.load(file);
        textures.add(r.getTexture());
        return r;
    }

    /**
     * Places one layout entry: the item's copies, their lamps and shadows, and its tag.
     */
    private void addForSale(JsonValue e, float counterTop, ShopRoomArt art, TextureRegion tag) {
        // An unknown type name throws IllegalArgumentException.
        GbdEntityType type = GbdEntityType.valueOf(e.getString("type"));

        // The price comes from the game logic
        Integer price = GbdGameLogic.itemPrices.get(type);
        if (price == null) {
            throw new IllegalStateException("No price for " + type);
        }
        if (!art.items.containsKey(type)) {
            throw new IllegalArgumentException("No image for " + type);
        }
        if (itemImages.containsKey(type)) {
            throw new IllegalArgumentException("Two layout entries for " + type);
        }
        TextureRegion full = load(art.items.get(type));
        itemRegions.put(type, full);

        float x = e.getFloat("x");
        float base = e.getFloat("base");
        float height = e.getFloat("height");
        // Copies are spread evenly about x. For example, count 3 with step 40 puts them at x - 40,
        // x and x + 40; count 2 puts them at x - 20 and x + 20. Count 0 places nothing, and addTag
        // then fails.
        int count = e.getInt("count");
        float step = e.getFloat("step", 0);

        float tilt = e.getFloat("tilt", 0);
        boolean behind = e.getBoolean("behind", false);
        boolean flip = e.getBoolean("flip", false);
        float lean = e.getFloat("lean", 0);
        JsonValue glow = e.get("glow");
        JsonValue shadow = e.get("shadow");
        if (behind && flip) {
            throw new IllegalArgumentException("behind and flip together are not supported: " + type);
        }
        /**
         * The width keeps the image's aspect at the layout's height.
         */
        float width = height * full.getRegionWidth() / full.getRegionHeight();

        /**
         * One listener shared by all copies of the item and its tag.
         */
        ClickListener tap = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float cx, float cy) {
                tap(type);
            }
        };

        JsonValue tagJson = e.get("tag");
        java.util.List<Image> images = new java.util.ArrayList<Image>();
        for (int i = 0; i < count; i++) {
            float cx = x + (i - (count - 1) / 2f) * step;

            /**
             * Behind the counter: only the part above the counter's top is shown.
             */
            TextureRegion r = full;
            float h = height;
            if (behind && base > counterTop) {
                // Coords are from the top, so base > counterTop means the base is hidden. For
                // example, with base 500, height 100 and counterTop 450, the top is at 400, and
                // (450 - 400) / 100 = 0.5 is visible.
                float visible = Math.max(0, Math.min(1, (counterTop - (base - height)) / height));
                r = new TextureRegion(full);
                // Keeps the top rows of the image. The region never drops below 1 px, while h may
                // reach 0.
                r.setRegionHeight(Math.max(1, Math.round(full.getRegionHeight() * visible)));
                h = height * visible;
            }
            Image item = new Image(r);
            item.setSize(width, h);
            // A cropped copy stands on the counter's top.
            float bottom = (behind && base > counterTop) ? counterTop : base;
            /**
             * Copies lean alternately by the tilt.
             */
            float angle = lean + (tilt != 0 ? (i % 2 == 0 ? 1 : -1) * tilt : 0);
            if (flip) {
                /**
                 * Upside down, turned about its top edge.
                 */
                item.setOrigin(width / 2, h);
                // The top edge is placed at the base and turned 180 degrees about it. The copy
                // then fills the span from the base up, upside down.
                item.setPosition(cx - width / 2, y(bottom) - h);
                item.setRotation(180 + angle);
            } else {
                item.setOrigin(width / 2, 0);
                item.setPosition(cx - width / 2, y(bottom));
                item.setRotation(angle);
            }
            item.addListener(tap);
            addActor(item);
            images.add(item);

            if (glow != null) {
                // a lamp above the copy's base, sized by the item's height
                var lamp = new LampLight(cx, y(base) + glow.getFloat("y") * height,
                        glow.getFloat("radius") * height,
                        glow.getFloat("strength"));
                glows.addActor(lamp);
                lamps.add(lamp);
            }

            if (shadow != null) {
                // a shadow at the copy's visible bottom
                shadowSpecs.add(new float[] {cx,
                        y(behind && base > counterTop ? counterTop : base),
                        width * shadow.getFloat("w"),
                        height * shadow.getFloat("h"),
                        shadow.getFloat("strength"),
                        shadow.getFloat("reach")});
            }
        }
        itemImages.put(type, images);

        addTag(tagJson, price, type, tag, tap, images, height);
    }

    /**
     * One price tag, hung from the layout's point on one copy of the item.
     */
    private void addTag(JsonValue t, int price, GbdEntityType type, TextureRegion tag,
            ClickListener tap, java.util.List<Image> images, float itemHeight) {
        float[] at = t.get("at").asFloatArray();
        // The copy defaults to 0. An index beyond count throws.
        Image item = images.get(t.getInt("copy", 0));
        // the layout's point is in fractions of the item; convert it to room coords
        var knot = item.localToParentCoordinates(new com.badlogic.gdx.math.Vector2(
                at[0] * item.getWidth(), item.getHeight() - at[1] * itemHeight));

        float scale = t.getFloat("scale", 1f);
        int W = tag.getRegionWidth();
        int H = tag.getRegionHeight();
        // The rope fractions are from the tag's top. For example, H 200 with rope [0.3, 0.5] gives
        // cut0 60 and cut1 100, and the cut tag is 160 * s tall.
        int cut0 = Math.round(tagRope[0] * H);
        int cut1 = Math.round(tagRope[1] * H);
        // For example, tagWidth 80, scale 1 and W 160 give s 0.5.
        float s = tagWidth * scale / W;  // one scale for the whole tag

        /**
         * The tag without the band between cut0 and cut1: its bottom part and its top part.
         */
        Group g = new Group();
        g.setSize(W * s, (H - cut1) * s + cut0 * s);
        Image bottom = new Image(new TextureRegion(tag, 0, cut1, W, H - cut1));
        bottom.setBounds(0, 0, W * s, (H - cut1) * s);
        Image top = new Image(new TextureRegion(tag, 0, 0, W, cut0));
        top.setBounds(0, (H - cut1) * s, W * s, cut0 * s);
        g.addActor(bottom);
        g.addActor(top);

        Label label = new Label(String.valueOf(price), priceStyle);
        // the writing scales with the tag
        label.setFontScale(1.4f * scale);
        label.setAlignment(Align.center);
        label.setColor(PRICE_OK);
        // the text's centre, shifted by the band that was cut out
        float textY = g.getHeight() - (tagText[1] * H - (cut1 - cut0)) * s;
        // A square box W * s wide, centred on the text point.
        label.setSize(W * s, W * s);
        label.setPosition(tagText[0] * W * s - W * s / 2, textY - W * s / 2);
        label.setTouchable(Touchable.disabled);
        g.addActor(label);

        // The tag swings about its knot
        float kx = tagKnot[0] * W * s;
        float ky = g.getHeight() - tagKnot[1] * H * s;
        g.setOrigin(kx, ky);
        g.setRotation(t.getFloat("swing", 0));
        // The swing turns about the knot, and the knot sits on the item's point, so the tag keeps
        // hanging from it.
        g.setPosition(knot.x - kx, knot.y - ky);
        g.addListener(tap);
        // An "under" tag is drawn in the room's own layer, below the tag layer
        if (t.getBoolean("under", false)) {
            addActor(g);
        } else {
            tags.addActor(g);
        }

        priceLabels.put(type, label);
    }

    /**
     * Scale to cover w x h, centred.
     */
    public void fitCover(float w, float h) {
        // For example, 1920x1080 gives scale 1.406, a width of 1935 and x -7.5; the edges are
        // cropped.
        float scale = Math.max(w / WIDTH, h / HEIGHT);
        setScale(scale);
        setPosition((w - WIDTH * scale) / 2, (h - HEIGHT * scale) / 2);
    }

    /**
     * Scale to fit inside the given rectangle, centred.
     */
    public void fitContain(float x, float y, float w, float h) {
        // For example, 1920x1080 gives scale 1.395, a height of about 1071.6 and y offset about
        // 4.2.
        float scale = Math.min(w / WIDTH, h / HEIGHT);
        setScale(scale);
        setPosition(x + (w - WIDTH * scale) / 2, y + (h - HEIGHT * scale) / 2);
    }

    /**
     * A tapped item: the listener decides, the keeper plays the answer.
     */
    public void tap(GbdEntityType type) {
        // The answer interrupts any move playing and starts from its first frame.
        clip.play(listener.onBuy(type) ? "ask_money" : "no");
    }

    private static Image fit(TextureRegion r, float maxW, float maxH) {
        float s = Math.min(maxW / r.getRegionWidth(), maxH / r.getRegionHeight());
        Image img = new Image(r);
        img.setSize(r.getRegionWidth() * s, r.getRegionHeight() * s);
        return img;
    }

    /**
     * Picture y (from the top) to GDX y (from the bottom).
     */
    private static float y(float yFromTop) {
        return HEIGHT - yFromTop;
    }

    public int getCoins() {
        return coinCount;
    }

    public void setOwned(Map<GbdEntityType, Integer> counts) {
        // The entries are copied, so later changes to the caller's map don't show here.
        owned = new EnumMap<GbdEntityType, Integer>(GbdEntityType.class);
        owned.putAll(counts);
    }

    /**
     * Shows 0..20 coins on the pile and marks which items they can buy.
     */
    public void setCoins(int count) {
        // With 5 per stack, 20 coins make 4 stacks.
        if (count < 0 || count > 20) {
            throw new IllegalArgumentException("Coins: " + count);
        }
        coinCount = count;
        coinLabel.setText(String.valueOf(count));

        coins.clearChildren();
        float coinW = 59.8f;
        float coinH = coinW * coinRegion.getRegionHeight() / coinRegion.getRegionWidth();
        for (int i = 0; i < count; i++) {
            int stack = i / COINS_PER_STACK;
            int level = i % COINS_PER_STACK;
            Image coin = new Image(coinRegion);
            coin.setSize(coinW, coinH);
            coin.setOrigin(Align.center);
            // a small fixed tilt per coin
            coin.setRotation((i * 53) % 9 - 4);
            // and a small fixed sideways jitter
            float jitter = ((i * 37) % 7 - 3) * 0.6f;
            // Stacks overlap, 0.92 of a coin apart, and each level rises by 30% of a coin's
            // height. For example, i = 7 is stack 1, level 2.
            coin.setPosition(PILE_X + stack * coinW * 0.92f + jitter,
                    y(PILE_Y) - coinH * 0.5f + level * coinH * 0.30f);
            coins.addActor(coin);
        }

        for (GbdEntityType g : FOR_SALE) {
            // Every FOR_SALE type got a price and images in the constructor, so nothing here is
            // null.
            boolean ok = GbdGameLogic.itemPrices.get(g) <= count;
            for (Image item : itemImages.get(g)) {
                item.setColor(ok ? Color.WHITE : ITEM_DIM);
            }
            priceLabels.get(g).setColor(ok ? PRICE_OK : PRICE_NO);
        }
    }

    @Override
    public void dispose() {
        // The textures list holds the still, tag, coin and every item image.
        clip.dispose();
        for (LampLight l : lamps) {
            l.dispose();
        }
        for (FlickerShadow fs : shadowActors) {
            fs.dispose();
        }
        font.dispose();
        for (Texture t : textures) {
            t.dispose();
        }
    }
}
