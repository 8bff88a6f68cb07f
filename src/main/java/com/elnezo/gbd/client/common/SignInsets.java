package com.elnezo.gbd.client.common;

/**
 * Defines inset padding for popup signs (like score board, victory/defeat panels, etc.).
 * Allows specifying different padding for left, right, top, and bottom as ratios of the sign dimensions.
 * 
 * This approach is similar to CSS box model - define where the drawable area starts and ends
 * rather than centering content and hoping it fits.
 */
public class SignInsets {
    
    private final float leftRatio;
    private final float rightRatio;
    private final float topRatio;
    private final float bottomRatio;
    private final float minMarginPx;
    
    /**
     * Create insets with specific ratios for each side.
     * @param leftRatio Left padding as ratio of sign width (0.0 - 1.0)
     * @param rightRatio Right padding as ratio of sign width (0.0 - 1.0)
     * @param topRatio Top padding as ratio of sign height (0.0 - 1.0)
     * @param bottomRatio Bottom padding as ratio of sign height (0.0 - 1.0)
     */
    public SignInsets(float leftRatio, float rightRatio, float topRatio, float bottomRatio) {
        this(leftRatio, rightRatio, topRatio, bottomRatio, 0f);
    }
    
    /**
     * Create insets with specific ratios for each side and minimum margin.
     * @param leftRatio Left padding as ratio of sign width (0.0 - 1.0)
     * @param rightRatio Right padding as ratio of sign width (0.0 - 1.0)
     * @param topRatio Top padding as ratio of sign height (0.0 - 1.0)
     * @param bottomRatio Bottom padding as ratio of sign height (0.0 - 1.0)
     * @param minMarginPx Minimum margin in pixels (prevents text from touching edges)
     */
    public SignInsets(float leftRatio, float rightRatio, float topRatio, float bottomRatio, float minMarginPx) {
        // Negative values are clamped to 0, but there is no upper bound. Ratios that sum past 1
        // fall through to the 10-pixel content floor.
        this.leftRatio = Math.max(0f, leftRatio);
        this.rightRatio = Math.max(0f, rightRatio);
        this.topRatio = Math.max(0f, topRatio);
        this.bottomRatio = Math.max(0f, bottomRatio);
        this.minMarginPx = Math.max(0f, minMarginPx);
    }
    
    /**
     * Create insets with specific ratios for each side.
     */
    public static SignInsets of(float leftRatio, float rightRatio, float topRatio, float bottomRatio) {
        return new SignInsets(leftRatio, rightRatio, topRatio, bottomRatio);
    }
    
    /**
     * Create symmetric insets (same padding on opposite sides as ratios).
     * @param horizontalRatio Padding on left/right as ratio of sign width
     * @param verticalRatio Padding on top/bottom as ratio of sign height
     */
    public static SignInsets symmetric(float horizontalRatio, float verticalRatio) {
        return new SignInsets(horizontalRatio, horizontalRatio, verticalRatio, verticalRatio);
    }
    
    // ========== Predefined insets for common sign types ==========
    
    /**
     * Default insets for popupBoard (score board style).
     * Uses asymmetric vertical padding.
     */
    public static final SignInsets POPUP_BOARD = new SignInsets(
        0.12f,  // left: 12%
        0.12f,  // right: 12%
        0.22f,  // top: 22%
        0.18f,  // bottom: 18%
        6f      // minimum 6 pixels margin
    );
    
    /**
     * Insets for game buttons - more compact text
     */
    public static final SignInsets GAME_BUTTON = new SignInsets(
        0.08f, 0.08f,  // 8% horizontal
        0.14f, 0.14f,  // 14% vertical
        4f
    );
    
    /**
     * Insets for scenario signs
     */
    public static final SignInsets SCENARIO_SIGN = new SignInsets(
        0.10f, 0.10f,  // 10% horizontal
        0.15f, 0.15f,  // 15% vertical
        4f
    );
    
    /**
     * Default safe insets for unknown sign types
     */
    public static final SignInsets DEFAULT = new SignInsets(
        0.10f, 0.10f,  // 10% horizontal
        0.16f, 0.16f,  // 16% vertical    
        4f
    );
    
    /**
     * Get appropriate insets for a given sign asset key.
     * @param assetKey The asset key for the sign
     * @return Appropriate SignInsets for the sign type
     */
    public static SignInsets forAsset(String assetKey) {
        // Order matters: a key containing both "board" and "game" gets POPUP_BOARD. A key that
        // matches nothing gets DEFAULT.
        if (assetKey == null) {
            return DEFAULT;
        }
        
        String lower = assetKey.toLowerCase();
        
        if (lower.contains("board")) {
            return POPUP_BOARD;
        } else if (lower.contains("scenario")) {
            return SCENARIO_SIGN;
        } else if (lower.contains("game") || lower.contains("button")) {
            return GAME_BUTTON;
        }
        
        return DEFAULT;
    }
    
    // ========== Calculation methods ==========
    
    /**
     * Get the left inset in pixels for a given sign width.
     */
    public float getLeft(float signWidth) {
        // The ratio inset never drops below minMarginPx. Example: with POPUP_BOARD and a width of
        // 40, 40*0.12 = 4.8, so the inset is 6.
        return Math.max(minMarginPx, signWidth * leftRatio);
    }
    
    /**
     * Get the right inset in pixels for a given sign width.
     */
    public float getRight(float signWidth) {
        return Math.max(minMarginPx, signWidth * rightRatio);
    }
    
    /**
     * Get the top inset in pixels for a given sign height.
     */
    public float getTop(float signHeight) {
        return Math.max(minMarginPx, signHeight * topRatio);
    }
    
    /**
     * Get the bottom inset in pixels for a given sign height.
     */
    public float getBottom(float signHeight) {
        return Math.max(minMarginPx, signHeight * bottomRatio);
    }
    
    /**
     * Get the drawable content width (total width minus horizontal insets).
     */
    public float getContentWidth(float signWidth) {
        // This is never below 10, even when the insets exceed the sign, so content can then spill
        // past the sign. Example: with POPUP_BOARD and a width of 300, the content width is 300 -
        // 36 - 36 = 228.
        return Math.max(10f, signWidth - getLeft(signWidth) - getRight(signWidth));
    }
    
    /**
     * Get the drawable content height (total height minus vertical insets).
     */
    public float getContentHeight(float signHeight) {
        // Example: with POPUP_BOARD and a height of 200, the content height is 200 - 44 - 36 =
        // 120.
        return Math.max(10f, signHeight - getTop(signHeight) - getBottom(signHeight));
    }
    
    /**
     * Get the X position of the content area (where text should start).
     */
    public float getContentX(float signWidth) {
        return getLeft(signWidth);
    }
    
    /**
     * Get the Y position of the content area from bottom (in LibGDX coordinates).
     */
    public float getContentY(float signHeight) {
        // LibGDX y grows upward, so content starts above the bottom inset, not below the top one.
        return getBottom(signHeight);
    }
    
    // ========== Getters ==========
    
    public float getLeftRatio() { return leftRatio; }
    public float getRightRatio() { return rightRatio; }
    public float getTopRatio() { return topRatio; }
    public float getBottomRatio() { return bottomRatio; }
    public float getMinMarginPx() { return minMarginPx; }
}
