/*
 * Builds a group of image buttons that edit the lobby user's shield: a toggle between the primary
 * and secondary colour set, a pattern cycler, a symbol cycler and two colour cyclers. Each edit
 * button changes the lobby's user-info entity and then sends it with updateUserInfoInServer. The
 * set toggle only changes which set is selected. sync tints the colour buttons from the selected
 * set. No click handler here calls it, so the caller must call sync after changes to see the new
 * tints.
 */
package com.elnezo.gbd.client.lobby;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gbd.client.common.GbdViewerUtils;
import com.elnezo.gbd.client.viewer.GbdClientVisualDefs;
import com.elnezo.gbd.shared.entities.aspects.GbdShieldPattern;
import com.elnezo.gbd.shared.entities.aspects.GbdShieldSymbol;
import com.elnezo.gbd.shared.entities.aspects.GbdUserInfo;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;

//TODO : consider adding also a level label ?? -- meh
public class UserInfoControls {
	
	Group root;
	/**
	 * Indexed by colour number. Slot 1 stays null because the constructor skips the middle colour,
	 * so any code reading this array must skip nulls.
	 */
	private Image[] clrSelectors = new Image[3];
	
	public void sync(GbdSetup lobby) {
		boolean isPrimary = lobby.isPrimarySelected();
		Entity userInfo = lobby.getUserInfo();
		for (int i=0 ; i < clrSelectors.length ; i++) {
			if (clrSelectors[i] != null) {
				// The colours come from whichever set is selected, so selector i shows colour i of
				// the primary or the secondary set.
				PieceGbdShared.GbdColor[] curColors = isPrimary ? GbdUserInfo.getPrimaryColors(userInfo) : GbdUserInfo.getSecondaryColors(userInfo);
				PieceGbdShared.GbdColor curColor = curColors[i];
				clrSelectors[i].setColor(GbdViewerUtils.gbdColorToGdxColor(curColor));
			}
		}
	}
	
	public UserInfoControls(GbdSetup lobby,float stdMeasure) {
		root = new Group();
		
		Drawable primeSet = new TextureRegionDrawable( GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.primeSetSelector));
		Drawable secondarySet = new TextureRegionDrawable( GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.secondarySetSelector));
		// Every button is a third of stdMeasure, and positions step by 1.1 buttons to leave a
		// small gap. For example, stdMeasure 90 gives btnSz 30, so the columns sit at x = 0, 33
		// and 66.
		float btnSz = stdMeasure/3f;
		Image selectSet = new Image(primeSet);
		selectSet.setSize(btnSz, btnSz);
		root.addActor(selectSet);
		selectSet.setPosition(0, btnSz*2.2f);
		selectSet.addListener(new ClickListener() {
		    @Override
		    public void clicked(InputEvent event, float x, float y) {
		    	// The icon is picked from the state before the toggle. If primary was selected,
		    	// the secondary icon is shown, which matches the state after
		    	// togglePrimarySecondary.
		    	Drawable newDrawble = lobby.isPrimarySelected() ? secondarySet : primeSet;
		    	selectSet.setDrawable(newDrawble);
		    	lobby.togglePrimarySecondary();
		    }
		});
		
		Image selectPat = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.patternSelector));
		selectPat.setSize(btnSz, btnSz);
		root.addActor(selectPat);
		selectPat.setPosition(btnSz*1.1f, btnSz*1.1f);
		selectPat.addListener(new ClickListener() {
		    @Override
		    public void clicked(InputEvent event, float x, float y) {
		    	togglePattern(lobby.getUserInfo());
		    	lobby.updateUserInfoInServer();
		    }
		});
		
		Image selectSym = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.symbolSelector));
		selectSym.setSize(btnSz, btnSz);
		root.addActor(selectSym);
		selectSym.setPosition(btnSz*1.1f, btnSz*2.2f);
		selectSym.addListener(new ClickListener() {
		    @Override
		    public void clicked(InputEvent event, float x, float y) {
		    	toggleSymbol(lobby.getUserInfo());
		    	lobby.updateUserInfoInServer();
		    }
		});	
		
		// The colour buttons stack in the third column from y = 1.1·btnSz. The skipped index does
		// not advance y, so colours 0 and 2 land at 1.1 and 2.1 btnSz.
		float deltaY = btnSz*1.1f;
		float y = deltaY;
		for (int i=0; i < 3 ; ++i) {
			//skip middle
			if (i == 1) {
				continue;
			}
			Image selectClr = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdClientVisualDefs.colorSelector));
			selectClr.setSize(btnSz, btnSz);
			root.addActor(selectClr);
			selectClr.setPosition(btnSz*2.2f, y);
			y += btnSz;
			// The loop index is copied into a final local so the listener keeps this button's
			// colour number.
			final int colorNum = i;
			selectClr.addListener(new ClickListener() {
			    @Override
			    public void clicked(InputEvent event, float x, float y) {
			       boolean isPrimary = lobby.isPrimarySelected();
			       Entity userInfo = lobby.getUserInfo();
			       toggleColor(userInfo,isPrimary,colorNum);
			       lobby.updateUserInfoInServer();
			    }
			});
			clrSelectors[i] = selectClr;
		}
	}
	
	private void togglePattern(Entity userInfo) {
		GbdShieldPattern current = GbdUserInfo.getPattern(userInfo);
		// Adding one and taking the remainder wraps the last value to the first. With 4 patterns,
		// ordinal 3 becomes 4 % 4 = 0.
		int newOrdinal = current.ordinal()+1;
		GbdShieldPattern newPat = GbdShieldPattern.values()[newOrdinal % GbdShieldPattern.values().length];
		GbdUserInfo.setPattern(userInfo, newPat);
	}
	
	private void toggleSymbol(Entity userInfo) {
		GbdShieldSymbol current = GbdUserInfo.getSymbol(userInfo);
		int newOrdinal = current.ordinal()+1;
		GbdShieldSymbol newSym = GbdShieldSymbol.values()[newOrdinal % GbdShieldSymbol.values().length];
		GbdUserInfo.setSymbol(userInfo, newSym);
	}
	
	private void toggleColor(Entity userInfo,boolean primary, int num) {
		// num is always 0 or 2, because only those colour buttons exist.
		GbdUserInfo.cycleColor(userInfo, primary, num);
	}

	public Actor getRoot() {
		return root;
	}

}
