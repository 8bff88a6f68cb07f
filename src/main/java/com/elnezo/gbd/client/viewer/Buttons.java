/*
 * drives the three control buttons next to the board: replay, go, and a drawn padlock that latches
 * go. A click on go hands the turn to the controller, unless the orders are locked or the latch
 * holds; then it plays the reject sound and shakes instead. The latch comes from four flags:
 * playState from setMainButton, gateOpen and manualRelease from setGate, and latchReleased from
 * padlock clicks. Every change to them ends in syncLock, so the padlock keeps up. Replay and go
 * start untouchable and positionButtons places all three.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.hexgain.client.controller.Controller;
import com.elnezo.hexgain.client.model.SubmitState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Buttons {
    private static Logger logger = LoggerFactory.getLogger(Buttons.class.toString());
    private static final String goBusy = GbdViewer.corePack + "go_busy";
    private static final String goReady = GbdViewer.corePack + "go";
    private static final String rpReady = GbdViewer.corePack + "replay_ready";
    private static final String rpBusy = GbdViewer.corePack + "replay_busy";

    /**
     * the go pulse runs between this alpha and 1; PULSE_SPEED is in radians per second, so one
     * cycle lasts 2π/7, about 0.9 s.
     */
    private static final float PULSE_MIN_ALPHA = 0.35f;
    private static final float PULSE_SPEED = 7f;

    private static final float LOCK_SIZE_RATIO = 0.8f;
    private static final float LATCHED_ALPHA = 0.4f;
    private static final float LATCHED_GRAY = 0.6f;
    /**
     * a shake moves left 8, right 16, left 16, right 8, a net move of zero over 0.24 s.
     */
    private static final float SHAKE_DISTANCE = 8f;
    private static final float SHAKE_TIME = 0.04f;

    private final Image goButton;
    private final Image lockButton;
    private final Drawable lockedDrawable;
    private final Drawable openDrawable;

    private boolean playState;
    // set through setGate ; while closed on the play turn the go button is latched
    private boolean gateOpen;
    // whether the player may release the latch by clicking the lock button
    private boolean manualRelease;
    /**
     * set by a padlock click; cleared by setGate and by setMainButton on a new text.
     */
    private boolean latchReleased;
    private String lastMainText;

    private final Image replayButton;
    private final Controller controller;
    private final GbdViewer viewer;

    public Buttons(Controller _controller, GbdViewer _viewer) {
        viewer = _viewer;
        controller = _controller;
        this.replayButton = createButton("replay_button", rpReady);
        this.replayButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                int curTime = viewer.getModel().getCurrentView().getCurrentTime();
                // looks from the time before the current one; replay is turned off before the
                // history plays, and nothing here turns it back on.
                Integer prevTurnTime = viewer.getModel().getPrevFullViewTime(curTime - 1);
                if (prevTurnTime != null) {
                    setReplayButton(false);
                    viewer.playHistory(prevTurnTime, curTime);
                } else {
                    logger.warn("can't replay no prev turn for " + curTime);
                }
            }
        });
        this.goButton = createButton("go_button", goReady);
        this.goButton.addAction(new Action() {
            private float time;

            @Override
            public boolean act(float delta) {
                // runs every frame. While sending, the alpha follows a sine: sin 1 gives 1, sin 0
                // gives 0.675, sin -1 gives 0.35. Otherwise the clock restarts, so the next send
                // starts at 0.675.
                if (viewer.getModel().getSubmitState() == SubmitState.SENDING) {
                    time += delta;
                    actor.getColor().a = PULSE_MIN_ALPHA
                            + (1f - PULSE_MIN_ALPHA) * (0.5f + 0.5f * MathUtils.sin(time * PULSE_SPEED));
                } else {
                    time = 0f;
                    // a latched go or an already sent turn draws at 0.6 gray and 0.4 alpha; the
                    // whole color is set each frame, which also clears any alpha left from the
                    // pulse.
                    boolean latched = isGoLatched() || viewer.getModel().getSubmitState() == SubmitState.SENT;
                    float gray = latched ? LATCHED_GRAY : 1f;
                    actor.getColor().set(gray, gray, gray, latched ? LATCHED_ALPHA : 1f);
                }
                return false;
            }
        });
        this.goButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // locked orders are checked first, so a sent turn shakes only go; the latch case
                // also shakes the padlock.
                if (viewer.getModel().isOrdersLocked()) {
                    logger.info("go refused : the turn is sent or on its way");
                    viewer.playRejectSound();
                    shake(goButton);
                    return;
                }
                if (isGoLatched()) {
                    logger.info("go refused : the safety latch is locked");
                    viewer.playRejectSound();
                    shake(goButton);
                    shake(lockButton);
                    return;
                }
                controller.submitTurn();
            }
        });

        lockedDrawable = padlock(true);
        openDrawable = padlock(false);
        this.lockButton = new Image(lockedDrawable);
        this.lockButton.setName("go_latch");
        this.lockButton.setVisible(false);
        this.lockButton.setTouchable(Touchable.disabled);
        this.lockButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // the same condition syncLock uses for touchability, checked again so a click
                // never changes the latch outside a closed manual gate on the play turn.
                if (!playState || gateOpen || !manualRelease) {
                    return;
                }
                latchReleased = !latchReleased;
                logger.info("go latch " + (latchReleased ? "released by hand" : "locked by hand"));
                viewer.playConfirmSound();
                syncLock();
            }
        });
    }

    /**
     * locked only on the play turn, while the gate is closed and not reopened by hand
     */
    private boolean isGoLatched() {
        return playState && !gateOpen && !latchReleased;
    }

    /**
     * a gate change, or a gate without manual release, drops any release made by hand.
     */
    public void setGate(boolean open, boolean manualRelease) {
        // a hand release survives repeated setGate(false, true) calls, but opening and closing the
        // gate, or any call with manualRelease false, clears it and go latches again while the
        // gate is closed.
        if (open != gateOpen || !manualRelease) {
            latchReleased = false;
        }
        gateOpen = open;
        this.manualRelease = manualRelease;
        syncLock();
    }

    private void syncLock() {
        // the padlock shows only on the play turn and takes clicks only when a hand release is
        // allowed; it draws open whenever go is not latched.
        lockButton.setVisible(playState);
        lockButton.setTouchable(playState && !gateOpen && manualRelease ? Touchable.enabled : Touchable.disabled);
        lockButton.setDrawable(isGoLatched() ? lockedDrawable : openDrawable);
    }

    private static void shake(Image image) {
        image.addAction(Actions.sequence( //
                Actions.moveBy(-SHAKE_DISTANCE, 0, SHAKE_TIME), //
                Actions.moveBy(2 * SHAKE_DISTANCE, 0, SHAKE_TIME * 2f), //
                Actions.moveBy(-2 * SHAKE_DISTANCE, 0, SHAKE_TIME * 2f), //
                Actions.moveBy(SHAKE_DISTANCE, 0, SHAKE_TIME)));
    }

    /**
     * a padlock icon (shackle arch, body and a black keyhole). locked it is red with the shackle centred
     * over the body ; open it is green with the shackle shifted to one side.
     */
    private static Drawable padlock(boolean locked) {
        // y counts down from the top. Radii 11 to 8 make a 4 px ring centred at y 24, x 32 locked
        // or 44 open. Its part below y 28 merges into the body, which covers x 8 to 55 and y 28 to
        // 59. The keyhole sits at (32, 42).
        int size = 64;
        Pixmap pm = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        pm.setColor(locked ? new Color(0.85f, 0.2f, 0.15f, 1f) : new Color(0.2f, 0.7f, 0.25f, 1f));
        int shackleX = locked ? size / 2 : size / 2 + 12;
        for (int r = 11; r >= 8; r--) {
            pm.drawCircle(shackleX, 24, r);
        }
        pm.fillRectangle(8, 28, 48, 32);
        pm.setColor(Color.BLACK);
        pm.fillCircle(size / 2, 42, 5);
        Texture t = new Texture(pm);
        // the pixels are uploaded when the texture is made, so the pixmap can be freed.
        pm.dispose();
        return new SpriteDrawable(new Sprite(t));
    }

    public void positionButtons() {
        positionButton(replayButton,
                new GainPoint(viewer.getControlGeometry().replayX, viewer.getControlGeometry().buttonStripY));
        positionButton(goButton, new GainPoint(viewer.getControlGeometry().goX, viewer.getControlGeometry().buttonStripY));
        // the latch sits slightly smaller to the left of the replay button, one button gap away
        float lockSize = (float) viewer.getControlGeometry().buttonSize.getWidth() * LOCK_SIZE_RATIO;
        // the gap between replay and go; replayX 100, goX 180 and width 64 give gap 16 and lock
        // size 51.2, so the padlock lands at x 32.8.
        float gap = viewer.getControlGeometry().goX - viewer.getControlGeometry().replayX
                - (float) viewer.getControlGeometry().buttonSize.getWidth();
        positionButton(lockButton,
                new GainPoint(viewer.getControlGeometry().replayX - gap - lockSize, viewer.getControlGeometry().buttonStripY));
        // must follow positionButton, which gives every button the full button size.
        lockButton.setSize(lockSize, lockSize);
    }

    private void positionButton(Image button, GainPoint loc) {
        viewer.getContext().setActorLayer(button, viewer.getFirstControlLayer());
        button.setPosition((float) loc.getX(), (float) loc.getY());
        button.setSize((float) viewer.getControlGeometry().buttonSize.getWidth(),
                (float) viewer.getControlGeometry().buttonSize.getHeight());
    }

    private Image createButton(String name, String imageDefs) {
        Image button = new Image(GdxUtils.instance.loadSingleTextureRegion(imageDefs));
        button.setName(name);
        button.setTouchable(Touchable.disabled);
        return button;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // replay button
    ///////////////////////////////////////////////////////////////////////////////////
    public void setReplayButton(boolean enabled) {
        replayButton.setTouchable(enabled ? Touchable.enabled : Touchable.disabled);
        String textureName = enabled ? rpReady : rpBusy;
        // a fresh drawable is built from the ready or busy texture on each call.
        Drawable d = new SpriteDrawable(new Sprite(GdxUtils.instance.loadSingleTextureRegion(textureName)));
        replayButton.setDrawable(d);
    }

    public boolean isReplayEnabled() {
        return replayButton.isTouchable();
    }

    public void setMainButton(String text, boolean enabled) {
        // go takes clicks for every text, waiting included; whether a click submits is decided in
        // its click listener.
        goButton.setTouchable(Touchable.enabled);
        if (!text.equals(lastMainText)) {
            // a fresh phase starts on its own, do not keep a latch release from an older phase
            latchReleased = false;
            lastMainText = text;
        }
        // syncLock must follow this, since the padlock shows and latches only on the play turn.
        playState = text.equals("play");
        syncLock();
        String textureName = null;
        if (text.equals("start")) {
            textureName = goReady;
        } else if (text.equals("play")) {
            textureName = goReady;
        } else if (text.equals("waiting")) {
            textureName = goBusy;
        } else {
            logger.error("unknown text command : " + text);
        }
        if (textureName != null) {
            Drawable d = new SpriteDrawable(new Sprite(GdxUtils.instance.loadSingleTextureRegion(textureName)));
            goButton.setDrawable(d);
        }
    }
}
