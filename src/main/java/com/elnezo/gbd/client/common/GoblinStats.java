/*
 * Builds and refreshes a scene2d group that shows a goblin's ID card: the card image, a name
 * field, a profile actor, stat icons and a row of point trackers. Callers add the group from
 * getRoot and refresh it through syncToEntity, which shows an entity read-only, or syncToBuilder,
 * which keeps the builder for editing. Both paths feed the private syncToEntity, which swaps the
 * profile actor, shows or hides the trackers, sets the name and rebuilds the icons. In edit mode a
 * click on a stat icon asks the builder for a bonus and then redraws from that same builder.
 */
package com.elnezo.gbd.client.common;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.elnezo.gain.client.gdx.GainActorBase;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.client.viewer.GbdViewer;
import com.elnezo.gbd.shared.entities.GoblinBuilder;
import com.elnezo.gbd.shared.entities.GoblinBuilder.BonusProperty;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.logic.GbdGameLogic;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoblinStats {

	private static Logger logger = LoggerFactory.getLogger(GoblinStats.class.getSimpleName());

	private static final String gid = GbdViewer.corePack+"gid";

	private static final String propmod = "propmod_white";

	private static final String wis1="up_wis1";
	private static final String wis2="up_wis2";
	private static final String wis3="up_wis3";

	/**
	 * Noise icons run opposite to the value: noise 1 shows snk3 and noise 3 shows snk1, as
	 * syncStats maps them.
	 */
	private static final String snk1="up_snk1";
	private static final String snk2="up_snk2";
	private static final String snk3="up_snk3";


	private static final String nim4="up_nim4";
	private static final String nim3="up_nim3";
	private static final String nim2="up_nim2";
	private static final String nim1="up_nim1";

	private static final String sml1="up_sml1";
	private static final String sml2="up_sml2";
	private static final String sml3="up_sml3";

	private static final String spd1="up_spd1";
	private static final String spd2="up_spd2";
	private static final String spd3="up_spd3";

	private static final String ctGreen = GbdViewer.corePack+"button_green";
	private static final String ctOff = GbdViewer.corePack+"button_off";
	private static final String ctYellow = GbdViewer.corePack+"button_yellow";


	private final GbdActorFactoryBase actorFactory;

	/**
	 * Offsets are relative to the card, and nearly all scale with its width, even the vertical
	 * ones; only textY and profY use the height. For a 400-wide card statsX is {4,124,244,60,188}
	 * and statsY is {4,4,4,112,112}: three icon slots on the lower row and two on the upper row,
	 * inside statsRoot at (20,20).
	 */
	class GoblinStatsGeometry {
		public final float statWidth;
		public final float[] statsX,statsY;
		/**
		 * Caps the name length and sets how many 'W' glyphs the name font is scaled to fit.
		 */
		public final int maxTextChars=9;
		public final float textY,textX;
		public final float rootX,rootY;
		public final float ptX, ptY,ptSize;
		public final float idHeight, idWidth, idX, idY;
		public final float profX,profW,profY;

		public GoblinStatsGeometry(float idWidth,float idHeight) {
			//these geo params are probably not expressed very well. should be percentage of area width/height
			statsX = new float[] {
					idWidth*0.01f,idWidth*0.31f,idWidth*0.61f,
					idWidth*0.15f,idWidth*0.47f };
			statsY = new float[] {
					idWidth*0.01f,idWidth*0.01f,idWidth*0.01f,
					idWidth*0.28f,idWidth*0.28f };

			this.textY	 = idHeight*0.37f;
			this.textX	 = idWidth*0.15f;

			this.idHeight=idHeight;
			this.idWidth=idWidth;

			this.statWidth=idWidth*0.27f;

			this.idX = 0;
			this.idY = 0;

			this.rootX = idWidth*0.05f;
			this.rootY = idWidth*0.05f;

			this.ptSize = idWidth*0.1f;

			this.ptX = 0;
			// A negative offset puts the tracker row below the card; with ptSize 40 it sits at y
			// -44.
			this.ptY = -ptSize*1.1f;

			this.profX = idWidth*0.22f;
			this.profW = idWidth*0.65f;
			this.profY = idHeight*0.57f;
		}
	}

	/**
	 * Every entry needs a prefix that StatsEditListener recognises, or the constructor throws
	 * while attaching listeners.
	 */
	String []  allStats = {
			wis1,wis2,wis3,snk1,snk2,snk3,nim1,nim2,nim3,nim4,sml1,sml2,sml3,spd1,spd2,spd3
	};

	Map<String,Image> statImages = new HashMap<>();
	/**
	 * One tint overlay per property, hidden until setImgEnabledByProp places it over that
	 * property's icon.
	 */
	Map<BonusProperty,Image> statMods = new HashMap<>();

	private final Group ptRoot;
	private final Group root;

	private final Group statsRoot;
	private final Image idCard;
	private final TextField goblinName;
	private GainActorBase profileImage;

	/**
	 * Null means view-only mode; the click listener, the name field, the trackers and the tint
	 * overlays all check or depend on it.
	 */
	private GoblinBuilder currentEditor = null;
	private final GoblinStatsGeometry geometry;

	/**
	 * Holds the sprite id registered with actorFactory.context, so the previous profile sprite can
	 * be removed before the next one is created.
	 */
	private Integer currentProfileId=null;

	class StatsEditListener extends ClickListener {

		private final BonusProperty associatedProperty;

		/**
		 * Maps the texture-name prefix to its property; any other prefix throws.
		 */
		StatsEditListener(String statStr) {
			if (statStr.startsWith("up_wis")) {
				associatedProperty = BonusProperty.WISDOM;
			}else if (statStr.startsWith("up_nim")) {
				associatedProperty=BonusProperty.NIMBLENESS;
			}else if (statStr.startsWith("up_spd")) {
				associatedProperty=BonusProperty.SPEED;
			}else if (statStr.startsWith("up_sml")) {
				associatedProperty=BonusProperty.SMELL;
			}else if (statStr.startsWith("up_snk")) {
				associatedProperty=BonusProperty.NOISE;
			}else {
				throw new RuntimeException("unknown stats string:"+statStr);
			}
		}

		@Override
		public void clicked(InputEvent event, float x, float y) {
			// Clicks do nothing without an editor. A failed addBonus is only logged, but the view
			// is still resynced. currentProfileId is set here, because syncToBuilder assigned it
			// along with currentEditor, so the same profile id is reused.
			if (currentEditor!=null) {
				boolean success = currentEditor.addBonus(associatedProperty);
				if (!success) {
					logger.info("cant add");
				}
				syncToBuilder(currentEditor,currentProfileId);
			}
		}

	}

	public GoblinStats(float idReqW,float idMaxH,Skin skin, GbdActorFactoryBase actorFactory) {

		this.actorFactory = actorFactory;
		// The card is sized by the requested width; its height follows the texture's ratio and
		// feeds the geometry.
		idCard =GdxUtils.instance.createImageByWidth(gid, idReqW);
		idCard.setName("idCard");

		//1. create geometry
		this.geometry = new GoblinStatsGeometry(idReqW,idCard.getHeight());

		float nameWidth = idReqW - 2*geometry.textX;

		BitmapFont nameFont = skin.getFont("gbd-goblin-name-font");

		TextFieldStyle nameStyle = skin.get("gbdGoblinName",TextFieldStyle.class);

		// The background's left and right insets take text space away, so they are subtracted
		// before the font is fitted.
		float padding = nameStyle.background==null?0:(nameStyle.background.getLeftWidth()+nameStyle.background.getRightWidth());

		nameFont.getData().setScale(1);
		// Lays out nine 'W's at scale 1, then scales the font so they span the free width.
		// Example: width 400 gives textX 60 and nameWidth 280; padding 20 leaves 260; a layout 520
		// wide gives scale 0.5. The scale is set on the font the skin returns. Math.max keeps the
		// scale positive if padding exceeds the width.
		GlyphLayout widest = new GlyphLayout(nameFont, new String(new char[geometry.maxTextChars]).replace('\0', 'W'));
		float adjustment = Math.max(nameWidth-padding,1)/widest.width;
		nameFont.getData().setScale(adjustment);

		goblinName = new TextField("", skin,"gbdGoblinName");
		goblinName.setWidth(nameWidth);

		goblinName.setName("goblinName");

		root = new Group();
		root.setName("stats root");

		statsRoot = new Group();
		ptRoot = new Group();
		ptRoot.setName("points root");

		// The order of adding sets the draw order: card, icons, name, trackers. The profile actor
		// is added later in syncToEntity, so it draws last.
		root.addActor(idCard);
		root.addActor(statsRoot);
		root.addActor(goblinName);
		root.addActor(ptRoot);

		idCard.setPosition(geometry.idX, geometry.idY);
		statsRoot.setPosition(geometry.rootX, geometry.rootY);
		ptRoot.setPosition(geometry.ptX, geometry.ptY);
		goblinName.setPosition(geometry.textX, geometry.textY);
		goblinName.setMaxLength(geometry.maxTextChars);

		goblinName.setTextFieldListener(new TextFieldListener() {

			@Override
			public void keyTyped(TextField textField, char c) {
				// Writes to the editor on each key; this relies on the field being disabled
				// whenever currentEditor is null. Enter or return hides the on-screen keyboard.
				currentEditor.setName(textField.getText());
				if (c=='\n' || c=='\r') {
					textField.getOnscreenKeyboard().show(false);
				}
			}
		});

		float singleStatWidth = geometry.statWidth;
		// Each icon Image is created once here; syncStats only picks which ones to attach and
		// where to place them.
		for (String statStr : allStats) {
			Image statImg = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdViewer.corePack+statStr));
			statImages.put(statStr, statImg);
			GdxUtils.setSizeByWidthKeepRatio(statImg, singleStatWidth);
			statImg.addListener(new StatsEditListener(statStr));
		}

		for (BonusProperty bonusProperty : BonusProperty.values()) {
			Image statMod = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdViewer.corePack+propmod));
			statMods.put(bonusProperty, statMod);
			statMod.setVisible(false);
			GdxUtils.setSizeByWidthKeepRatio(statMod, singleStatWidth);

		}




	}


	public void syncToEntity(Entity e,int newProfileActorId) {
		// Non-goblin entities are ignored, so the previous display stays. The editor is cleared
		// before the shared sync so the card renders read-only.
		if (!PieceGbdShared.isGoblin(e)) return;
		currentEditor = null;
		syncToEntity(
				EntityShared.getId(e),
				EntityShared.getName(e),PieceGbdShared.getGoblinVis(e),PieceGbdShared.getGoblinUnseen(e), newProfileActorId);
	}

	public void syncToBuilder(GoblinBuilder builder,int newProfileActorId) {
		currentEditor = builder;
		syncToEntity(
				builder.getId(),builder.getName(),builder.getVgprops(),builder.getUgprops(), newProfileActorId);
	}

	private void syncToEntity(int id,String name,GoblinVisibleProperties gvp,GoblinUnseenProperties gup,int newProfileActorId) {
		float idHeight = idCard.getHeight();
		float idWidth = idCard.getWidth();

		// The old profile sprite is removed before the new id is recorded; the first call has no
		// previous id.
		if (currentProfileId!=null) {
			actorFactory.context.removeSprite(currentProfileId);
		}
		currentProfileId = newProfileActorId;

		profileImage = actorFactory.createGoblinProfileBaseActor(id, gvp, newProfileActorId);

		root.addActor(profileImage);
		GdxUtils.setSizeByWidthKeepRatio(profileImage, geometry.profW);
		profileImage.setPosition(geometry.profX, geometry.profY);


		// Unassigned-point trackers are only meaningful while editing.
		if (currentEditor!=null) {
			syncUnassignedPoints(gvp,gup,idWidth);
			ptRoot.setVisible(true);
		}else {
			ptRoot.setVisible(false);
		}
		goblinName.setText(name);
		goblinName.setDisabled(currentEditor == null);
		// Runs after currentEditor is settled, because icon choice and tinting depend on edit
		// mode.
		syncStats(gup);

	}
	/**
	 * Tints the property's overlay by the builder's bonus cost: 0 or -1 is red and makes the icon
	 * unclickable; costs 1 to 5 run from green through yellow to orange-red; any other cost
	 * throws. The overlay is untouchable so clicks reach the icon beneath it. It takes the icon's
	 * position, so the icon must already be placed.
	 */
	private void setImgEnabledByProp(Image img, BonusProperty prop) {
		int cost = currentEditor.getBonusCost(prop);
		Color modColor;
		switch(cost) {
		case -1: //doesnt really make sense
		case 0:
			// Color(int) reads the value as RGBA8888.
			modColor=new Color(0xff0000ff);
			break;
		case 1:
			modColor = new Color(0x66ff33ff);
			break;
		case 2:
			modColor = new Color(0xccff66ff);
			break;
		case 3:
			modColor = new Color(0xffff00ff);
			break;
		case 4:
			modColor = new Color(0xff9933ff);
			break;
		case 5:
			modColor= new Color(0xff3300ff);
			break;
		default:
			throw new RuntimeException("unexpected cost:"+cost);
		}
		Image mod = statMods.get(prop);
		mod.setTouchable(Touchable.disabled);
		mod.setColor(modColor);
		img.setTouchable(cost<=0?Touchable.disabled:Touchable.enabled);
		// statsRoot was cleared in syncStats, so adding the overlay now puts it above the icon it
		// covers.
		statsRoot.addActor(mod);
		mod.setPosition(img.getX(),img.getY());
		mod.setVisible(true);
	}

	private void syncStats(GoblinUnseenProperties gup) {

		List<Image> stats = new LinkedList<>();

		boolean editMode = currentEditor!=null;

		Image wisImg = null;
		//the base value of wisdom, speed, nimbleness and noise only gets an image in the editor
		switch (gup.getWisdom()) {
		case 1:
			wisImg = editMode?statImages.get(wis1):null;
			break;
		case 2:
			wisImg = statImages.get(wis2);
			break;
		case 3:
			wisImg = statImages.get(wis3);
			break;
		default:
			throw new RuntimeException("bad wisdom value");
		}

		Image spdImg=null;

		switch (gup.getSpeed()) {
		case 1:
			spdImg = editMode?statImages.get(spd1):null;
			break;
		case 2:
			spdImg = statImages.get(spd2);
			break;
		case 3:
			spdImg = statImages.get(spd3);
			break;
		default:
			throw new RuntimeException("bad speed value");
		}

		Image nimImg=null;

		switch (gup.getNimbleness()) {
		case 1:
			nimImg = editMode?statImages.get(nim1):null;
			break;
		case 2:
			nimImg = statImages.get(nim2);
			break;
		case 3:
			nimImg = statImages.get(nim3);
			break;
		case 4:
			nimImg = statImages.get(nim4);
			break;
		default:
			throw new RuntimeException("bad nim value");
		}

		Image snkImg=null;

		// Noise is shown from the high end: value 3 is the base level that gets an image only in
		// the editor.
		switch (gup.getNoise()) {
		case 1:
			snkImg = statImages.get(snk3);
			break;
		case 2:
			snkImg = statImages.get(snk2);
			break;
		case 3:
			snkImg = editMode?statImages.get(snk1):null;
			break;
		default:
			throw new RuntimeException("bad noise value");
		}

		Image smlImg=null;

		// Smell has no base-level exception; each value gets an icon.
		switch (gup.getSmell()) {
		case 1:
			smlImg = statImages.get(sml1);
			break;
		case 2:
			smlImg = statImages.get(sml2);
			break;
		case 3:
			smlImg = statImages.get(sml3);
			break;
		default:
			throw new RuntimeException("bad smell value");
		}

		int i = 0;
		// Clearing also removes last call's tint overlays; they come back only if edit mode
		// re-adds them.
		statsRoot.clearChildren();
		// Non-null icons fill the slots in the order wis, nim, spd, sml, snk. Example: read-only
		// with wisdom 1, speed 1 and noise 3 puts nimbleness in slot 0 and smell in slot 1.
		for (Image stat : new Image []{wisImg,nimImg,spdImg,smlImg,snkImg}) {
			if (stat!=null) {
				statsRoot.addActor(stat);
				stat.setPosition(geometry.statsX[i], geometry.statsY[i]);
				i++;
			}
		}

		// In edit mode every image is non-null, since the base-level branches return null only
		// outside the editor.
		if (currentEditor!=null) {

			setImgEnabledByProp(wisImg,BonusProperty.WISDOM);
			setImgEnabledByProp(snkImg,BonusProperty.NOISE);
			setImgEnabledByProp(nimImg,BonusProperty.NIMBLENESS);
			setImgEnabledByProp(smlImg,BonusProperty.SMELL);
			setImgEnabledByProp(spdImg,BonusProperty.SPEED);
		}

		logger.info("reset stats: "+stats.size());
	}



	public Actor getRoot() {
		return root;
	}

	/**
	 * The total tracker count comes from calcUnassigned on the visible properties, and the
	 * available count from the unseen ones. Trackers are rebuilt only when the total changes. Each
	 * tracker is a ptSize square spaced 1.1·ptSize apart, so ptSize 40 puts them at x 0, 44, 88.
	 */
	public void syncUnassignedPoints(GoblinVisibleProperties gvp,GoblinUnseenProperties gup,float idWidth) {

		int numTrackers = GbdGameLogic.calcUnassigned(gvp);

		int numAvailableTrackers = gup.getUnassignedPoints();

		int x = 0;

		if (ptRoot.getChildren().size != numTrackers) {
			ptRoot.clearChildren();

			for (int i=0;i<numTrackers;i++) {

				Image tracker = new Image(GdxUtils.instance.loadSingleTextureRegion(ctOff));
				tracker.setName("pt_"+i);

				ptRoot.addActor(tracker);
				tracker.setPosition(x,0);
				tracker.setSize(geometry.ptSize, geometry.ptSize);

				x+=geometry.ptSize*1.1f;

			}

			logger.info("reset command trackers : "+numTrackers);


		}

		int tIndex = 0;

		// The first numAvailableTrackers trackers turn green and the rest yellow; with 3 trackers
		// and 1 available, that gives green, yellow, yellow.
		for (Actor a : ptRoot.getChildren()) {
			// A non-Image child is skipped without advancing the index, so it takes no colour
			// slot.
			if (!(a instanceof Image)) {
				logger.error("unexpected actor:"+a);
				continue;
			}

			boolean trackerFree=tIndex < numAvailableTrackers;
			String textureName = trackerFree  ? ctGreen : ctYellow;

			Drawable d = new SpriteDrawable(new Sprite(GdxUtils.instance.loadSingleTextureRegion(textureName)));
			Image t = (Image) a;
			t.setDrawable(d);

			tIndex++;

		}

		logger.info("updated points trackers : "+numAvailableTrackers+" / "+numTrackers);
	}

}
