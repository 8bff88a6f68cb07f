/*
 * Animates an actor by decoding JPEG frames into one fixed-size texture, looping an idle move and
 * playing other moves once. The constructor reads the JSON: frame rates, a random delay range, the
 * box in picture coordinates, and each move's files, whose raw bytes are kept in memory. act adds
 * up elapsed time and calls step once per frame interval. step shows the current move's next
 * frame, or an idle frame once the move has run out. A random non-event move starts only while
 * idle, after a delay drawn between randomMin and randomMax.
 */
package com.elnezo.gbd.client.lobby.shop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shopkeeper, one actor in the room scene, one texture. Keys are jpgs of exactly the
 * box's size, per move; a key of any other size or format is a loud error.
 */
public class ShopKeeperClip extends Actor implements Disposable {

    private static final String IDLE = "idle";

    private final Texture texture;            // box-sized: the ONLY texture
    private final TextureRegion region;
    private final Map<String, byte[][]> frames = new HashMap<>();  // jpg bytes, per move
    private final java.util.List<String> randomMoves = new java.util.ArrayList<String>();

    private final float frameTime;
    private final float moveFrameTime;
    private final float randomMin, randomMax;

    private float acc;
    private float nextRandomIn;
    private String move;       // current non-idle move, null = idle
    private int moveIndex;
    private int idleIndex;

    public ShopKeeperClip(FileHandle keysJson, int pictureH) {
        JsonValue root = new JsonReader().parse(keysJson);
        // fps is read as an int, so 12 gives 1/12 ≈ 0.083 s per idle frame.
        frameTime = 1f / root.getInt("fps");
        // Without moveFps, moves run at the idle rate.
        moveFrameTime = 1f / root.getFloat("moveFps", root.getInt("fps"));

        // Only the first two numbers are used; the default is a pause of 3 to 6 seconds.
        float[] delay = root.has("randomDelay") ? root.get("randomDelay").asFloatArray()
                : new float[] {3, 6};
        randomMin = delay[0];
        randomMax = delay[1];
        nextRandomIn = nextRandomDelay();

        JsonValue box = root.get("box");
        int x0 = box.getInt(0), y0 = box.getInt(1), x1 = box.getInt(2), y1 = box.getInt(3);
        int w = x1 - x0, h = y1 - y0;
        // The box is in picture coords (y down from the top); GDX's y goes up
        setBounds(x0, pictureH - y1, w, h);

        FileHandle dir = keysJson.parent();
        for (JsonValue m = root.get("moves").child; m != null; m = m.next) {
            JsonValue files = m.get("files");
            byte[][] bytes = new byte[files.size][];
            int i = 0;
            for (JsonValue f = files.child; f != null; f = f.next) {
                bytes[i++] = dir.child(f.asString()).readBytes();
            }
            frames.put(m.name, bytes);
            // Moves flagged "event" run only through play, never at random.
            if (!IDLE.equals(m.name) && !m.getBoolean("event", false)) {
                randomMoves.add(m.name);
            }
        }
        // This throws before the texture exists, so nothing is left to dispose.
        if (!frames.containsKey(IDLE)) {
            throw new IllegalArgumentException("keys.json has no idle move: " + keysJson);
        }

        texture = new Texture(w, h, Pixmap.Format.RGB888);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        region = new TextureRegion(texture);
        // Idle frame 0 is shown at once and idleIndex becomes 1, so the first step shows idle
        // frame 1.
        show(frames.get(IDLE)[idleIndex++]);
    }

    /**
     * Play a non-idle move from its start.
     */
    public void play(String name) {
        // Calling this mid-move switches at once; the new move starts at frame 0 on the next step.
        if (!frames.containsKey(name) || IDLE.equals(name)) {
            throw new IllegalArgumentException("Unknown move: " + name);
        }
        move = name;
        moveIndex = 0;
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        nextRandomIn -= delta;
        // The timer keeps running during a move, so an overdue random move starts on the first act
        // after returning to idle.
        if (nextRandomIn <= 0 && move == null && !randomMoves.isEmpty()) {
            play(randomMoves.get(MathUtils.random(randomMoves.size() - 1)));
            nextRandomIn = nextRandomDelay();
        }

        acc += delta;
        float step = move != null ? moveFrameTime : frameTime;
        // A long delta steps several frames. The step length is read again because ending a move
        // changes the rate.
        while (acc >= step) {
            acc -= step;
            step();
            step = move != null ? moveFrameTime : frameTime;  // the move may have ended
        }
    }

    private void step() {
        if (move != null) {
            byte[][] list = frames.get(move);
            if (moveIndex < list.length) {
                show(list[moveIndex++]);
                return;
            }
            // The same step goes on to show an idle frame, so no frame interval is left blank.
            move = null;
        }
        byte[][] idle = frames.get(IDLE);
        // idleIndex is never reset, so idle resumes where it stopped before the move.
        show(idle[idleIndex++ % idle.length]);  // idle loops
    }

    private void show(byte[] jpg) {
        Pixmap pm = new Pixmap(jpg, 0, jpg.length);
        try {
            if (pm.getFormat() != Pixmap.Format.RGB888
                    || pm.getWidth() != texture.getWidth()
                    || pm.getHeight() != texture.getHeight()) {
                // A frame of another size = keys.json doesn't match the box
                throw new IllegalStateException("Key frame is " + pm.getWidth() + "x"
                        + pm.getHeight() + " " + pm.getFormat() + ", the box is "
                        + texture.getWidth() + "x" + texture.getHeight() + " RGB888");
            }
            // RGB888 rows are width*3 bytes and need not be a multiple of 4. For example, width
            // 201 gives 603 bytes.
            Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);  // 3-byte rows
            texture.draw(pm, 0, 0);
        } finally {
            // The pixmap is freed even when the size check throws.
            pm.dispose();
        }
    }

    private float nextRandomDelay() {
        // The delay is uniform between randomMin and randomMax.
        return randomMin + MathUtils.random() * (randomMax - randomMin);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.setColor(1, 1, 1, parentAlpha);
        batch.draw(region, getX(), getY(), getWidth(), getHeight());
    }

    @Override
    public void dispose() {
        // Only the texture holds GPU memory; the frame bytes are ordinary arrays.
        texture.dispose();
    }
}
