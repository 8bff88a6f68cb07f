/*
 * Builds a small scene2d group that lists melee modifiers, one row per modifier with an icon and a
 * signed amount. The constructor first creates and measures every label to find the widest one. It
 * then lays the rows out from the top down and collects the union of the visible icon and digit
 * bounds. A circular backdrop actor, added before the rows so it draws behind them, is centred on
 * that union. The backdrop's disc texture is built once and shared by all instances.
 */
package com.elnezo.gbd.client.viewer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gbd.shared.GbdSharedVisualDefs;
import com.elnezo.gbd.shared.logic.MeleeModifier;

import java.util.List;

/**
 * A compact vertical list, drawn over a dark translucent circular backdrop,
 * of the melee modifiers of an expected melee: an icon and a +/- amount per
 * modifier, first entry at the top.
 */
class GbdMeleeModifiersList extends Group {
	private static final float pad = 0.15f ;
	private static final float textHeight = 0.9f ;
	/** The backdrop circle's diameter, relative to its content's larger side. */
	private static final float backdropMargin = 1.25f ;
	private static final float backdropAlpha = 0.65f ;
	private static final Color plusColor = new Color(0.25f, 0.9f, 0.3f, 1) ;
	private static final Color minusColor = new Color(1, 0.25f, 0.2f, 1) ;

	/**
	 * @param iconSize the display height of the modifier icons and of the
	 * amount text
	 */
	GbdMeleeModifiersList(List<MeleeModifier> modifiers, Skin skin, float iconSize) {
		// A null or empty list yields a hidden, zero-sized group with no children.
		if (modifiers == null || modifiers.isEmpty()) {
			setSize(0, 0) ;
			setVisible(false) ;
			return ;
		}
		float gap = iconSize * pad ;
		Label[] labels = new Label[modifiers.size()] ;
		float labelWidth = 0 ;
		for (int i = 0 ; i < labels.length ; ++i) {
			labels[i] = new Label(amountText(modifiers.get(i).getAmount()), skin) ;
			labels[i].setColor(modifiers.get(i).getAmount() > 0 ? plusColor : minusColor) ;
			// Scales the font so one line is textHeight × iconSize tall; e.g. iconSize 40 and a
			// font line height of 20 give scale 1.8, so a line is 36 high.
			labels[i].setFontScale(iconSize * textHeight / labels[i].getStyle().font.getLineHeight()) ;
			labels[i].pack() ;
			// This first pass only measures, because every row's label starts at the same x, which
			// depends on the widest label.
			labelWidth = Math.max(labelWidth, labels[i].getWidth()) ;
		}
		float rowHeight = iconSize + gap ;
		// Worked example: iconSize 40 gives gap 6; with labelWidth 30 the width is 6+40+6+30+6 =
		// 88, and two rows give height 2×46+6 = 98.
		float width = gap + iconSize + gap + labelWidth + gap ;
		float height = labels.length * rowHeight + gap ;
		// Added before the icons and labels so it is drawn behind them; its bounds are set only
		// after the loop has measured the content.
		Backdrop backdrop = new Backdrop() ;
		addActor(backdrop) ;
		Rectangle seen = null ;
		for (int i = 0 ; i < labels.length ; ++i) {
			// Row 0 is the top row; with height 98 and rowHeight 46, row 0 sits at y 52 and row 1
			// at y 6.
			float y = height - (i + 1) * rowHeight ;
			Image icon = new Image(GdxUtils.instance.loadTextureRegions(spriteName(modifiers.get(i).getKind())).first()) ;
			// Fits the icon's larger side to iconSize and keeps its aspect ratio; the next line
			// centres it in an iconSize square.
			float scale = iconSize / Math.max(icon.getWidth(), icon.getHeight()) ;
			icon.setSize(icon.getWidth() * scale, icon.getHeight() * scale) ;
			icon.setPosition(gap + (iconSize - icon.getWidth()) / 2, y + gap + (iconSize - icon.getHeight()) / 2) ;
			icon.setTouchable(Touchable.disabled) ;
			addActor(icon) ;
			labels[i].setPosition(gap + iconSize + gap, y + gap + (iconSize - labels[i].getHeight()) / 2) ;
			labels[i].setTouchable(Touchable.disabled) ;
			addActor(labels[i]) ;
			seen = union(seen, icon.getX(), icon.getY(), icon.getWidth(), icon.getHeight()) ;
			// Only the digits' glyph box counts, not the label's full line box, so empty line
			// space above and below the digits does not enlarge the circle.
			seen = union(seen, labels[i].getX(), digitsBottom(labels[i]),
					labels[i].getWidth(), digitsHeight(labels[i])) ;
		}
		if (seen == null) {
			//nothing was laid out
			setSize(0, 0) ;
			setVisible(false) ;
			return ;
		}
		//circular backdrop, centered on the visible content
		float diameter = Math.max(seen.width, seen.height) * backdropMargin ;
		// The circle is 1.25 × the larger side of the union and centred on it (e.g. an 80×90 union
		// gives a diameter of 112.5), so it can reach past the group's own width and height.
		backdrop.setBounds(seen.x + seen.width/2 - diameter/2, seen.y + seen.height/2 - diameter/2,
				diameter, diameter) ;
		setSize(width, height) ;
		// Children are all touch-disabled, so a touch inside the group's rectangle lands on the
		// group itself and reaches listeners added to it.
		setTouchable(Touchable.enabled) ;
	}

	/** Visual height of the digit glyphs (the scaled cap height) */
	private static float digitsHeight(Label label) {
		return label.getStyle().font.getCapHeight() * label.getFontScaleY() ;
	}

	/**
	 * In-group y of the digits' visual bottom: the line-height block is
	 * centred in the label, and the baseline sits descent pixels above the
	 * block's bottom.
	 */
	private static float digitsBottom(Label label) {
		// BitmapFontData stores descent as a negative number, hence the abs below; the result
		// lines up with the cap height used by digitsHeight.
		BitmapFont.BitmapFontData data = label.getStyle().font.getData() ;
		float scale = label.getFontScaleY() ;
		float blockHeight = data.lineHeight * scale ;
		return label.getY() + (label.getHeight() - blockHeight) / 2
				+ java.lang.Math.abs(data.descent) * scale ;
	}

	private static Rectangle union(Rectangle seen, float x, float y, float w, float h) {
		Rectangle r = new Rectangle(x, y, w, h) ;
		// Rectangle.merge grows seen in place and returns it, so only the first call allocates the
		// accumulated rectangle.
		return seen == null ? r : seen.merge(r) ;
	}

	private static String amountText(int amount) {
		// Positive amounts get an explicit "+" and negatives carry their own "-"; zero prints "0"
		// and is coloured with minusColor, because only amount > 0 picks plusColor.
		return amount > 0 ? "+" + amount : String.valueOf(amount) ;
	}

	private static String spriteName(MeleeModifier.Kind kind) {
		switch (kind) {
			case SIZE:
				return GbdClientVisualDefs.modifierSize ;
			case CLUB:
				return GbdViewer.corePack+GbdSharedVisualDefs.clubSrc ;
			case HELMET:
				return GbdViewer.corePack+GbdSharedVisualDefs.helmetSrc ;
			case SURPRISE:
				return GbdClientVisualDefs.modifierSurprise ;
			case STUN:
				return GbdClientVisualDefs.modifierStun ;
		}
		// Reached for a kind with no case above; a null kind fails earlier, in the switch itself,
		// with a NullPointerException.
		throw new RuntimeException("unknown melee modifier kind:" + kind) ;
	}

	/** A soft-edged circular disc, drawn dark and translucent behind the list. */
	private static class Backdrop extends Actor {
		private static final int textureSize = 128 ;
		/**
		 * Created on first draw by getTexture and shared by every Backdrop afterwards.
		 */
		private static Texture texture ;

		Backdrop() {
			setTouchable(Touchable.disabled) ;
		}

		private static Texture getTexture() {
			if (texture == null) {
				Pixmap p = new Pixmap(textureSize, textureSize, Pixmap.Format.RGBA8888) ;
				float r = textureSize / 2.0f ;
				for (int x = 0 ; x < textureSize ; ++x) {
					for (int y = 0 ; y < textureSize ; ++y) {
						float d = (float)Math.hypot(x + 0.5f - r, y + 0.5f - r) ;
						// Alpha is r − d clamped to [0,1], which gives a one-pixel soft rim; e.g.
						// r 64 and d 63.5 give alpha 0.5. White pixels let the batch tint set the
						// final colour.
						p.setColor(1, 1, 1, Math.max(0, Math.min(1, r - d))) ;
						p.drawPixel(x, y) ;
					}
				}
				texture = new Texture(p) ;
				texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) ;
				// The Pixmap is released once its pixels have been uploaded into the Texture.
				p.dispose() ;
			}
			return texture ;
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			// Combines the actor's own alpha, the inherited parent alpha and the fixed 0.65
			// backdrop opacity.
			float alpha = getColor().a * parentAlpha * backdropAlpha ;
			if (alpha <= 0) {
				return ;
			}
			// The batch tint is saved and restored so the black tint does not carry over to later
			// draws in the same batch.
			float saved = batch.getPackedColor() ;
			batch.setColor(0, 0, 0, alpha) ;
			batch.draw(getTexture(), getX(), getY(), getWidth(), getHeight()) ;
			batch.setPackedColor(saved) ;
		}
	}
}
