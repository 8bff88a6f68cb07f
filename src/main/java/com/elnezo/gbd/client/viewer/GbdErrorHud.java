package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Replay/render error banner.
 *
 * <p>Shows an error message at the top of the screen with a close button;
 * a later error replaces the earlier message.
 *
 * <p>The viewer forwards events ({@link #showError}/{@link #hide()}/{@link #clear()});
 * this class builds and reuses the banner.
 */
public class GbdErrorHud {
	private final GbdViewer viewer;
	private Table banner;
	private Label messageLabel;
	private String lastErrorMessage;

	public GbdErrorHud(GbdViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Display a persistent error message banner. The banner stays visible until the user
	 * dismisses it with the close button or it is hidden.
	 */
	public void showError(String message) {
		// The message is stored before the context and skin check, so onGuiInit can show it once a
		// GUI exists.
		lastErrorMessage = message;
		if (viewer.getContext() == null || viewer.getSkin() == null) return;
		if (banner == null) buildBanner();
		if (banner != null) {
			messageLabel.setText(message);
			updateLayout();
			banner.setVisible(true);
			// The banner is attached only once. toFront keeps it above actors added to the layer
			// later.
			if (banner.getParent() == null) viewer.getContext().getLayer(viewer.getFirstControlLayer()).addActor(banner);
			banner.toFront();
		}
	}

	// rebuild the banner on the fresh GUI and re-show the remembered error
	public void onGuiInit() {
		// The old banner belongs to the previous GUI. It is dropped so a new one is built with the
		// current skin and context.
		if (banner != null) {
			banner.remove();
			banner = null;
		}
		if (lastErrorMessage != null) showError(lastErrorMessage);
	}

	private void buildBanner() {
		banner = new Table(viewer.getSkin());
		// If neither drawable is in the skin, the banner has no background.
		if (viewer.getSkin().has("default-window", Drawable.class))
			banner.setBackground(viewer.getSkin().getDrawable("default-window"));
		else if (viewer.getSkin().has("default-pane", Drawable.class))
			banner.setBackground(viewer.getSkin().getDrawable("default-pane"));
		banner.pad(8, 14, 8, 14);
		banner.setTouchable(Touchable.enabled);

		Label titleLabel = new Label("REPLAY / RENDER ERROR", viewer.getSkin());
		titleLabel.setColor(new Color(1f, 0.3f, 0.3f, 1f));

		TextButton closeBtn = new TextButton(" X ", viewer.getSkin());
		closeBtn.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Closing only hides the banner. The message stays for the next GUI init.
				hide();
			}
		});

		Table header = new Table();
		header.add(titleLabel).expandX().left();
		header.add(closeBtn).right().padLeft(10);
		banner.add(header).fillX().expandX().padBottom(6).row();

		messageLabel = new Label("", viewer.getSkin());
		messageLabel.setColor(new Color(1f, 0.85f, 0.85f, 1f));
		messageLabel.setWrap(true);
		float screenW = viewer.getContext().getSize().getWidth();
		// The width is fixed when the banner is built and clamped to 300..650 px. An 800 px screen
		// gives 650 and a 500 px screen gives 440. On a 320 px screen it is 300, which is wider
		// than the screen minus 60.
		float contentW = Math.min(650, Math.max(300, screenW - 60));
		banner.add(messageLabel).width(contentW).padBottom(4).row();

		banner.setVisible(false);
	}

	private void updateLayout() {
		if (banner == null || viewer.getContext() == null) return;
		banner.pack();
		float screenW = viewer.getContext().getSize().getWidth();
		float screenH = viewer.getContext().getSize().getHeight();
		// The banner is capped at the screen width minus 20, centred, and placed 12 px below the
		// top edge.
		float bannerW = Math.min(banner.getWidth(), screenW - 20);
		float bannerH = banner.getHeight();
		banner.setSize(bannerW, bannerH);
		banner.setPosition((screenW - bannerW) / 2, screenH - bannerH - 12);
	}

	/** dismiss without forgetting the message */
	public void hide() {
		if (banner != null) banner.setVisible(false);
	}

	/**
	 * also forget the message so a later GUI init doesn't re-show it
	 */
	public void clear() {
		lastErrorMessage = null;
		hide();
	}
}
