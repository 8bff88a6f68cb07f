package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.elnezo.gain.client.ScreenOrientation;
import com.elnezo.gain.client.ScreenOrientationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * desktop has no locked orientation to change: a LANDSCAPE scene makes sure the
 * window is wider than it is tall, reshaping the window if needed, and ANY
 * restores the window shape the app had before the LANDSCAPE swap (and only
 * if it is still the shape the swap put it in). a full-screen display cannot be
 * reshaped, so a LANDSCAPE scene requires a landscape display there.
 */
public class DesktopOrientationService implements ScreenOrientationService {

	private static final Logger logger = LoggerFactory.getLogger(DesktopOrientationService.class.getSimpleName());

	/** window size before a landscape scene swapped it. null when the window
	 * was not swapped. */
	private int[] portraitSize;

	@Override
	public void apply(final ScreenOrientation orientation) {
		//graphics are changed on the render thread
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				applyOnRenderThread(orientation);
			}
		});
	}

	private void applyOnRenderThread(ScreenOrientation orientation) {
		Graphics g = Gdx.graphics;
		// Every value other than LANDSCAPE, which means ANY, restores the earlier window.
		if (orientation == ScreenOrientation.LANDSCAPE) {
			toLandscape(g);
		} else {
			restore(g);
		}
	}

	private void toLandscape(Graphics g) {
		// A full-screen display keeps its shape. A wide or square display is accepted as it is.
		if (g.isFullscreen()) {
			Graphics.DisplayMode mode = g.getDisplayMode();
			if (mode.height > mode.width) {
				// Thrown inside the posted runnable on the render thread, not to the caller of
				// apply.
				throw new IllegalStateException("a landscape-only scene cannot show on a portrait full-screen " +
						"display (" + mode.width + "x" + mode.height + "). Turn the display to landscape, " +
						"or use a window.");
			}
			return;
		}
		int width = g.getWidth();
		int height = g.getHeight();
		if (height > width) {
			// Example: an 600x800 window is saved as {600, 800} and becomes 800x600.
			portraitSize = new int[] {width, height};
			logger.info("landscape scene: window " + width + "x" + height + " swaps to " + height + "x" + width);
			g.setWindowedMode(height, width);
		}
		//width >= height: already a landscape window (or a square one), keep it
	}

	private void restore(Graphics g) {
		int[] portrait = portraitSize;
		// Cleared before use, so each swap is undone at most once, even when nothing is restored.
		portraitSize = null;
		if (portrait == null || g.isFullscreen()) {
			return;
		}
		//only swap back if the window still has the swapped size
		if (g.getWidth() == portrait[1] && g.getHeight() == portrait[0]) {
			logger.info("orientation any: window swaps back to " + portrait[0] + "x" + portrait[1]);
			g.setWindowedMode(portrait[0], portrait[1]);
		}
	}
}
