/*
 * Shows a HUD strip with one badge per player named in the fixed view entity's player info. Each
 * badge carries a name label, a shield, a connection lamp, a played mark and an optional red hint.
 * The viewer calls update with elapsed real time. Every two seconds it creates any missing badges
 * left to right, derives each player's connection state from the keep-alive age, and overrides the
 * local player's badge when the client connection is not OK. crown moves the winner's badge to the
 * centre of the background at double scale, and reset removes all badges so the next refresh
 * rebuilds them.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.elnezo.gain.client.gdx.GainActor;
import com.elnezo.gain.client.gdx.GainActorBase;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;
import com.elnezo.gain.shared.responses.PlayerStatus;
import com.elnezo.gain.shared.responses.TurnBasesPlayerStatus;
import com.elnezo.gbd.client.common.GbdViewerUtils;
import com.elnezo.gbd.shared.entities.aspects.GbdViewConst;
import com.elnezo.hexgain.client.model.ConnectionStatus;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerInfos {
	private static Logger logger=LoggerFactory.getLogger(PlayerInfos.class.toString());
	
	//TODO:make configurable
	private final long BadLatencyMs=100,DisconnectedAgeMs=8000;
	
	private final GbdViewer viewer;
	/**
	 * Real seconds since the last refresh. It is set back to 0, not reduced by the period, so any
	 * time beyond the period is dropped.
	 */
	private float timeSinceLastPlayerInfoUpdateSec;
	private static final float playerInfoUpdatePeriodSec=2.0f;
	
	private static final String userLabelImageName="user_label";
	private static final String blankConStr=GbdViewer.corePack+"button_off";
	private static final String noConStr=GbdViewer.corePack+"button_red";
	private static final String badConStr=GbdViewer.corePack+"button_yellow";
	private static final String goodConStr=GbdViewer.corePack+"button_green";
	private static final String playedStr=GbdViewer.corePack+"v";
	
	/**
	 * Badges keyed by player name as it appears in the view entity's player info map. reset and
	 * update touch this map inside synchronized blocks.
	 */
	private Map<String,GbdPlayerInfo> playerInfos=new HashMap<>();
	
	static private final float HINT_FONT_SHARE=0.7f;
	static private final String NO_HINT_TEXT="no connection";
	
	/**
	 * Filled once in the constructor with one drawable per ConnState, so GbdPlayerInfo.update
	 * always finds an entry.
	 */
	private final Map<ConnState,Drawable> connStateDrawableMap;
	private static enum ConnState {Disconnected, Bad, Good};
	
	class GbdPlayerInfo {
		private final GainActor piActor,piFlag;
		private final Label piLabel,piHint;
		private final Image piConnectivity,piPlayed;
		/**
		 * Starting position of the badge, kept so crown can restore it before it animates.
		 */
		private final float initialX,initialY;
		
		/**
		 * Starts null, so the first update always sets the lamp drawable, because update is always
		 * passed a non-null state.
		 */
		private ConnState lastConnectivity=null;
		
		GbdPlayerInfo(double xPos,com.elnezo.gbd.shared.entities.aspects.GbdPlayerInfo playerInfo) {
			initialX=(float)xPos;
			initialY=viewer.getControlGeometry().playerStripY;
			
			// Both the badge and its shield get ids that are issued and registered by the model.
			int piId=viewer.getModel().issueAndRegisterClientSideEntityId();
			LocationExplicit piLoc=new LocationExplicit(viewer.getHudLayer(),new GainPoint(xPos,viewer.getControlGeometry().playerStripY));
			
			piActor=viewer.getActorFactory().createPlayerInfo(piId, piLoc);
			int flagId=viewer.getModel().issueAndRegisterClientSideEntityId();
			piFlag=viewer.getActorFactory().createShield(flagId,playerInfo);
			
			viewer.resizeToDimByHeight(piActor,"player_profile_dim",1.0f);
			
			piLabel=new Label("",viewer.getSkin(),"gbdPlayerLabel");
			piHint=new Label("",viewer.getSkin(),"gbdPlayerLabel"); 
			piHint.setVisible(false);

			piConnectivity=new Image(GdxUtils.instance.loadSingleTextureRegion(blankConStr));
			piPlayed=new Image(GdxUtils.instance.loadSingleTextureRegion(playedStr));
			
			// The shield, labels and icons are attached only when a child with this name suffix
			// exists. Otherwise they belong to no actor and never show, and only an error is
			// logged.
			Actor labelBk=piActor.getGainActorRecursiveByChildByNameSuffix(userLabelImageName);
			if (labelBk!=null) {
				Color bkColor=GdxUtils.gainColorToGDXColor(GbdViewerUtils.gbdColorToGainColor(playerInfo.color3));
				labelBk.setColor(bkColor);
				
				((GainActorBase)labelBk).addActor(piFlag);
				((GainActorBase)labelBk).addActor(piLabel);
				((GainActorBase)labelBk).addActor(piHint);
				((GainActorBase)labelBk).addActor(piConnectivity);
				((GainActorBase)labelBk).addActor(piPlayed);
				// The sizes and positions below are proportions of this child's width and height.
				Actor labelBkImage=((GainActorBase)labelBk).getChild(0);
				
				// Icons are 18% of the background width and sit 12% of the badge height below the
				// origin. For example, a width of 200 gives 36-pixel icons centred at x = 100 - 18
				// = 82.
				float pics=labelBkImage.getWidth()*0.18f;
				float underLabelY=-(piActor.getHeight()*0.12f);
				piConnectivity.setSize(pics,pics);
				piConnectivity.setPosition(labelBkImage.getWidth()/2-(pics/2),underLabelY);

				viewer.resizeToDimByHeight(piFlag,"player_profile_dim",0.6f);
				piFlag.setPosition(labelBkImage.getWidth()/2-(piFlag.getWidth()/2),-piFlag.getHeight());
				
				piPlayed.setSize(pics,pics);
				// The played mark takes the same size and spot as the connection lamp, so the two
				// overlap.
				piPlayed.setPosition(labelBkImage.getWidth()/2-(pics/2),underLabelY);

				float fontScale=GdxUtils.getFontScale(32.0f, labelBkImage.getWidth(),14);
				
				// The label text uses a colour that contrasts with the player's background colour.
				Color fgColor=GdxUtils.contrast(bkColor);
				piLabel.setColor(fgColor);
				piLabel.setFontScale(fontScale);
				piLabel.setPosition(labelBkImage.getWidth()*0.25f, labelBkImage.getHeight()*0.62f);

				piHint.setColor(Color.RED);
				piHint.setFontScale(fontScale*HINT_FONT_SHARE);
				piHint.setAlignment(Align.center);
				piHint.setWidth(labelBkImage.getWidth());
				// The hint spans the whole background width, is centred, and sits 1.4 icon sizes
				// below the icons.
				piHint.setPosition(0,underLabelY-(pics*1.4f));
				
			} else {
				logger.error("labelBk not found");
			}
		}

		/**
		 * A null hint hides the hint label and keeps its old text. The lamp drawable is swapped
		 * only when the state changes.
		 */
		void update(String text,ConnState connState,boolean played,String hint) {
			piHint.setVisible(hint!=null);
			if (hint!=null) {
				piHint.setText(hint);
			}
			if (connState!=lastConnectivity) {
				piConnectivity.setDrawable(connStateDrawableMap.get(connState));
				lastConnectivity=connState;
			}
			piPlayed.setVisible(played);
			piLabel.setText(text);
		}
	}
	
	/**
	 * An unknown winner is logged and ignored. Running actions are cleared and scale and position
	 * are restored, so a repeated call starts from the same state.
	 */
	public void crown(String winner) {
		GbdPlayerInfo wpi=playerInfos.get(winner);
		if (wpi==null) {
			logger.error("failed to find winner player info:"+winner);
			return;
		}
		wpi.piActor.clearActions();
		wpi.piActor.setScale(1.0f, 1.0f);
		wpi.piActor.setPosition(wpi.initialX, wpi.initialY);
		
		// The origin is set to the centre so the badge grows around its middle rather than from
		// its corner.
		wpi.piActor.setOrigin(wpi.piActor.getWidth()/2,wpi.piActor.getHeight()/2);

		float bgWidth=(float)viewer.getControlGeometry().backgroundSize.getWidth();
		float bgHeight=(float)viewer.getControlGeometry().backgroundSize.getHeight();
		
		// The target is computed from the unscaled size, so the badge is centred on the background
		// before scaling.
		float targetX=(bgWidth-wpi.piActor.getWidth())/2;
		float targetY=(bgHeight-wpi.piActor.getHeight())/2;
		
		// Both actions are added separately and last 2 seconds each, so the scaling and the move
		// run together.
		wpi.piActor.addAction(Actions.scaleTo(2.0f, 2.0f,2.0f));
		wpi.piActor.addAction(Actions.moveTo(targetX, targetY,2.0f));
	}
	
	/**
	 * Loads the three lamp textures once for all badges. The blank lamp is set only when a badge
	 * is created.
	 */
	public PlayerInfos(GbdViewer viewer) {
		this.viewer=viewer;
		
		Drawable noConDrawable=new SpriteDrawable(new Sprite(GdxUtils.instance.loadSingleTextureRegion(noConStr)));
		Drawable badConDrawable=new SpriteDrawable(new Sprite(GdxUtils.instance.loadSingleTextureRegion(badConStr)));
		Drawable goodConDrawable=new SpriteDrawable(new Sprite(GdxUtils.instance.loadSingleTextureRegion(goodConStr)));
		
		connStateDrawableMap=new HashMap<>();
		connStateDrawableMap.put(ConnState.Disconnected, noConDrawable);
		connStateDrawableMap.put(ConnState.Bad, badConDrawable);
		connStateDrawableMap.put(ConnState.Good, goodConDrawable);
		
	}
	
	/**
	 * Removes each badge's root actor from the stage tree, then empties the map, so the next
	 * refresh creates fresh badges.
	 */
	public void reset() {
		synchronized (playerInfos) {
			for (GbdPlayerInfo gpi : playerInfos.values()) {
				gpi.piActor.remove();
			}
			playerInfos.clear();
		}
	}
	
	public void update(float deltaRealTimeSec) {
		timeSinceLastPlayerInfoUpdateSec+=deltaRealTimeSec;
		// The refresh runs only once the time strictly exceeds 2 seconds. It also stops early when
		// there is no fixed view entity or no player info.
		if (timeSinceLastPlayerInfoUpdateSec>playerInfoUpdatePeriodSec) {
			timeSinceLastPlayerInfoUpdateSec=0;
			Entity cve=viewer.getModel().getFixedViewEntity();
			if (cve==null) {
				return;
			}
			
			Map<String,com.elnezo.gbd.shared.entities.aspects.GbdPlayerInfo> gbdPlayersInfo=GbdViewConst.getPlayerInfo(cve);
			if (gbdPlayersInfo==null) {
				return;
			}
			// x advances by 1.1 times the width of each badge created in this pass. Badges that
			// already exist keep their position.
			double currentX=viewer.getControlGeometry().playerStripLeft;
			for (String player:gbdPlayersInfo.keySet()) {
				GbdPlayerInfo info;
				// Lookup and creation share one lock with reset, so a badge cannot be created into
				// a map that is being cleared.
				synchronized (playerInfos) {
					info=playerInfos.get(player);
					if (info==null) {
						info=new GbdPlayerInfo(currentX,gbdPlayersInfo.get(player));
						currentX+=(info.piActor.getWidth())*1.1f; 
						playerInfos.put(player,info);
					} 
				}
				String userName=GainServerProtocol.playerToUser(player);
				String text=userName;
				
				PlayerStatus status=viewer.getModel().getPlayerStatus(player);

				// Stays Disconnected and not played when there is no status, or when the status is
				// not turn based.
				ConnState connState=ConnState.Disconnected;
				boolean played=false;
				if (status==null) {
					logger.info("no status for player:"+player);
				} else {
					if (status instanceof TurnBasesPlayerStatus tbps) {
						played=tbps.isPlayed();
						connState=ConnState.Good;
						// The disconnect check runs first. For example, an age of 9000 gives
						// Disconnected, not Bad.
						if (tbps.getLastKeepAliveAge()>DisconnectedAgeMs) {
							connState=ConnState.Disconnected;
						} else if (tbps.getLastKeepAliveAge()>BadLatencyMs) {
							connState=ConnState.Bad;
						}
					} else {
						logger.error("exepcted turn based player status, got:"+status);
					}
				}
				String hint=null;
				// For the local player, a non-OK client connection forces Disconnected and shows
				// the model's hint, or "no connection" if there is none.
				if (player.equals(viewer.getModel().getMyPlayerName())) { //me
					if (viewer.getModel().getConnectionStatus()!=ConnectionStatus.OK) {
						connState=ConnState.Disconnected;
						String cause=viewer.getModel().getConnectionHint();;
						hint=(cause==null)?NO_HINT_TEXT:cause;
					}
				}
				info.update(text,connState,played,hint);
			}
		}
	}
}
