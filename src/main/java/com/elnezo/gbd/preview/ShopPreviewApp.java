/*
 * Runs the shop room, or the training room when shop.room=training, in a desktop libGDX window
 * configured through system properties. main reads the window size from shop.mockup and starts the
 * app. create builds a Stage holding the chosen room and a cave frame, then reads the screenshot,
 * tap, coin and ownership settings. Each render call advances the stage, can lay out and paint an
 * app-layout mockup around it, and at frame shotFrame saves the back buffer as a PNG and exits. As
 * the ShopRoom listener, onBuy debits the coin count, bumps the owned map and pushes both back
 * into the room.
 */
package com.elnezo.gbd.preview;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.elnezo.gbd.client.common.CaveFrame;
import com.elnezo.gbd.client.lobby.shop.ShopRoom;
import com.elnezo.gbd.client.lobby.shop.ShopRoomArt;
import com.elnezo.gbd.client.lobby.training.TrainingRoom;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;
import com.elnezo.gbd.shared.logic.GbdGameLogic;

import java.util.EnumMap;
import java.util.Map;

/**
 * Desktop preview for the shop room (or the training room with
 * shop.room=training). shop.screenshot=path saves a screenshot and exits;
 * shop.tap="CLUB,HELMET" taps those items once early on.
 */
public class ShopPreviewApp extends ApplicationAdapter implements ShopRoom.Listener {

    /**
     * Coin count used by create when shop.coins is absent, and again whenever R is pressed.
     */
    private static final int START_COINS = 8;
    private Stage stage;
    private ShopRoom room;
    private int coins;
    /**
     * Item counts shared with the room. Every change is followed by setOwned, so the room always
     * sees the current map.
     */
    private final Map<GbdEntityType, Integer> owned = new EnumMap<>(GbdEntityType.class);
    /**
     * Rendered frames, compared against shotFrame and the fixed tap frame 5.
     */
    private int frame;
    private String screenshot;
    private int shotFrame;
    private String tapSpec;

    // shop.mockup=WxH: emulate the app layout (top menu bar, cave frame,
    // bottom bar)
    private static int[] mockup;
    /**
     * Created only in mockup mode, and used only by the overlay and bar drawing.
     */
    private com.badlogic.gdx.graphics.glutils.ShapeRenderer shapes;
    private com.badlogic.gdx.graphics.g2d.SpriteBatch batch;
    private com.badlogic.gdx.graphics.g2d.BitmapFont font;
    /**
     * Recomputed by layoutMockup every frame: b* is the bottom bar, r* is the room area from
     * GbdSetupGeometry, and btnW/btnH are the top-bar button size.
     */
    private float bx, by, bw, bh, rx, ry, rw, rh, btnH, btnW;
    /**
     * A non-null value marks training mode; render and dispose branch on it.
     */
    private com.elnezo.gbd.client.lobby.training.TrainingRoom trainingRoom;
    private CaveFrame caveFrame;

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("GBD shop room preview");
        // Parses "WxH", so the default gives {1200, 540}. A value without an x leaves wh with one
        // element and wh[1] throws.
        String[] wh = System.getProperty("shop.mockup", "1200x540").split("x");
        mockup = new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
        config.setWindowedMode(mockup[0], mockup[1]);
        config.setForegroundFPS(60);
        new Lwjgl3Application(new ShopPreviewApp(), config);
    }

    /** Preview of the training room (shop.room=training). */
    private void createTraining() {
        // desktop path resolution for the assets
        com.elnezo.gain.shared.GainSharedResources.AssetsRoot = "../assets/";
        com.elnezo.gain.client.gdx.GdxUtils.instance.registerSymbolicDir(
                "__ASSETS__", com.elnezo.gain.shared.GainSharedResources.AssetsRoot);
        com.badlogic.gdx.scenes.scene2d.ui.Skin skin = new com.badlogic.gdx.scenes.scene2d.ui.Skin(
                com.badlogic.gdx.Gdx.files.local("../assets/core/ui/uiskin.json"));
        com.badlogic.gdx.graphics.g2d.BitmapFont font =
                new com.badlogic.gdx.graphics.g2d.BitmapFont(
                        com.badlogic.gdx.Gdx.files.local("../assets/core/ui/aschen.fnt"));
        // Scales the font so one line is 56 units tall; a line height of 28 gives scale 2.
        font.getData().setScale(56f / font.getLineHeight());
        // With a mockup, ScreenViewport makes units equal window pixels, so layoutMockup can scale
        // and place the room itself; otherwise FitViewport letterboxes a fixed 1376x768 world.
        stage = new Stage(mockup != null
                ? new com.badlogic.gdx.utils.viewport.ScreenViewport()
                : new com.badlogic.gdx.utils.viewport.FitViewport(1376, 768));
        if (mockup != null) {
            shapes = new com.badlogic.gdx.graphics.glutils.ShapeRenderer();
            batch = new com.badlogic.gdx.graphics.g2d.SpriteBatch();
            // Kept for the overlay labels, which reset its scale each frame.
            this.font = font;
        }
        com.badlogic.gdx.Gdx.input.setInputProcessor(stage);
        trainingRoom = new TrainingRoom(
                com.badlogic.gdx.Gdx.files.local("../assets/core/training"), font,
                skin.get("gbdGoblinName",
                        com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle.class),
                new TrainingRoom.Listener() {
                    @Override
                    public void onFlag(int index) {
                        com.badlogic.gdx.Gdx.app.log("SHOP", "flag " + index);
                    }

                    @Override
                    public void onSymbol() {
                        com.badlogic.gdx.Gdx.app.log("SHOP", "symbol");
                    }

                    @Override
                    public void onBadgeColor(int index) {
                        com.badlogic.gdx.Gdx.app.log("SHOP", "badge color " + index);
                    }
                });
        stage.addActor(trainingRoom);
        attachCaveFrame();
        // Final copy so the anonymous builder listener can refresh the room.
        final TrainingRoom r = trainingRoom;
        // preview goblin, its number from shop.goblin
        com.elnezo.gbd.shared.entities.GoblinBuilder b =
                new com.elnezo.gbd.shared.entities.GoblinBuilder(
                        Integer.parseInt(System.getProperty("shop.goblin", "7")), "Preview",
                        new com.elnezo.gbd.shared.entities.GoblinBuilder.BuilderListener() {
                            @Override
                            public void changed(
                                    com.elnezo.gbd.shared.entities.GoblinBuilder builder) {
                                // Each builder change redraws the room's goblin.
                                r.refresh();
                            }
                        });
        trainingRoom.show(b);
        // two flags already raised
        trainingRoom.setFlag(0, new com.badlogic.gdx.graphics.Color(0.78f, 0.12f, 0.12f, 1f),
                "redhammer", com.badlogic.gdx.graphics.Color.GOLD);
        trainingRoom.setFlag(1, new com.badlogic.gdx.graphics.Color(0.10f, 0.18f, 0.55f, 1f),
                "bluestar", com.badlogic.gdx.graphics.Color.WHITE);
        // No tap or coin properties are read here; the training path supports only the screenshot.
        screenshot = System.getProperty("shop.screenshot");
        shotFrame = Integer.parseInt(System.getProperty("shop.shotFrame", "60"));
    }

    @Override
    public void create() {
        // Returning here leaves room null, which is why render, layoutMockup and dispose test
        // trainingRoom or room before use.
        if ("training".equals(System.getProperty("shop.room"))) {
            createTraining();
            return;
        }
        // the preview reads the artool's generated assets directly
        FileHandle artool = Gdx.files.local(
                System.getProperty("shop.artool", "../../gen/artool/assets"));
        ShopRoomArt art = new ShopRoomArt();
        art.still = artool.child("concept/shop/shop_1793657735145.jpg");
        art.keysJson = artool.child("clips/shopkeeper/keys/keys.json");
        art.layout = artool.child("layouts/shop.json");
        art.glowEffect = Gdx.files.local("../assets/core/img/light.p");
        art.glowImages = Gdx.files.local("../assets/core/img");
        // partImage resolves each art piece through its part.json rather than a fixed file name.
        art.tag = partImage(artool, "price_tag_blank");
        art.coin = partImage(artool, "coin_flat");
        art.priceFont = Gdx.files.local("../assets/core/ui/aschen.fnt");
        art.items.put(GbdEntityType.CLUB, partImage(artool, "club"));
        art.items.put(GbdEntityType.CROSSBOW, partImage(artool, "crossbow"));
        art.items.put(GbdEntityType.HELMET, partImage(artool, "helmet"));
        art.items.put(GbdEntityType.SHIELD, partImage(artool, "shield"));
        art.items.put(GbdEntityType.LANTERN, partImage(artool, "lantern"));
        art.items.put(GbdEntityType.MORTAR, partImage(artool, "mortar"));

        stage = new Stage(mockup != null
                ? new com.badlogic.gdx.utils.viewport.ScreenViewport()
                : new FitViewport(1376, 768));
        if (mockup != null) {
            shapes = new com.badlogic.gdx.graphics.glutils.ShapeRenderer();
            batch = new com.badlogic.gdx.graphics.g2d.SpriteBatch();
            font = new com.badlogic.gdx.graphics.g2d.BitmapFont(art.priceFont);
            // barArt is set only in mockup mode, so drawBar draws only then.
            this.barArt = art;
        }
        Gdx.input.setInputProcessor(stage);
        room = new ShopRoom(art, this);
        stage.addActor(room);
        attachCaveFrame();
        screenshot = System.getProperty("shop.screenshot");
        shotFrame = Integer.parseInt(System.getProperty("shop.shotFrame", "60"));
        tapSpec = System.getProperty("shop.tap");
        // Must run after room exists, because reset pushes coins and the cleared map into it.
        reset(Integer.parseInt(System.getProperty("shop.coins", String.valueOf(START_COINS))));
        // shop.owned=CLUB:2,HELMET:1 - items owned at start
        String ownedSpec = System.getProperty("shop.owned");
        // "CLUB:2,HELMET:1" yields {CLUB=2, HELMET=1}. Each entry needs a colon and a valid enum
        // name, otherwise parsing throws. This is applied after reset, which would otherwise clear
        // it.
        if (ownedSpec != null && !ownedSpec.isEmpty()) {
            for (String kv : ownedSpec.split(",")) {
                String[] p = kv.split(":");
                owned.put(GbdEntityType.valueOf(p[0]), Integer.parseInt(p[1]));
            }
            room.setOwned(owned);
        }
    }

    /**
     * Reads parts/<part>/part.json and returns the sibling file named by its active_version
     * string, so for "club" that is parts/club/<active_version>.
     */
    private static FileHandle partImage(FileHandle artool, String part) {
        FileHandle dir = artool.child("parts/" + part);
        return dir.child(new com.badlogic.gdx.utils.JsonReader()
                .parse(dir.child("part.json")).getString("active_version"));
    }

    /**
     * Replaces the coin total and empties the owned map, then syncs both to the room.
     */
    private void reset(int newCoins) {
        coins = newCoins;
        owned.clear();
        room.setCoins(coins);
        room.setOwned(owned);
    }

    @Override
    public boolean onBuy(GbdEntityType type) {
        int price = GbdGameLogic.itemPrices.get(type);
        if (price > coins) {
            Gdx.app.log("SHOP", "cannot buy " + type + ": " + price + " > " + coins + " coins");
            return false;
        }
        coins = coins - price;
        Integer n = owned.get(type);
        // The first purchase stores 1; later ones add 1 to the stored count.
        owned.put(type, n == null ? 1 : n + 1);
        room.setCoins(coins);
        room.setOwned(owned);
        Gdx.app.log("SHOP", "bought " + type + " for " + price + ", coins left " + coins);
        return true;
    }

    /**
     * Tries ../assets first, then assets, for the two usual working directories. If neither
     * exists, no frame is added and caveFrame stays null, which layoutMockup checks.
     */
    private void attachCaveFrame() {
        FileHandle themeDir = Gdx.files.local("../assets/core/theme/cave");
        if (!themeDir.exists()) themeDir = Gdx.files.local("assets/core/theme/cave");
        if (themeDir.exists()) {
            caveFrame = CaveFrame.fromTheme(themeDir);
            stage.addActor(caveFrame);
            // Sizes the frame from the viewport's world size at creation; in mockup mode
            // layoutMockup refits it each frame to the window.
            caveFrame.fit(new com.elnezo.gbd.client.lobby.GbdSetupGeometry(
                    new com.elnezo.gain.infra.GainDimension(
                            (int) stage.getViewport().getWorldWidth(),
                            (int) stage.getViewport().getWorldHeight())).frame);
        }
    }

    @Override
    public void resize(int width, int height) {
        // true recentres the camera so world origin maps to the viewport's bottom-left.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void render() {
        // Training mode skips the keyboard and the taps. Because of the &&, frame is only
        // incremented when a screenshot is requested.
        if (trainingRoom != null) {
            ScreenUtils.clear(0, 0, 0, 1);
            stage.act(Gdx.graphics.getDeltaTime());
            if (mockup != null) layoutMockup();
            stage.draw();
            if (mockup != null) drawMockupOverlay();
            if (screenshot != null && ++frame == shotFrame) {
                save(screenshot);
                Gdx.app.exit();
            }
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.SPACE)) {
            // add coins, capped at 20
            coins = Math.min(20, coins + 3);
            room.setCoins(coins);
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.R)) {
            reset(START_COINS);
        }
        ScreenUtils.clear(0, 0, 0, 1);
        stage.act(Gdx.graphics.getDeltaTime());
        // Layout runs before draw, so this frame already uses the new scale and position.
        if (mockup != null) layoutMockup();
        stage.draw();
        if (mockup != null) drawMockupOverlay();
        // Counted before the checks below, so the first rendered frame is 1.
        frame++;
        // shop.tap: tap the listed items once, at frame 5
        if (tapSpec != null && frame == 5) {
            for (String t : tapSpec.split(",")) {
                room.tap(GbdEntityType.valueOf(t));
            }
        }
        if (screenshot != null && frame == shotFrame) {
            save(screenshot);
            Gdx.app.exit();
        }
    }

    // ---- app-layout mockup --------------------------------------------------

    /** Places the rooms and the cave frame per GbdSetupGeometry for the window
     *  size; the room scales to fit its area. */
    private void layoutMockup() {
        float w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        // At least 48 px or 7.5% of the height; at 540 high, 40.5 rounds up to the 48 floor. The
        // width is capped at 180 or 45% of the window width, so 1200 wide gives 180.
        btnH = Math.max(48f, h * 0.075f);
        btnW = Math.min(w * 0.45f, 180f);
        com.elnezo.gbd.client.lobby.GbdSetupGeometry g =
                new com.elnezo.gbd.client.lobby.GbdSetupGeometry(
                        new com.elnezo.gain.infra.GainDimension((int) w, (int) h));
        rx = g.roomX; ry = g.roomY; rw = g.roomW; rh = g.roomH;
        // bar: full-width band below the room area
        bx = 0; by = 0; bw = w; bh = ry;
        // Uniform scale fitting the 1376x768 room into its area, centred. With rw=1100 and rh=400,
        // s=min(0.80, 0.52)=0.52, giving a 716x400 room shifted right by about 192.
        float s = Math.min(rw / 1376f, rh / 768f);
        float roomW = 1376f * s, roomH = 768f * s;
        float roomX = rx + (rw - roomW) / 2f, roomY = ry + (rh - roomH) / 2f;
        if (room != null) {
            room.setScale(s);
            room.setPosition(roomX, roomY);
        }
        if (trainingRoom != null) {
            trainingRoom.setScale(s);
            trainingRoom.setPosition(roomX, roomY);
        }
        if (caveFrame != null) caveFrame.fit(g.frame);
    }

    private void drawMockupOverlay() {
        float w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        // Used only for the log line below.
        float s = room != null ? room.getScaleX() : (trainingRoom != null ? trainingRoom.getScaleX() : 1);
        Gdx.gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_BLEND);
        // The overlay draws in window pixels, independent of the stage camera.
        shapes.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        // bottom bar background
        shapes.begin(com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType.Filled);
        shapes.setColor(0.2f, 0.13f, 0.08f, 1f);
        shapes.rect(bx, by, bw, bh);
        // top menu bar: two buttons
        shapes.setColor(0.55f, 0.3f, 0.1f, 1f);
        // Buttons sit 8 px in from each side and are inset 4 px inside the btnH band at the top.
        shapes.rect(8, h - btnH + 4, btnW, btnH - 8);
        shapes.rect(w - btnW - 8, h - btnH + 4, btnW, btnH - 8);
        shapes.end();
        // The bar's own shapes and batch passes run between the filled background and the labels.
        if (barArt != null) drawBar(w, h);
        batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        batch.begin();
        // The scale follows button height with a 0.35 floor; btnH 48 gives 0.4.
        font.getData().setScale(Math.max(0.35f, btnH / 120f));
        font.setColor(com.badlogic.gdx.graphics.Color.WHITE);
        font.draw(batch, "Menu", 8, h - btnH / 2 + font.getCapHeight() / 2 + 4, btnW, 1, false);
        // The right button names the other room, the one a real app would switch to.
        font.draw(batch, trainingRoom != null ? "Shop" : "Training room", w - btnW - 8, h - btnH / 2 + font.getCapHeight() / 2 + 4, btnW, 1, false);
        batch.end();
        // Logged every frame while the mockup is on.
        Gdx.app.log("SHOP", String.format("mockup %dx%d room scale %.2f, bar %.0f, button %.0fx%.0f",
                (int) w, (int) h, s, bh, btnW, btnH));
    }

    /** Sample items shown in the bottom bar (duplicates included). */
    private static final GbdEntityType[] BAR = {
            GbdEntityType.CLUB, GbdEntityType.CLUB, GbdEntityType.SHIELD,
            GbdEntityType.HELMET, GbdEntityType.HELMET, GbdEntityType.LANTERN,
            GbdEntityType.CROSSBOW, GbdEntityType.CLUB, GbdEntityType.MORTAR,
            GbdEntityType.SHIELD, GbdEntityType.LANTERN};
    /**
     * Textures are created lazily on first draw, one per type, even though BAR repeats types.
     */
    private final Map<GbdEntityType, Texture> barTex = new EnumMap<>(GbdEntityType.class);
    private float barScroll;
    private ShopRoomArt barArt;

    /** Horizontally scrollable icon row in the bottom band - drag with the
     *  mouse, or shop.scroll=N sets the scroll offset. */
    private void drawBar(float w, float h) {
        if (barArt == null) return;
        // Square slots fill the bar height minus gaps. With 11 items and bh=100, slot is 84 and
        // total is 11*92+8=1020.
        float gap = 8f, slot = bh - 2 * gap;
        float total = BAR.length * (slot + gap) + gap;
        // getY counts from the top, so this accepts only touches inside the bottom band.
        if (com.badlogic.gdx.Gdx.input.isTouched() && com.badlogic.gdx.Gdx.input.getY() > h - bh) {
            // Subtracting deltaX makes a leftward drag move the row left, revealing later items.
            barScroll -= com.badlogic.gdx.Gdx.input.getDeltaX();
        }
        String sc = System.getProperty("shop.scroll");
        // When set, this overrides the offset every frame, so dragging has no lasting effect.
        if (sc != null) barScroll = Float.parseFloat(sc);
        // Clamps to [0, total-bw]; if the row is narrower than the bar, the offset is forced to 0.
        barScroll = Math.max(0, Math.min(barScroll, Math.max(0, total - bw)));
        // clip the row to the bar, in back-buffer pixels
        float k = com.badlogic.gdx.Gdx.graphics.getBackBufferWidth()
                / (float) com.badlogic.gdx.Gdx.graphics.getWidth();
        com.badlogic.gdx.Gdx.gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_SCISSOR_TEST);
        com.badlogic.gdx.Gdx.gl.glScissor((int) (bx * k), (int) (by * k),
                (int) (bw * k), (int) (bh * k));
        shapes.begin(com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType.Filled);
        for (int i = 0; i < BAR.length; i++) {
            float x = bx + gap + i * (slot + gap) - barScroll;
            shapes.setColor(0.42f, 0.3f, 0.18f, 1f);
            shapes.rect(x, by + gap, slot, slot);
        }
        shapes.end();
        batch.begin();
        batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
        for (int i = 0; i < BAR.length; i++) {
            float x = bx + gap + i * (slot + gap) - barScroll;
            Texture t = barTex.get(BAR[i]);
            if (t == null) {
                t = new Texture(barArt.items.get(BAR[i]));
                t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                barTex.put(BAR[i], t);
            }
            // Fits the texture inside the slot less 12 px, keeping aspect ratio, and centres it in
            // both directions.
            float f = Math.min((slot - 12) / t.getWidth(), (slot - 12) / t.getHeight());
            batch.draw(t, x + (slot - t.getWidth() * f) / 2, by + gap + (slot - t.getHeight() * f) / 2,
                    t.getWidth() * f, t.getHeight() * f);
        }
        batch.end();
        com.badlogic.gdx.Gdx.gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_SCISSOR_TEST);
    }

    private void save(String path) {
        // Back-buffer size is used because it can differ from the logical window size.
        int w = Gdx.graphics.getBackBufferWidth(), h = Gdx.graphics.getBackBufferHeight();
        // copy onto an opaque RGB pixmap so the PNG has no alpha
        Pixmap shot = Pixmap.createFromFrameBuffer(0, 0, w, h);
        Pixmap opaque = new Pixmap(w, h, Pixmap.Format.RGB888);
        // Without blending, drawPixmap copies colour straight into the RGB888 target and drops
        // alpha.
        opaque.setBlending(Pixmap.Blending.None);
        opaque.drawPixmap(shot, 0, 0);
        // Compression level 6; flipY=true converts GL's bottom-up rows to top-down image order.
        PixmapIO.writePNG(Gdx.files.absolute(path), opaque, 6, true);
        shot.dispose();
        opaque.dispose();
        Gdx.app.log("SHOP", "screenshot " + path + " " + w + "x" + h);
    }

    @Override
    public void dispose() {
        // The training path returns early, because room was never created there.
        if (trainingRoom != null) {
            trainingRoom.dispose();
            stage.dispose();
            return;
        }
        room.dispose();
        stage.dispose();
    }
}
