/*
 * Draws a clickable account sign: a board image with two centred labels, the user name on top and
 * a login or logout action below, with an optional underline. update stores the login state and
 * name and lays the labels out again through render, which scales each text into its slot with
 * fit. A click on the group reports the current login state to the listener, which decides what
 * happens.
 */
package com.elnezo.gbd.client.lobby;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.elnezo.gbd.client.common.SignInsets;
import com.elnezo.gbd.client.viewer.GbdClientVisualDefs;

public class GbdUserSignActor extends Group {
    private final static SignInsets INSETS = SignInsets.POPUP_BOARD;
    private static final float MAX_FONT_SCALE = 1.35f;

    // The account label/button belongs to the lobby/account layer, not to gameplay state colors.
    // Keep both in the shared board-red account language.
    public final static Color SIGN_RED = GbdClientVisualDefs.SIGN_RED;
    /**
     * All three colours are the one sign red, so the sign looks the same in both states; render
     * also reapplies it on every update.
     */
    public final static Color STATE_COLOR = SIGN_RED;
    public final static Color LOGIN_ACTION_COLOR  = SIGN_RED;
    public final static Color LOGOUT_ACTION_COLOR = SIGN_RED;

    private final com.badlogic.gdx.graphics.g2d.BitmapFont font;
    private final Label userLabel;
    private final Label actionLabel;
    private final Image actionUnderline;

    private boolean loggedIn;
    private String username;
    private Listener listener;

    public GbdUserSignActor(Drawable board, com.badlogic.gdx.graphics.g2d.BitmapFont font,
                            Color labelColor) {
        this(board, font, labelColor, null);
    }

    public GbdUserSignActor(Drawable board, com.badlogic.gdx.graphics.g2d.BitmapFont font,
                            Color labelColor, Skin skin) {
        this.setName("user_sign");
        this.font = font;

        Image background = new Image(board);
        background.setSize(board.getMinWidth(), board.getMinHeight());
        // The group takes the board's minimum size, and render derives every slot from this size.
        this.setSize(board.getMinWidth(), board.getMinHeight());

        userLabel = new Label("", new Label.LabelStyle(font, SIGN_RED));
        actionLabel = new Label("", new Label.LabelStyle(font, SIGN_RED));
        if (skin != null) {
            actionUnderline = new Image(skin.newDrawable("white", SIGN_RED));
        } else {
            actionUnderline = null;
        }

        addActor(background);
        addActor(userLabel);
        addActor(actionLabel);
        if (actionUnderline != null) {
        	addActor(actionUnderline);
        }
        // Children are made untouchable so that clicks on the labels or underline reach the
        // group's own listener.
        for (int i = 0; i < getChildren().size; ++i) {
            getChildren().get(i).setTouchable(Touchable.disabled);
        }

        setTouchable(Touchable.enabled);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (listener != null) {
                    listener.onUserSignClicked(loggedIn);
                }
            }
        });

        // The sign starts logged out, so it first reads "user:" and "login".
        update(false, null);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void update(boolean isLoggedIn, String username) {
        this.loggedIn = isLoggedIn;
        this.username = username;
        render();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getUsername() {
        return username;
    }

    private void render() {
        // A blank or whitespace-only name falls back to the bare prefix even when logged in.
        String displayName = (loggedIn && username != null && !username.trim().isEmpty())
                ? "user: " + username.trim()
                : "user:";
        String actionText = loggedIn ? "logout" : "login";

        userLabel.setColor(SIGN_RED);
        actionLabel.setColor(SIGN_RED);

        float contentX = INSETS.getContentX(getWidth());
        float contentY = INSETS.getContentY(getHeight());
        float contentWidth = INSETS.getContentWidth(getWidth());
        float contentHeight = INSETS.getContentHeight(getHeight());

        // Content height is split into 48% name, 4% gap and 48% action, with the action slot at
        // the bottom; for a height of 100 the name slot starts at contentY + 52.
        float topHeight = contentHeight * 0.48f;
        float actionHeight = contentHeight * 0.48f;
        float gapHeight = contentHeight * 0.04f;

        fit(userLabel, displayName, contentX, contentY + actionHeight + gapHeight,
        		contentWidth, topHeight, MAX_FONT_SCALE);
        fit(actionLabel, actionText, contentX, contentY, contentWidth, actionHeight, 1.5525f);

        if (actionUnderline != null) {
            float labelWidth = actionLabel.getPrefWidth();
            float labelHeight = actionLabel.getPrefHeight();
            // The line is at least 1.5 thick, or 7% of the label height if that is more. It is
            // raised 12% of the label height above the bottom of the centred text, and it matches
            // the scaled label's width.
            float lineHeight = Math.max(1.5f, labelHeight * 0.07f);
            actionUnderline.setVisible(true);
            actionUnderline.setColor(SIGN_RED);
            actionUnderline.setBounds(
                    contentX + (contentWidth - labelWidth) * 0.5f,
                    contentY + (actionHeight - labelHeight) * 0.5f + labelHeight * 0.12f,
                    labelWidth,
                    lineHeight);
        }
    }

    private static void fit(Label label, String text, float x, float y, float width, float height, float maxScale) {
        label.setVisible(true);
        label.setAlignment(Align.center);
        label.setText(text);
        // Scale is reset to 1 first so the preferred sizes measure unscaled text. The new scale is
        // the smaller of the width and height ratios, capped at maxScale: text 200 by 20 in a 100
        // by 30 slot gives min(0.5, 1.5) = 0.5.
        label.setFontScale(1f);

        float scale = Math.min(maxScale,
        		Math.min(width / label.getPrefWidth(), height / label.getPrefHeight()));
        label.setFontScale(scale);
        label.setBounds(x, y, width, height);
    }

    public interface Listener {
        void onUserSignClicked(boolean loggedIn);
    }
}
