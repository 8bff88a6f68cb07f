package com.elnezo.gbd.client.lobby;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gbd.client.common.SignTextFitter;
import com.elnezo.gbd.client.viewer.GbdClientVisualDefs;
import com.elnezo.hexgain.client.utils.ImageWithText;

/**
 * The friends board: a sign in the middle of the lobby telling how to play with friends on this
 * server. A click closes it, with a knock.
 */
public class GbdFriendsDialog extends ImageWithText {

	public GbdFriendsDialog(String hostName, GbdLobbyGeometry geometry, Skin skin, BitmapFont font,
			KnockListener knockListener, String boardSprite) {
		super(skin, "friendsDialog");
		Drawable board = GdxUtils.instance.createTextureWithWidth(boardSprite, geometry.signW * 1.5f);
		getBackground().setDrawable(board);
		getBackground().setSize(board.getMinWidth(), board.getMinHeight());
		setSize(board.getMinWidth(), board.getMinHeight());
		getLabel().setStyle(new Label.LabelStyle(font, GbdClientVisualDefs.SIGN_RED));
		SignTextFitter.fitPopup(this, text(hostName));
		getBackground().setTouchable(Touchable.disabled);
		getLabel().setTouchable(Touchable.disabled);
		setTouchable(Touchable.enabled);
		setPosition((geometry.width - getWidth()) / 2f, (geometry.height - getHeight()) / 2f);
		addListener(knockListener);
		addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				remove();
			}
		});
	}

	private static String text(String hostName) {
		return "Play with friends: ask them to connect to " + hostName
				+ ", then open a multiplayer game and they can join it.";
	}
}
