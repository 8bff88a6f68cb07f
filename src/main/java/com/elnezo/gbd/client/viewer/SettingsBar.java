/*
 * Builds a side menu at sideMenuX and the given y on the first control layer, holding a help
 * button and then an exit button in sequence. Help opens a browser URI assembled from system
 * properties, and exit calls viewer.terminate.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gbd.client.common.SideMenu;

public class SettingsBar extends SideMenu {
	private Image helpButton,lobbyButton;
	public SettingsBar(GbdViewer viewer,GainDimension2D cellSize,float yPos) {
		super(cellSize,"settings",viewer.getControlGeometry().sideMenuWidth,null);
		
		viewer.getContext().setActorLayer(getRoot(), viewer.getFirstControlLayer());
		getRoot().setPosition(viewer.getControlGeometry().sideMenuX,yPos);
		
		helpButton=new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.helpButtonImage));
		helpButton.setName("settings_button_help");
		addActorSeq(helpButton);
		helpButton.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				String lobbyServer=System.getProperty("client.host");
				if (lobbyServer==null) {
					throw new RuntimeException("no server defined");
				}
				String helpProtocol=System.getProperty("gbd.help.protocol","http://");
				String helpPath=System.getProperty("gbd.help.path","/help");
				
				Gdx.net.openURI(helpProtocol+lobbyServer+helpPath);
			}
		});

		lobbyButton=new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.exitButtonImage));
		lobbyButton.setName("settings_button_lobby");
		addActorSeq(lobbyButton);
		lobbyButton.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				viewer.terminate();
			}
		});
	}
}
