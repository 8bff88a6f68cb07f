package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.elnezo.hexgain.client.model.Model;

/**
 * Game-status banner - currently only the server-error pause. Distinct
 * from {@link GbdErrorHud}, which is about a replay/render error.
 *
 * Shows a "game is paused" message, the pause reason and a Leave button,
 * centered on the screen.
 *
 * Works off the shared model, not off any one view: the pause is global, so
 * every client sees the same banner.
 */
public class GbdGameStatusBanner {
	static final String PAUSED_TITLE = "Server error. The game is paused.";
	static final String PAUSED_TEXT =
			"It is not your fault. It continues when the server is fixed.";

	private final GbdViewer viewer;
	private Table banner;
	private Label titleLabel;
	private Label textLabel;
	private Label reasonLabel;

	private enum Kind { NONE, PAUSED }
	private Kind shown = Kind.NONE;
	private String shownReason;

	public GbdGameStatusBanner(GbdViewer viewer) {
		this.viewer = viewer;
	}

	/** shows/hides the banner to match the shared model */
	public void sync() {
		Model model = viewer.getModel();
		// Returning here records no state, so a later call tries again.
		if (model == null || viewer.getContext() == null || viewer.getSkin() == null) return;

		Kind wanted;
		String reason;
		if (model.isPaused()) { wanted = Kind.PAUSED; reason = model.getPausedReason(); }
		else { wanted = Kind.NONE; reason = null; }
		// Nothing is done when the kind and the reason (null-safe) are both unchanged, so sync is
		// cheap to call often.
		if (wanted == shown && (reason == null ? shownReason == null : reason.equals(shownReason))) return;
		shown = wanted;
		shownReason = reason;
		// The banner is hidden but kept, so a later pause reuses it.
		if (wanted == Kind.NONE) { hide(); return; }

		if (banner == null) build();
		titleLabel.setText(PAUSED_TITLE);
		titleLabel.setColor(new Color(1f, 0.55f, 0.3f, 1f));
		textLabel.setText(PAUSED_TEXT);
		reasonLabel.setText(reason == null ? "" : reason);
		// With no reason the label is hidden and emptied.
		reasonLabel.setVisible(reason != null);
		layout();
		banner.setVisible(true);
		if (banner.getParent() == null)
			viewer.getContext().getLayer(viewer.getFirstControlLayer()).addActor(banner);
		banner.toFront();
	}

	// rebuild the banner on the fresh GUI and re-show it if still needed
	public void onGuiInit() {
		if (banner != null) { banner.remove(); banner = null; }
		// Resetting the shown state stops sync from skipping the rebuild when the pause is
		// unchanged.
		shown = Kind.NONE;
		shownReason = null;
		sync();
	}

	private void hide() {
		if (banner != null) banner.setVisible(false);
	}

	private void build() {
		banner = new Table(viewer.getSkin());
		if (viewer.getSkin().has("default-window", Drawable.class))
			banner.setBackground(viewer.getSkin().getDrawable("default-window"));
		else if (viewer.getSkin().has("default-pane", Drawable.class))
			banner.setBackground(viewer.getSkin().getDrawable("default-pane"));
		banner.pad(12, 18, 12, 18);
		banner.setTouchable(Touchable.enabled);

		float screenW = viewer.getContext().getSize().getWidth();
		// The width is clamped to 260..520 px and fixed at build time. An 800 px screen gives 520
		// and a 400 px screen gives 340.
		float contentW = Math.min(520, Math.max(260, screenW - 60));

		titleLabel = new Label("", viewer.getSkin());
		titleLabel.setWrap(true);
		banner.add(titleLabel).width(contentW).padBottom(6).row();

		textLabel = new Label("", viewer.getSkin());
		textLabel.setWrap(true);
		banner.add(textLabel).width(contentW).padBottom(6).row();

		reasonLabel = new Label("", viewer.getSkin());
		reasonLabel.setWrap(true);
		reasonLabel.setFontScale(0.7f);
		reasonLabel.setColor(new Color(1f, 1f, 1f, 0.7f));
		banner.add(reasonLabel).width(contentW).padBottom(10).row();

		// lets the user leave the paused game
		TextButton leave = new TextButton("Leave Game", viewer.getSkin());
		leave.addListener(new ClickListener() {
			@Override public void clicked(InputEvent event, float x, float y) {
				// Leaving ends the viewer.
				viewer.terminate();
			}
		});
		banner.add(leave).padTop(4);

		banner.setVisible(false);
	}

	private void layout() {
		banner.pack();
		float screenW = viewer.getContext().getSize().getWidth();
		float screenH = viewer.getContext().getSize().getHeight();
		float w = Math.min(banner.getWidth(), screenW - 20);
		banner.setSize(w, banner.getHeight());
		// Unlike the error banner, this one is centred on both axes.
		banner.setPosition((screenW - w) / 2, (screenH - banner.getHeight()) / 2);
	}
}
