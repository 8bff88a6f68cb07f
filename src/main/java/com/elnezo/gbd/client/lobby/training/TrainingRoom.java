package com.elnezo.gbd.client.lobby.training;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gbd.client.common.DyedCloth;
import com.elnezo.gbd.client.common.FlickerShadow;
import com.elnezo.gbd.client.common.LampLight;
import com.elnezo.gbd.client.lobby.shop.ShopKeeperClip;
import com.elnezo.gbd.client.looks.GoblinLookCache;
import com.elnezo.gbd.client.looks.LookStyle;
import com.elnezo.gbd.client.looks.RigGoblin;
import com.elnezo.gbd.shared.entities.GoblinBuilder;
import com.elnezo.gbd.shared.entities.aspects.GbdPlayerInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The room is laid out in the 1376x768 picture space. Layout coordinates are picture pixels from
 * the top-left and are flipped with HEIGHT - y.
 */
public class TrainingRoom extends Group implements Disposable {

	public interface Listener {
		void onFlag(int index);
		void onSymbol();
		void onBadgeColor(int index);
	}

	private static final Logger logger = LoggerFactory.getLogger(TrainingRoom.class.getSimpleName());

	public static final int WIDTH = 1376;
	public static final int HEIGHT = 768;

	private final Texture still;
	private final Texture boardTexture;
	private final LookStyle lookStyle;
	private final Map<String, RigGoblin> rigs = new HashMap<>();
	private final BitmapFont font;
	// the goblin on the board, null when none is shown
	private GoblinBuilder shown;
	private GbdPlayerInfo dress;
	private final StatsBoard board;
	private final Group goblinSpot = new Group();
	private final float goblinX;
	private final float goblinBase;
	private final float mediumHeight;
	private final float[][] flagBoxes;
	private final DyedCloth[] flags;
	private final ShopKeeperClip coach;
	private final FileHandle symbolsDir;
	private final Texture[] badges = new Texture[2];
	private final float badgeInner;
	private final float badgeGlyph;
	private final LampLight lantern;
	private final FlickerShadow lanternShadow;

	public TrainingRoom(final FileHandle dir, final BitmapFont font, final TextField.TextFieldStyle nameStyle, final Listener listener) {
		setSize(WIDTH, HEIGHT);
		// A transform is needed so the scale from fitContain applies to all children.
		setTransform(true);
		final JsonValue layout = new JsonReader().parse(dir.child("layout.json"));
		still = new Texture(dir.child("still.jpg"));
		// Every layout coordinate assumes the picture's size, so a different size is rejected
		// rather than misplaced.
		if (still.getWidth() != WIDTH || still.getHeight() != HEIGHT) {
			throw new IllegalArgumentException("The training room picture is " + still.getWidth() + "x" + still.getHeight() + ", the room needs " + WIDTH + "x" + HEIGHT);
		}
		addActor(new Image(still) {{ setTouchable(Touchable.disabled); }});
		// the coach clip, added on top of the board further down
		coach = new ShopKeeperClip(dir.child("coach/keys.json"), HEIGHT);
		coach.setTouchable(Touchable.disabled);
		// the disc and glyph images for the badges live in the symbols folder
		symbolsDir = dir.child("symbols");
		// one dyed cloth and one click area per flag
		final JsonValue flagList = layout.get("flags");
		// i advances with f, so flagBoxes, flags and listener indices follow the layout's order.
		flagBoxes = new float[flagList.size][];
		flags = new DyedCloth[flagList.size];
		int i = 0;
		for (JsonValue f = flagList.child; f != null; f = f.next, i++) {
			final float[] box = f.get("box").asFloatArray();
			flagBoxes[i] = box;
			flags[i] = new DyedCloth(dir.child("flags/" + f.getString("dye") + ".json"), HEIGHT);
			flags[i].setTouchable(Touchable.disabled);
			flags[i].setVisible(false); // shown once setFlag gives it a color
			addActor(flags[i]);
			// click area over the whole flag box
			final Actor area = new Actor();
			// The box is left, top, right, bottom from the top. Its bottom edge box[3] becomes the
			// actor's y.
			area.setBounds(box[0], HEIGHT - box[3], box[2] - box[0], box[3] - box[1]);
			final int index = i;
			area.addListener(new ClickListener() {
				@Override
				public void clicked(final InputEvent event, final float px, final float py) {
					listener.onFlag(index);
				}
			});
			addActor(area);
		}
		// badge proportions from the layout
		final JsonValue badge = layout.get("badge");
		badgeInner = badge.getFloat("inner");
		badgeGlyph = badge.getFloat("glyph");
		final float badgeSize = badge.getFloat("size");
		// one badge hit area per flag: the glyph opens the symbol menu, the disc rim the color picker,
		// the rest of the area acts as the flag
		for (int f = 0; f < flagBoxes.length; f++) {
			flags[f].setSymbolHeight(badgeSize);
			final float[] box = flagBoxes[f];
			// The badge radius is half the flag height scaled by size. For example, a height of
			// 200 and size 0.3 gives r = 30.
			final float r = (box[3] - box[1]) * badgeSize / 2;
			final float cx = (box[0] + box[2]) / 2;
			final float glyphR = r * badgeGlyph;
			final int index = f;
			final Actor area = new Actor();
			// The square is centered on the box's horizontal and vertical middle.
			area.setBounds(cx - r, HEIGHT - (box[1] + box[3]) / 2 - r, r * 2, r * 2);
			area.addListener(new ClickListener() {
				@Override
				public void clicked(final InputEvent event, final float px, final float py) {
					// Click coordinates are local to the square, so its center is (r, r). The
					// corners outside the disc fall through to the flag.
					final float d = (float) Math.hypot(px - r, py - r);
					if (d <= glyphR) {
						listener.onSymbol();
					} else if (d <= r) {
						listener.onBadgeColor(index);
					} else {
						listener.onFlag(index);
					}
				}
			});
			addActor(area);
		}
		final JsonValue lamp = layout.get("lantern");
		final float[] light = lamp.get("light").asFloatArray();
		lantern = new LampLight(light[0], HEIGHT - light[1], lamp.getFloat("radius"), lamp.getFloat("strength"));
		final float[] lb = lamp.get("box").asFloatArray();
		lanternShadow = new FlickerShadow(lantern, (lb[0] + lb[2]) / 2, HEIGHT - lb[3] - 6, (lb[2] - lb[0]) * 0.9f, 26, 0.55f, 0f);
		lookStyle = new LookStyle(dir.parent().child("looks"), symbolsDir);
		this.font = font;
		final JsonValue goblin = layout.get("goblin");
		goblinX = goblin.getFloat("x");
		goblinBase = goblin.getFloat("base");
		mediumHeight = goblin.getFloat("heightMedium");
		goblinSpot.setTouchable(Touchable.disabled);
		addActor(goblinSpot);
		final JsonValue b = layout.get("board");
		boardTexture = new Texture(dir.child("board.png"), true);
		boardTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
		// the board image is centered on x with its top edge at top, height from the layout
		final float bh = b.getFloat("height");
		// The width follows the texture's aspect, so only the height comes from the layout.
		final float bw = bh * boardTexture.getWidth() / boardTexture.getHeight();
		final float bx = b.getFloat("x") - bw / 2;
		final float by = HEIGHT - b.getFloat("top") - bh;
		addActor(new Image(boardTexture) {{ setBounds(bx, by, bw, bh); setTouchable(Touchable.disabled); }});
		// the text plate inside the wood - fractions of the board, wherever the board sits
		final float[] text = b.get("text").asFloatArray();
		// text is left, top, right, bottom as fractions of the board measured from its top-left.
		board = new StatsBoard(bw * (text[2] - text[0]), bh * (text[3] - text[1]), dir.child("stats"), font, nameStyle, new StatsBoard.Listener() {
			@Override
			public void onStatTap(final boolean bought, final boolean best) {
				if (bought) {
					playCoach("point");
				} else if (best) {
					playCoach("satisfied");
				}
			}
		});
		board.setPosition(bx + bw * text[0], by + bh * (1 - text[3]));
		// Add order is draw order: goblin, board, coach, then the lantern glow on top.
		addActor(board);
		addActor(coach);
		addActor(lanternShadow);
		addActor(lantern);
	}

	/**
	 * Shows a goblin and its stats board; null hides both.
	 */
	public void show(final GoblinBuilder builder) {
		this.shown = builder;
		board.show(builder);
		drawGoblin();
	}

	/**
	 * Sets the player info the goblin is drawn with.
	 */
	public void setDress(final GbdPlayerInfo dress) {
		this.dress = dress;
		drawGoblin();
	}

	/**
	 * This runs on the render thread. Rigs are cached per look id and only ever touched on that
	 * thread.
	 */
	private void drawGoblin() {
		goblinSpot.clearChildren();
		final GoblinBuilder builder = shown;
		if (builder == null || dress == null) {
			return;
		}
		final String lookId = builder.getVgprops().getLookId();
		if (lookId == null) { // a goblin saved without a look
			showLookError("goblin " + builder.getName() + " has no look (old data: reset-data)");
			return;
		}
		final RigGoblin rig = rigs.get(lookId);
		if (rig != null) {
			final Group figure = rig.standing(dress, mediumHeight);
			figure.setPosition(goblinX, HEIGHT - goblinBase); // figure stands on the layout's base line
			goblinSpot.addActor(figure);
			return;
		}
		// fetch the look off the render thread, then build and cache its rig
		GainLobbyClient.lobbyExecutionService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final File bundle = GoblinLookCache.get().ensure(lookId);
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							try {
								// Two fetches of the same look can both finish. The first rig is
								// kept.
								if (!rigs.containsKey(lookId)) {
									rigs.put(lookId, new RigGoblin(lookId, Gdx.files.absolute(bundle.getPath()), lookStyle));
								}
								// Another goblin, or none, may have been shown while the look was
								// fetched.
								if (shown == builder) { // only redraw if this goblin is still shown
									drawGoblin();
								}
							} catch (final RuntimeException e) {
								lookFailed(builder, lookId, e);
							}
						}
					});
				} catch (IOException | RuntimeException e) {
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							lookFailed(builder, lookId, e);
						}
					});
				}
			}
		});
	}

	// logs a look that could not be loaded and shows the error where the goblin stands
	private void lookFailed(final GoblinBuilder builder, final String lookId, final Exception e) {
		logger.error("look " + lookId + " of goblin " + builder.getName() + ": " + e.getMessage(), e);
		// Failures for a goblin no longer shown are only logged.
		if (shown == builder) {
			showLookError("look " + lookId + ": " + e.getMessage());
		}
	}

	private void showLookError(final String text) {
		goblinSpot.clearChildren();
		final Label label = new Label(text, new Label.LabelStyle(font, Color.RED));
		label.setWrap(true);
		label.setWidth(260);
		// The 260-wide label is centered on the goblin's x, 40 above its base line.
		label.setPosition(goblinX - 130, HEIGHT - goblinBase + 40);
		goblinSpot.addActor(label);
	}

	/**
	 * Shows a flag dyed in the given color, with a badge of the symbol in badgeColor when a symbol
	 * is given - a null color hides the flag. The badge image is loaded and dyed right here.
	 */
	public void setFlag(final int index, final Color color, final String symbol, final Color badgeColor) {
		// index must be 0 or 1 here, since badges holds two.
		flags[index].setVisible(color != null);
		if (color == null) {
			return;
		}
		flags[index].setDye(color);
		// The old badge is freed before a new one is made. With no symbol the flag gets null and
		// shows no badge.
		if (badges[index] != null) {
			badges[index].dispose();
			badges[index] = null;
		}
		if (symbol != null) {
			final FileHandle glyph = symbolsDir.child(symbol + ".png");
			if (!glyph.exists()) { // a missing symbol image is an error
				throw new IllegalArgumentException("no team symbol image " + glyph.path() + ": publish-training again");
			}
			badges[index] = DyedCloth.dyeBadge(symbolsDir.child("disc.png"), glyph, badgeColor, badgeInner, badgeGlyph, flags[index].getAlbedoFloor());
		}
		flags[index].setSymbol(badges[index]);
	}

	/**
	 * Plays a coach animation.
	 */
	public void playCoach(final String move) {
		coach.play(move);
	}

	/**
	 * Rebuilds the stats board from the shown goblin.
	 */
	public void refresh() {
		board.refresh();
	}

	/**
	 * Fits the room inside a region, centered, keeping the one aspect the pictures were drawn for.
	 */
	public void fitContain(final float x, final float y, final float width, final float height) {
		// For example, a 1920x1080 region gives scale min(1.395, 1.406) = 1.395, so the room is
		// 1920 wide and centered vertically with about 4 px to spare each side.
		final float scale = Math.min(width / WIDTH, height / HEIGHT);
		setScale(scale);
		setPosition(x + (width - WIDTH * scale) / 2, y + (height - HEIGHT * scale) / 2);
	}

	/**
	 * A picture pixel (from the top-left) in the parent's coordinates, for placing actors over the room art.
	 */
	public Vector2 toParent(final float px, final float pyFromTop) {
		// For example, at scale 0.5 and position (0, 0), picture pixel (100, 68) maps to (50,
		// 350).
		return new Vector2(getX() + px * getScaleX(), getY() + (HEIGHT - pyFromTop) * getScaleY());
	}

	/**
	 * A flag's box from the layout: left, top, right, bottom in picture pixels from the top-left.
	 */
	public float[] getFlagBox(final int index) {
		// This is the stored layout array, not a copy.
		return flagBoxes[index];
	}

	// the children are clipped to the room
	@Override
	public void draw(final Batch batch, final float parentAlpha) {
		// The clip is in local picture space because the transform is already applied. The flush
		// makes sprites still pending in the batch obey the scissor before it ends.
		applyTransform(batch, computeTransform());
		if (clipBegin(0, 0, WIDTH, HEIGHT)) {
			drawChildren(batch, parentAlpha);
			batch.flush();
			clipEnd();
		}
		resetTransform(batch);
	}

	@Override
	public void dispose() {
		coach.dispose();
		lantern.dispose();
		lanternShadow.dispose();
		for (final DyedCloth f : flags) {
			f.dispose();
		}
		for (final Texture t : badges) {
			if (t != null) {
				t.dispose();
			}
		}
		for (final RigGoblin r : rigs.values()) {
			r.dispose();
		}
		rigs.clear();
		lookStyle.dispose();
		// This frees the board's stat textures, which its images still reference.
		board.dispose();
		still.dispose();
		boardTexture.dispose();
	}
}
