/*
 * Builds a scene2d side menu that switches between a closed tab image and an open bar holding a
 * horizontally scrollable row of actors. Clicking either tab calls toggle, which flips isOpen,
 * notifies the optional listener before and after, and then lets sync reapply visibility and
 * touchability from isOpen and lockedOpen. Items added through addActorSeq are sized to the bar
 * height and laid out by refresh, which also clamps the scroll offset that dragging the bar
 * changes. ClipGroup limits drawing and hit testing of the items to the open bar's rectangle.
 */
package com.elnezo.gbd.client.common;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gbd.client.viewer.GbdViewer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SideMenu {
	private static Logger logger = LoggerFactory.getLogger(SideMenu.class.getSimpleName());
	public static interface SideMenuListener {
		public void beforeToggle(boolean newState, SideMenu sideMenu);

		public void afterToggle(boolean newState, SideMenu sideMenu);
	}
	private static final String smClosed = GbdViewer.corePack + "side_menu_closed";
	private static final String smOpen = GbdViewer.corePack + "side_menu_open";
	private static final String smBackground = GbdViewer.corePack + "side_menu";
	private final SideMenuListener optionalListener;
	private final float smWidthOpen, smHeight;
	/**
	 * Horizontal offset of the item row; refresh clamps it to the range from minScroll up to 0, so
	 * it is never positive.
	 */
	private float xScroll;
	private boolean hasLeft;
	private boolean hasRight;
	private boolean dragEnabled = true;

	private boolean isOpen;
	private final Image closedImage;
	private final Image closedTypeImage;// e.g. "Shoot" / or "Build"
	private final Image openImage;
	private final Image openBackground;
	private final Group openBar;


	private final Group openBarItems;

	private final Group root;

	public String getName() {
		return name;
	}

	public Group getRoot() {
		return root;
	}

	private final String name;

	private GbdPiecebox pieceBox;

	private boolean clickToggleEnabled;
	/**
	 * While set, clicks on either tab do not toggle, and the type icon stays visible even though
	 * the menu is open.
	 */
	private boolean lockedOpen;

	public SideMenu(GainDimension2D cellSize,String imageName, float maxX, SideMenuListener optionalListener) {
		name=imageName;
		root=new Group();
		this.optionalListener = optionalListener;
		clickToggleEnabled = true;
		this.smHeight = (float) cellSize.getHeight();
		this.smWidthOpen = (float) maxX;
		// Open items bar
		openBar = new Group();
		openBackground = new Image(GdxUtils.instance.loadSingleTextureRegion(smBackground));
		openBackground.setName("sm_"+imageName+"_background");
		root.addActor(openBar);
		openBar.addActor(openBackground);
		// Items scrolled past the bar's edges must be neither drawn nor touchable, which ClipGroup
		// enforces.
		openBarItems = new ClipGroup();
		openBar.addActor(openBarItems);
		openBackground.setSize(smWidthOpen, smHeight);
		openBar.setName("side menu "+imageName+" bar ");
		openBar.setTouchable(Touchable.enabled);
		openBar.addListener(new DragListener() {
			@Override
			public void drag(InputEvent event, float x, float y, int pointer) {
				if (!dragEnabled)
					return;
				// getDeltaX is the pointer movement since the previous drag event, so the offset
				// accumulates; refresh then clamps it and repositions every item.
				xScroll += getDeltaX();
				refresh();
			}
		});

		// Open
		openImage = new Image(GdxUtils.instance.loadSingleTextureRegion(smOpen));
		GdxUtils.setSizeByHeightKeepRatio(openImage, smHeight);
		openImage.setName("sm_"+imageName+"_open");
		root.addActor(openImage);
		openImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (clickToggleEnabled) {
					toggle();
				}
			}
		});
		openImage.setName("side menu "+imageName+" - open ");
		// Closed
		closedImage = new Image(GdxUtils.instance.loadSingleTextureRegion(smClosed));
		GdxUtils.setSizeByHeightKeepRatio(closedImage, smHeight);
		closedImage.setName("sm_"+imageName+"_closed");

		root.addActor(closedImage);
		closedImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (clickToggleEnabled) {
					toggle();
				}
			}
		});
		closedImage.setName("side menu "+imageName+" - close ");
		// configure Closed type image
		closedTypeImage = new Image(GdxUtils.instance.loadSingleTextureRegion(GbdViewer.corePack+imageName));
		GdxUtils.setSizeByHeightKeepRatio(closedTypeImage,(float) (smHeight / 2.0f));
		closedTypeImage.setName("sm_"+imageName+"_closed_type");
		root.addActor(closedTypeImage);
		// The icon is half the bar height and vertically centred: with smHeight 100 the icon is 50
		// high and y = 50 - 25 = 25, while x sits 35% across the closed image.
		closedTypeImage.setPosition(closedImage.getWidth() * 0.35f,
				(float) ((smHeight / 2.0f) - (closedTypeImage.getHeight() / 2.0f)));
		closedTypeImage.setTouchable(Touchable.disabled);
		closedTypeImage.setName("side menu "+imageName+" - type ");

		isOpen = false;
		// Applies the initial closed state: only the closed tab and its type icon are shown, and
		// only the closed tab is touchable.
		sync();
		clearSeq();
	}

	private void sync() {
		// strategy is to just set the correct state of all components
		// visibility and touchability is of all images and items, derived
		// from isOpen and lockedOpen.
		openImage.setVisible(isOpen);
		openBar.setVisible(isOpen);
		closedImage.setVisible(!isOpen);
		closedTypeImage.setVisible(!isOpen || lockedOpen);
		openImage.setTouchable(isOpen ? Touchable.enabled : Touchable.disabled);
		closedImage.setTouchable(!isOpen ? Touchable.enabled : Touchable.disabled);
	}

	public void toggle() {
		// Computed before the flip so beforeToggle receives the target state while isOpen still
		// holds the old one.
		boolean newState = !isOpen;
		if (optionalListener != null)
			optionalListener.beforeToggle(newState, SideMenu.this);
		isOpen = !isOpen;
		if (optionalListener != null)
			optionalListener.afterToggle(newState, SideMenu.this);
		sync();
	}

	public void refresh() {
		// Limit scroll x to the content range
		float baseY = (float) getHeight() * 0.1f;
		float start = (float) (getWidthOpen() * 0.1f);
		float gap = (float) (getWidthOpen() * 0.05f);
		float contentEnd = start;
		for (Actor ga : openBarItems.getChildren()) {
			contentEnd += ga.getWidth() + gap;
		}
		// With width 200, start is 20 and gap 10; four items 60 wide give contentEnd 20 + 4 * 70 =
		// 300, so minScroll = 200 - 300 = -100. If the content fits, minScroll is 0 and no
		// scrolling is possible.
		float minScroll = Math.min(0, (float) getWidthOpen() - contentEnd);
		xScroll = Math.max(minScroll, Math.min(0, xScroll));
		// hasLeft means content is hidden off the left edge; hasRight means the row can still
		// scroll further left.
		hasLeft = xScroll < 0;
		hasRight = xScroll > minScroll;
		// calc elements poss
		float x = start + xScroll;
		for (Actor ga : openBarItems.getChildren()) {
			ga.setVisible(true);
			ga.setPosition((float) x, (float) baseY);
			x += ga.getWidth() + gap;
		}
	}

	private class ClipGroup extends Group {
		@Override
		public void draw(Batch batch, float parentAlpha) {
			// Flushing first keeps sprites batched earlier from being clipped; the second flush
			// pushes the children's draws out while the scissor is still active.
			batch.flush();
			// When clipBegin returns false nothing is drawn and clipEnd is not called.
			if (clipBegin(0, 0, smWidthOpen, smHeight)) {
				super.draw(batch, parentAlpha);
				batch.flush();
				clipEnd();
			}
		}

		@Override
		public Actor hit(float x, float y, boolean touchable) {
			// Touches outside the bar's rectangle return null, so items scrolled out of view
			// cannot be hit.
			if (x < 0 || y < 0 || x > smWidthOpen || y > smHeight)
				return null;
			return super.hit(x, y, touchable);
		}
	}

	public void setLockedOpen(boolean locked) {
		this.lockedOpen = locked;
		clickToggleEnabled = !locked;

		// When locked open, force menu into open state and keep it open.
		if (locked) {
			// Only forces the menu open; unlocking later does not close it. The listener is not
			// notified of this change.
			isOpen = true;
		}

		sync();
		// Belt-and-suspenders: ensure we can't close by clicking the closed icon when locked.
		closedImage.setTouchable(locked ? Touchable.disabled : (isOpen ? Touchable.disabled : Touchable.enabled));
	}

	public boolean isLockedOpen() {
		return lockedOpen;
	}

	public void setClickToggleEnabled(boolean clickToggleEnabled) {
		this.clickToggleEnabled = clickToggleEnabled;
	}

	public boolean isOpen() {
		return this.isOpen;
	}

	public double getWidthOpen() {
		return smWidthOpen;
	}

	public double getHeight() {
		return smHeight;
	}

	public void attachPiecebox(GbdPiecebox pieceBox) {
		this.pieceBox = pieceBox;
		refresh();
	}

	public void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	/**
	 * When not locked, an open menu is first toggled closed, which fires the listener, and then
	 * only the closed tab and type icon change; root stays visible.
	 */
	public void setVisible(boolean visible) {
		// When locked open, only the root's visibility is changed.
		if (lockedOpen) {
			root.setVisible(visible);
			return;
		}
		if (isOpen) {
			toggle();
		}
		if (!visible) {
			closedImage.setVisible(false);
			closedTypeImage.setVisible(false);
			closedImage.setTouchable(Touchable.disabled);
		} else {
			closedImage.setVisible(true);
			closedTypeImage.setVisible(true);
			closedImage.setTouchable(Touchable.enabled);
		}
	}

	public void clearSeq() {
		openBarItems.clearChildren();
	}

	public void addActorSeq(Actor a) {
		float targetHeight = (float) getHeight() * 0.75f;
		if (a == null) {
			logger.error("null actor added");
			return;
		}
		// The ratio is taken from the actor's current size. Wide actors get a smaller height: a
		// 200x100 actor on an 80-high bar targets 60, then 60 / 2 = 30 high and 60 wide.
		float w2hRatio = a.getWidth() / a.getHeight();
		if (w2hRatio > 1)
			targetHeight = targetHeight / w2hRatio;
		GdxUtils.setSizeByHeightKeepRatio(a,(float) targetHeight);
		openBarItems.addActor(a);
		refresh();
	}

	public boolean hasActor(Actor a) {
		// The identity flag makes this compare references, not equals.
		return openBarItems.getChildren().contains(a, true);
	}

}
