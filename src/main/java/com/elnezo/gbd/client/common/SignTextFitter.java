package com.elnezo.gbd.client.common;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.elnezo.hexgain.client.utils.ImageWithText;

/**
 * Shared helpers for popup sign boards (for example, score board vs end-state popup).
 * Centralizes message formatting + bounded text layout against a popup texture.
 */
public class SignTextFitter {

    private static final float DEFAULT_HORIZONTAL_PAD_RATIO = 0.12f;
    private static final float DEFAULT_VERTICAL_PAD_RATIO = 0.14f;
    private static final float MIN_FONT_SCALE = 0.45f;
    private static final float INITIAL_FONT_SCALE = 0.95f;

    /**
     * Cleans raw server/client message text into compact, single-paragraph content
     * suitable for a fixed-size popup sign.
     */
    public static String formatErrorMessage(String rawMessage) {
        // Null or blank input becomes a fixed message. Because fitLabelToSign formats every text,
        // this applies to non-error labels too.
        if (rawMessage == null || rawMessage.trim().isEmpty()) {
            return "An unknown error occurred.";
        }

        String cleaned = rawMessage.trim();

        // Remove common Java exception class prefixes.
        cleaned = cleaned.replaceAll("(?i)java\\.lang\\.[a-zA-Z0-9]+Exception:\\s*", "");
        // These only strip a class name that ends in "Exception:" plus its trailing whitespace;
        // the rest of the message stays.
        cleaned = cleaned.replaceAll("(?i)com\\.[a-zA-Z0-9_.]+\\.[a-zA-Z0-9]+Exception:\\s*", "");

        // Remove common wrapper labels.
        cleaned = cleaned.replaceAll("(?i)GainServerException:\\s*", "");
        cleaned = cleaned.replaceAll("(?i)JsonMappingException:\\s*", "");

        // Strip noisy suffixes that are useless in popup.
        int loadedIdx = cleaned.indexOf("(loaded modules:");
        // The suffix is cut only when something precedes it, so the message never becomes empty
        // here.
        if (loadedIdx > 0) {
            cleaned = cleaned.substring(0, loadedIdx).trim();
        }

        // Add light wrapping opportunities for long unbreakable tokens.
        StringBuilder sb = new StringBuilder();
        int tokenLen = 0;
        // After more than 22 characters without whitespace, a space is inserted after the next
        // '.', '/' or ':' so that wrapping can break long paths and URLs. The inserted space
        // starts a new count.
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            sb.append(c);
            if (Character.isWhitespace(c)) {
                tokenLen = 0;
                continue;
            }
            tokenLen++;
            if (tokenLen > 22 && (c == '.' || c == '/' || c == ':')) {
                sb.append(" ");
                tokenLen = 0;
            }
        }

        // The trim drops a space inserted after a final separator.
        return sb.toString().trim();
    }

    /**
     * Bounds popup text area to popup texture dimensions and fits text with truncation.
     * Uses the default POPUP_BOARD insets for score board style popups.
     */
    public static void fitPopup(ImageWithText popup, String rawText) {
        fitPopup(popup, rawText, SignInsets.POPUP_BOARD);
    }

    /**
     * Bounds popup text area to popup texture dimensions using explicit insets.
     * Text is drawn in the specified insets region of the sign.
     * 
     * @param popup The ImageWithText popup to configure
     * @param rawText The text to display (will be formatted)
     * @param insets The padding insets defining where text can be drawn
     */
    public static void fitPopup(ImageWithText popup, String rawText, SignInsets insets) {
        if (popup == null) {
            return;
        }

        Image bg = popup.getBackground();
        // The background's size is preferred when it is positive; otherwise the popup's own size
        // is used.
        float signW = bg != null && bg.getWidth() > 0 ? bg.getWidth() : popup.getWidth();
        float signH = bg != null && bg.getHeight() > 0 ? bg.getHeight() : popup.getHeight();

        SignInsets resolvedInsets = insets != null ? insets : SignInsets.POPUP_BOARD;
        
        fitLabelToSign(popup.getLabel(), rawText, signW, signH, resolvedInsets);
        popup.setCullingArea(new Rectangle(0f, 0f, signW, signH));
    }

    /**
     * Fits label text inside a sign-sized local box using symmetric padding ratios.
     * This is a convenience wrapper around {@link #fitLabelToSign(Label, String, float, float, SignInsets)}.
     */
    public static void fitLabelToSign(Label label, String rawText, float signWidth, float signHeight, float padRatioX,
            float padRatioY) {
        fitLabelToSign(label, rawText, signWidth, signHeight, SignInsets.symmetric(padRatioX, padRatioY));
    }

    /**
     * Fits label text inside a sign-sized local box, trying different font scales first
     * and truncating only as last resort.
     * 
     * @param label The label to configure
     * @param rawText The text to display
     * @param signWidth Width of the sign/texture
     * @param signHeight Height of the sign/texture  
     * @param insets The padding insets defining the drawable region
     */
    public static void fitLabelToSign(Label label, String rawText, float signWidth, float signHeight, SignInsets insets) {
        // Returns leaving the label untouched when there is no label or the sign size is not
        // positive.
        if (label == null || signWidth <= 0f || signHeight <= 0f) {
            return;
        }

        // Use default insets if none provided
        SignInsets resolvedInsets = insets != null ? insets : SignInsets.DEFAULT;

        // Calculate text area from insets
        float contentX = resolvedInsets.getContentX(signWidth);
        float contentY = resolvedInsets.getContentY(signHeight);
        float availableW = resolvedInsets.getContentWidth(signWidth);
        float availableH = resolvedInsets.getContentHeight(signHeight);

        // Format the message to clean up technical noise
        String formattedText = formatErrorMessage(rawText);

        // Setup label for measurement
        label.setWrap(true);
        label.setAlignment(Align.center);
        label.setText(formattedText);

        BitmapFont font = label.getStyle() != null ? label.getStyle().font : null;
        if (font != null) {
            GlyphLayout layout = new GlyphLayout();
            float bestScale = INITIAL_FONT_SCALE;
            // The font's scale is shared with every label using this font, so each measurement
            // restores the original scale.
            float originalScaleX = font.getData().scaleX;
            float originalScaleY = font.getData().scaleY;

            // Try progressively smaller font sizes until text fits
            for (float s = INITIAL_FONT_SCALE; s >= MIN_FONT_SCALE; s -= 0.05f) {
                font.getData().setScale(originalScaleX * s, originalScaleY * s);
                layout.setText(font, formattedText, Color.WHITE, availableW, Align.center, true);

                if (layout.height <= availableH) {
                    bestScale = s;
                    break;
                }
                bestScale = s; // Keep trying smaller
            }

            // Reset scale and apply the best fitting scale
            font.getData().setScale(originalScaleX, originalScaleY);
            // Label font scale multiplies the font's own scale at layout time, matching the
            // originalScale * s used for measuring.
            label.setFontScale(bestScale);

            // Verify the final result and only truncate as very last resort
            font.getData().setScale(originalScaleX * bestScale, originalScaleY * bestScale);
            layout.setText(font, formattedText, Color.WHITE, availableW, Align.center, true);
            font.getData().setScale(originalScaleX, originalScaleY);

            // If still too tall at minimum scale, truncate as absolute last resort
            if (layout.height > availableH && formattedText.length() > 20) {
                String truncated = formattedText;
                // Drops the last word, or 4 characters when no space remains, and re-measures with
                // "..." appended. It stops at 15 characters even if the text still does not fit.
                while (truncated.length() > 15 && layout.height > availableH) {
                    int lastSpace = truncated.lastIndexOf(' ');
                    if (lastSpace > 0) {
                        truncated = truncated.substring(0, lastSpace);
                    } else {
                        truncated = truncated.substring(0, truncated.length() - 4);
                    }
                    // Measure truncated version
                    font.getData().setScale(originalScaleX * bestScale, originalScaleY * bestScale);
                    layout.setText(font, truncated + "...", Color.WHITE, availableW, Align.center, true);
                    font.getData().setScale(originalScaleX, originalScaleY);
                }
                formattedText = truncated + "...";
                label.setText(formattedText);
            }
        }

        // Set bounds to the inset-adjusted area
        label.setBounds(contentX, contentY, availableW, availableH);
    }
}
