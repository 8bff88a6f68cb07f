/*
 * Shows one goblin's name, its five stats with a plus button each, and a row of point beads. show
 * stores the builder and calls refresh, which rebuilds the icon cells and beads from the builder's
 * unseen properties. Each key typed in the name field is written back to the builder. A plus
 * button tries to buy that bonus, rebuilds the board if the purchase went through, and reports the
 * tap to the Listener. Stat images are loaded on first use into a cache that dispose releases.
 */
package com.elnezo.gbd.client.lobby.training;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elnezo.gbd.shared.entities.GoblinBuilder;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.logic.GbdGameLogic;

import java.util.HashMap;
import java.util.Map;

class StatsBoard extends Group {

	interface Listener {
		/**
		 * bought is true only when the stat had a positive cost and addBonus succeeded; best is
		 * the stat's shown level matching its BEST entry, taken when the button was built.
		 */
		void onStatTap(boolean bought, boolean best);
	}

	// name text color
	private static final Color INK = new Color(0.24f, 0.15f, 0.1f, 1);

	/**
	 * PROPS, ICONS, BEST, and the levels and xs arrays in refresh are parallel by index, so their
	 * five entries must stay in the same order.
	 */
	private static final GoblinBuilder.BonusProperty[] PROPS = new GoblinBuilder.BonusProperty[] {GoblinBuilder.BonusProperty.WISDOM, GoblinBuilder.BonusProperty.NIMBLENESS,
			GoblinBuilder.BonusProperty.SPEED, GoblinBuilder.BonusProperty.SMELL, GoblinBuilder.BonusProperty.NOISE};
	/**
	 * An icon file is its prefix plus the shown level, so wisdom at level 2 loads wis2.png from
	 * statsDir.
	 */
	private static final String[] ICONS = new String[] {"wis", "nim", "spd", "sml", "snk"};
	private static final String BUTTON = "btn_plus";
	private static final String BEAD = "point_bead";
	private static final Color PT_GREEN = new Color(0.45f, 0.9f, 0.3f, 1);
	private static final Color PT_YELLOW = new Color(1f, 0.85f, 0.1f, 1);
	private static final Color OFF = new Color(0.55f, 0.55f, 0.55f, 1);
	private static final int MAX_NAME = 16;
	// per stat, the level at which a tap that buys nothing counts as "best"
	private static final int[] BEST = {3, 4, 3, 1, 3};
	private static final float ICON_SHARE = 0.82f;
	private static final float BUTTON_SHARE = 0.42f;

	private final Listener listener;
	private final FileHandle statsDir;
	private final Map<String, Texture> textures = new HashMap<>();
	private final TextField name;
	private final Group stats;
	private final Group points;
	private final float iconSize;
	private final float pointSize;
	/**
	 * This is null while the board is hidden; the key and click listeners check it before touching
	 * it.
	 */
	private GoblinBuilder builder;

	StatsBoard(final float w, final float h, final FileHandle statsDir, final BitmapFont font, final TextField.TextFieldStyle nameStyleBase, final Listener listener) {
		this.listener = listener;
		this.statsDir = statsDir;
		setSize(w, h);
		// The base style is copied, so the font, ink and empty background set here leave the
		// caller's style unchanged.
		final TextField.TextFieldStyle nameStyle = new TextField.TextFieldStyle(nameStyleBase);
		nameStyle.font = font;
		nameStyle.fontColor = INK;
		nameStyle.background = null;
		// the name field takes the top of the board
		final float nameH = h * 0.18f;
		name = new TextField("", nameStyle);
		name.setMaxLength(MAX_NAME);
		name.setBounds(0, h - nameH, w, nameH);
		name.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped(final TextField field, final char key) {
				// The whole text is written back on every key, so the builder's name always
				// follows the field.
				if (builder != null) {
					builder.setName(field.getText());
				}
				if (key == '\n' || key == '\r') { // enter closes the on-screen keyboard
					field.getOnscreenKeyboard().show(false);
				}
			}
		});
		addActor(name);
		// five stats - three icons on top, two below, every cell a square of the icon height.
		// the point beads sit below the icons
		iconSize = Math.min(w / 3.3f, (h - nameH) / 2.6f);
		stats = new Group();
		stats.setBounds(0, 0, w, h - nameH);
		addActor(stats);
		pointSize = iconSize * 0.32f;
		points = new Group();
		// This puts the bead row 2.2 icon heights below the top of the stats area, plus 1.4 bead
		// heights, which is below the second icon row.
		points.setPosition(w * 0.04f, h - nameH - iconSize * 2.2f - pointSize * 1.4f);
		points.setTouchable(Touchable.disabled);
		addActor(points);
		// The board starts hidden with no goblin.
		show(null);
	}

	/**
	 * Shows the board for a goblin, or hides it for null.
	 */
	void show(final GoblinBuilder builder) {
		this.builder = builder;
		setVisible(builder != null);
		if (builder != null) {
			name.setText(builder.getName());
			refresh();
		}
	}

	/**
	 * Rebuilds the icons and beads from the current goblin.
	 */
	void refresh() {
		if (builder == null) {
			return;
		}
		// the name is only reset when it differs
		if (!builder.getName().equals(name.getText())) {
			name.setText(builder.getName());
		}
		final GoblinUnseenProperties gup = builder.getUgprops();
		// Noise is shown inverted, so noise 1 shows as level 3 ("snk3"), which is that stat's BEST
		// level.
		final int[] levels = {gup.getWisdom(), gup.getNimbleness(), gup.getSpeed(), gup.getSmell(), 4 - gup.getNoise()};
		// icon and plus-button cells, rows measured from the top edge
		stats.clearChildren();
		final float top = stats.getHeight() - iconSize * 1.05f;
		final float rowGap = iconSize * 1.1f;
		// These are fractions of the board width: three cells across the top row, and two on the
		// lower row placed between them.
		final float[] xs = {0.02f, 0.35f, 0.68f, 0.18f, 0.51f};
		for (int i = 0; i < PROPS.length; i++) {
			final float x = getWidth() * xs[i];
			final float y = top - (i < 3 ? 0 : rowGap);
			final GoblinBuilder.BonusProperty prop = PROPS[i];
			// best is fixed when the cell is built, so a tap reports the level as it was before
			// any purchase.
			final boolean best = levels[i] == BEST[i];
			final float icon = iconSize * ICON_SHARE;
			final Image picture = new Image(texture(ICONS[i] + levels[i]));
			picture.setBounds(x, y, icon, icon);
			picture.setTouchable(Touchable.disabled);
			stats.addActor(picture);
			final int cost = builder.getBonusCost(prop);
			final Image plus = new Image(texture(BUTTON));
			final float side = iconSize * BUTTON_SHARE;
			// The button overlaps the icon's lower-right corner. It starts 0.35 of its side left
			// of the icon's right edge and 0.1 below the icon.
			plus.setBounds(x + icon - side * 0.35f, y - side * 0.1f, side, side);
			// A cost of zero or less means nothing can be bought, so the button is grey.
			plus.setColor(cost > 0 ? costColor(cost) : OFF);
			plus.addListener(new ClickListener() {
				@Override
				public void clicked(final InputEvent event, final float px, final float py) {
					if (StatsBoard.this.builder == null) {
						return;
					}
					// Short-circuit evaluation means addBonus is called only when the cost is
					// positive.
					final boolean bought = StatsBoard.this.builder.getBonusCost(prop) > 0 && StatsBoard.this.builder.addBonus(prop);
					if (bought) {
						refresh();
					}
					// The listener is told about every tap, whether or not a point was bought.
					listener.onStatTap(bought, best);
				}
			});
			stats.addActor(plus);
		}
		// the point beads: one per point, free ones green, assigned ones yellow,
		// a single grey bead when there are none
		points.clearChildren();
		// Beads with an index below free are green and the rest are yellow. For example, total 5
		// and free 2 gives green, green, yellow, yellow, yellow.
		final int total = GbdGameLogic.calcUnassigned(builder.getVgprops());
		final int free = gup.getUnassignedPoints();
		// Math.max keeps the divisor at least 1 when total is 0 or 1. With w = 330 and pointSize =
		// 30, twelve beads give 273.6 / 11 ≈ 24.9, which is below 33, so the beads overlap to fit
		// the width.
		final float step = Math.min(pointSize * 1.1f, (getWidth() * 0.92f - pointSize) / Math.max(1, total - 1));
		for (int i = 0; i < total; i++) {
			addBead(i * step, i < free ? PT_GREEN : PT_YELLOW);
		}
		// A total of zero or less leaves the loop empty, so a single grey bead is shown.
		if (total == 0) {
			addBead(0, OFF);
		}
	}

	private void addBead(final float x, final Color color) {
		final Image p = new Image(texture(BEAD));
		p.setBounds(x, 0, pointSize, pointSize);
		p.setColor(color);
		points.addActor(p);
	}

	/**
	 * Each file name is loaded once as a mipmapped texture and reused on every refresh.
	 */
	private Texture texture(final String file) {
		Texture t = textures.get(file);
		if (t == null) {
			t = new Texture(statsDir.child(file + ".png"), true);
			t.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
			textures.put(file, t);
		}
		return t;
	}

	/**
	 * Clearing the cache means a later texture() call would load the file again.
	 */
	void dispose() {
		for (final Texture t : textures.values()) {
			t.dispose();
		}
		textures.clear();
	}

	// the plus button walks from green through yellow to red as the next purchase gets pricier
	private static Color costColor(final int cost) {
		// Any cost above 5 gives plain red.
		switch (cost) {
			case 1: return new Color(0x66FF33FF);
			case 2: return new Color(0xCCFF66FF);
			case 3: return new Color(0xFFFF00FF);
			case 4: return new Color(0xFF9933FF);
			case 5: return new Color(0xFF3300FF);
			default: return new Color(0xFF0000FF);
		}
	}
}
