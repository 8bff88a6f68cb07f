/*
 * Builds a side menu labelled settings with two image buttons added in order: help, which opens a
 * help page in the system browser, and lobby, which deactivates the given context.
 */
package com.elnezo.gbd.client.lobby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elnezo.gain.client.GainContext;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gbd.client.common.SideMenu;
import com.elnezo.gbd.client.viewer.GbdClientVisualDefs;

/**
 * Board Setup settings bar: help and back-to-lobby buttons
 */
public class GbdSetupSettingsBar extends SideMenu {
	
	public GbdSetupSettingsBar(final GainContext context , GainDimension2D cellSize , float width , SideMenuListener optionalListener) {
		super(cellSize,"settings",width,optionalListener);
		Image helpButton = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.helpButtonImage));
		helpButton.setName("settings_button_help");
		this.addActorSeq(helpButton);
		helpButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) { // open help page in the browser
				// The page address is built at click time from the client.host system property,
				// plus optional protocol and path properties that have defaults; without
				// client.host the click throws instead of opening anything.
				String lobbyServer = System.getProperty("client.host");
				if (lobbyServer == null) throw new RuntimeException("no server defined");
				lobbyServer = System.getProperty("gbd.help.protocol", "http://") + lobbyServer + System.getProperty("gbd.help.path", "/help");
				Gdx.net.openURI(lobbyServer);
			}
		});
		Image lobbyButton = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.exitButtonImage));
		lobbyButton.setName("settings_button_lobby");
		this.addActorSeq(lobbyButton);

		lobbyButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// Leaving for the lobby is left entirely to the context; this bar keeps no state
				// of its own.
				context.deactivate();
			}
		});
	}
}
