/*
 * Keeps a scene2d group in step with a visual entity description. updateFromEntity merges changed
 * visual properties into a private Entity and runs one-off handlers for source, mirror, animation,
 * origin, size, attachment and z-index. Span-valued properties (alpha, color, explicit location,
 * scale, rotation) are then sampled against the context time, on every act where that time has
 * moved. Attached actors keep a size and position relative to their parent, which sizeChanged
 * pushes down the tree. A static change flag and a static table of named dimensions are shared by
 * every instance.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.elnezo.gain.client.GainSprite;
import com.elnezo.gain.client.GainSpriteContext;
import com.elnezo.gain.infra.GainColor;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.visual.AnimationDescriptor;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;
import com.elnezo.gain.shared.entities.visual.SizeHint;
import com.elnezo.gain.shared.entities.visual.SizeHintByRegisteredDimension;
import com.elnezo.gain.shared.entities.visual.SpriteSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GainActorBase extends Group implements ZRanked {
	private int zRank;

	@Override
	public int getZRank() {
		return zRank;
	}

	public void setZRank(int zRank) {
		this.zRank=zRank;
	}

	/**
	 * Static, so shared by all actors; changeFlag is handed to every Span.getCurrentValue call,
	 * and lastChangeFlag is what queryChangeFlag reports.
	 */
	private static AtomicBoolean changeFlag = new AtomicBoolean();
	private static AtomicBoolean lastChangeFlag = new AtomicBoolean();

	/**
	 * Until copyChangeFlagValue runs again, queryChangeFlag reports true even though the live flag
	 * has been reset.
	 */
	public static void unsetChangeFlag() {
		lastChangeFlag.set(true);
		changeFlag.set(false);
	}

	public static void copyChangeFlagValue() {
		lastChangeFlag.set(changeFlag.get());
	}

	public static boolean queryChangeFlag() {
		return lastChangeFlag.get();
	}

	protected final GainSpriteContext context;
	private final Entity entity;
	/**
	 * Context time of the last span evaluation; -1 is a marker set by updateFromEntity meaning
	 * that fixed spans must be applied as well.
	 */
	private Integer lastActTime;
	private GainPoint relativeAttachment;
	private GainDimension2D relativeSize;
	private static Logger logger = LoggerFactory.getLogger(GainActorBase.class.getSimpleName());
	/**
	 * Static table read by size hints in handleSize, filled through registerNamedDimension and
	 * shared by every actor.
	 */
	protected static final Map<String, GainDimension2D> namedDimensions = new HashMap<>();

	public GainActorBase(GainSpriteContext context) {
		this.context = context;
		this.entity = new Entity();
	}

	/**
	 * Depth-first search over the children. A direct child whose name matches is returned as is. A
	 * match found deeper is returned only if it is itself a GainActorBase. Otherwise the child
	 * GainActorBase that holds it is returned. Example: child A (GainActorBase) holds an Image
	 * named "img_tree"; the suffix "tree" yields A, not the Image.
	 */
	public Actor getGainActorRecursiveByChildByNameSuffix(String suffix) {
		for (Actor c : getChildren()) {
			if (c.getName() != null && c.getName().endsWith(suffix)) {
				return c;
			}
			if (c instanceof GainActorBase) {
				Actor childHasIt = ((GainActorBase) c).getGainActorRecursiveByChildByNameSuffix(suffix);
				if (childHasIt!=null) {
					if (childHasIt instanceof GainActorBase) {
						return childHasIt;
					} else {
						return c;
					}
				}
			}
		}
		return null;
	}

	private Entity getEntity() {
		return entity;
	}

	public static void registerNamedDimension(String name, GainDimension2D dimension) {
		logger.info("registered " + name + " = " + dimension);
		namedDimensions.put(name, dimension);
	}

	public static GainDimension2D getNamedDimension(String name) {
		return namedDimensions.get(name);
	}

	/**
	 * The colour goes to the children only, not to this group's own colour. The alpha branch of
	 * updateSpanProperties therefore edits getColor() in place rather than calling this method.
	 */
	@Override
	public void setColor(Color color) {
		for (Actor child : getChildren()) {
			child.setColor(color);
		}
	}

	/**
	 * Spans are re-sampled only when the context time differs from the last one used. A null time
	 * skips them entirely, so repeated frames at the same time cost nothing.
	 */
	@Override
	public void act(float delta) {
		super.act(delta);
		Integer contextTime = context.getTime();
		if (contextTime == null) {
			return;
		}
		if (lastActTime == null || !lastActTime.equals(contextTime)) {
			updateSpanProperties(contextTime.intValue());
			lastActTime = contextTime;
		}
	}

	/**
	 * Walks the stored entity's keys and applies each span-backed property at contextTime. Fixed
	 * spans are skipped unless lastActTime is -1, so a constant value is written once after an
	 * update rather than on every tick.
	 */
	void updateSpanProperties(int contextTime) {
		for (Entry<String, Object> kv : entity.entrySet()) {
			if (kv.getKey().equals(EntityVisual.PROP_ALPHA.name())) {
				Span<Float> a = EntityVisual.getAlpha(entity);
				if (a.isFixed() && lastActTime.intValue() != -1) {
					continue;
				}
				Color c = getColor();
				// Only the alpha of the group's own colour changes; RGB is kept.
				c.set(c.r, c.g, c.b, a.getCurrentValue(contextTime, changeFlag).floatValue());
			} else if (kv.getKey().equals(EntityVisual.PROP_COLOR.name())) {
				Span<GainColor> cspan = EntityVisual.getColor(entity);
				if (cspan.isFixed() && lastActTime.intValue() != -1) {
					continue;
				}
				GainColor c = cspan.getCurrentValue(contextTime, changeFlag);
				Color gdxColor = getColor();
				gdxColor = GdxUtils.gainColorToGDXColor(c);
				this.setColor(gdxColor);
			} else if (kv.getKey().equals(EntityVisual.PROP_VISUAL_LOCATION.name())) {
				// Only explicit locations are sampled here; attached locations are set once, in
				// handleVisLoc.
				handleNonAttachedLocation(contextTime);
			} else if (kv.getKey().equals(EntityVisual.PROP_SCALE.name())) {
				// These checks only log a warning; the scale is still applied.
				if (getWidth() == 0f || getHeight() == 0f) {
					logger.warn("can't scale without size!");
				}
				if (getOriginX() == 0f || getOriginY() == 0f) {
					logger.warn("can't scale without origin!");
				}
				Span<Float> sspan = EntityVisual.getScale(entity);
				if (sspan.isFixed() && lastActTime.intValue() != -1) {
					continue;
				}
				Float scale = sspan.getCurrentValue(contextTime, changeFlag);
				setScale(scale.floatValue());
			} else if (kv.getKey().equals(EntityVisual.PROP_ROTATION.name())) {
				Span<Float> rspan = EntityVisual.getRotationDegrees(entity);
				if (rspan.isFixed() && lastActTime.intValue() != -1) {
					continue;
				}
				Float rot = rspan.getCurrentValue(contextTime, changeFlag);
				// The context converts the span's angle before it is handed to scene2d.
				rot = context.getAngleDeg(rot);
				setRotation(rot);
			}
		}
	}

	/**
	 * An explicit location also applies a non-null z-index here, while a null z-index keeps the
	 * current rank. handleZINDEX instead resets a null z-index to 0.
	 */
	private void handleNonAttachedLocation(int contextTime) {
		boolean isExplicit = EntityVisual.isLocationOfType(entity, LocationExplicit.class);
		if (isExplicit) {
			Span<? extends ILocation> lspan = EntityVisual.getVisualLocation(entity);
			LocationExplicit currentValue = (LocationExplicit) lspan.getCurrentValue(contextTime, changeFlag);
			setExplicitLocation(currentValue);
			
			Integer zix=EntityVisual.getZindex(entity);
			if (zix!=null) {
				setZRank(zix);
			}
		} else {
			boolean isAttached = EntityVisual.isLocationOfType(entity, LocationAttached.class);
			if (!isAttached) {
				logger.error("location type has to be explicit/attached:" + entity);
			}
		}
	}

	/**
	 * Manual locations are left alone. A hidden location only toggles visibility and does not move
	 * the actor. A shown one sets the layer, when the context is layered, and then the position.
	 */
	public void setExplicitLocation(LocationExplicit currentValue) {
		if (currentValue.isManual()) {
			logger.trace("skipping manual explicit location:"+this);
			return;
		}
		GainPoint loc = currentValue.getPoint();
		if (currentValue.isHidden()) {
			if (isVisible()) {
				logger.info("setting hidden:" + this);
				setVisible(false);
			}
		} else {
			if (!isVisible()) {
				logger.info("setting visible:" + this);
				setVisible(true);
			}
			if (context instanceof GainContextLayered) {
				GainContextLayered gcl = (GainContextLayered) context;
				gcl.setActorLayer(this,currentValue.getLayer());
			}
			setPositionInternal(loc);
		}
	}

	/**
	 * Needs a fixed span, because the attachment is read from its start value. Either the actor is
	 * detached from its current parent, or it is added to the sprite with the parent entity id and
	 * given a relative size and position.
	 */
	void setAttachementLocation(Span<? extends ILocation> lspan) {
		if (!lspan.isFixed()) {
			logger.error("attachment has to be fixed");
			return;
		}
		LocationAttached attachment = (LocationAttached) lspan.getStart();
		if (LocationAttached.isDetach(attachment)) {
			if (!remove()) {
				logger.error("detach specified but no parent");
			}
		} else {
			GainSprite parentSprite = context.getSpriteById(attachment.getParentEntityId());
			if (parentSprite == null) {
				logger.error("cant find attachment target:" + attachment.getParentEntityId());
				return;
			}
			assert (parentSprite instanceof GainActor);
			GainActor designatedParent = (GainActor) parentSprite;
			// Either the parent takes this actor's size, or the parent must already have a
			// non-zero size, because relative sizing divides by it.
			if (attachment.isSetParentSizeToThis()) {
				designatedParent.setSize(getWidth(), getHeight());
			} else {
				if (designatedParent.getWidth() == 0f || designatedParent.getHeight() == 0f) {
					logger.error("can not attach when parent dimension (width or height) not set, skipping");
					return;
				}
			}
			logger.trace("attaching "+this+" @ "+attachment);
			designatedParent.addActor(this);
			relativeAttachment = attachment.getRelativeAttachment();
			if (relativeAttachment==null) throw new RuntimeException("null attachment not expected here");
			relativeSize = attachment.getRelativeSize();
			// Derived from the current sizes: an actor of 50x20 under a 200x100 parent gets a
			// relative size of 0.25 by 0.2.
			if (relativeSize == null) {
				logger.warn("relative size not defined, setting from raw size relation to current parent size");
				relativeSize = new GainDimension2D(getWidth() / getParent().getWidth(),
						getHeight() / getParent().getHeight());
			}
			updateAttachedActorSizeAndPosition();
		}
	}

	/**
	 * The given point is where the origin should land: the actor's position is set to the point
	 * shifted back by the origin.
	 */
	private void setPositionInternal(GainPoint pos) {
		GainPoint ori = new GainPoint(getOriginX(), getOriginY());
		GainPoint fixPos = pos.translate(ori.reverse());
		setPosition((float) fixPos.getX(), (float) fixPos.getY());
	}

	private void handleSource() {
		SpriteSource source = EntityVisual.getSource(entity);
		if (source == null) {
			logger.error("no source defined for " + entity);
			return;
		}
		// Any previous visual is dropped, so the group holds only the new source actor.
		clearChildren();

		Actor sa = GainActorFactory.createActor(source);
		addActor(sa);
		// Called directly so the new child is sized to this group and the origin is reapplied.
		sizeChanged();
	}

	private void handleSize() {
		SizeHint hint = EntityVisual.getSize(entity);
		if (hint instanceof SizeHintByRegisteredDimension) {
			SizeHintByRegisteredDimension shbrd = (SizeHintByRegisteredDimension) hint;

			GainDimension2D source = null;
			if (getWidth() != 0f && getHeight() != 0f) {
				source = new GainDimension2D(getWidth(), getHeight());
			}
			GainDimension2D newDim = shbrd.getEffectiveSize(namedDimensions, source);
			logger.trace("actor:" + this + " hint:" + hint + " src:" + source + " size:" + newDim);

			this.setSize((float) newDim.getWidth(), (float) newDim.getHeight());
			// setSize through scene2d calls sizeChanged when the size differs, which resizes the
			// children and reapplies the origin.
			setBounds(getX(), getY(), getWidth(), getHeight());
		} else {
			throw new RuntimeException("unknown size hint");
		}
	}

	private void handleAnimation() {
		logger.warn("animation changed, untested");
		AnimationDescriptor ad = EntityVisual.getAnimation(entity);
		// Assumes the source actor created in handleSource is at child index 0.
		Actor mainChild = getChild(0);
		if (mainChild instanceof SpriteActor) {
			SpriteActor sa = (SpriteActor) mainChild;
			sa.setAnimation(ad);
		} else {
			logger.warn("child is not a sprite:" + mainChild);
		}
	}

	private void handleMirror() {
		mirror(EntityVisual.getMirror(entity));
	}

	private void handleVisLoc() {
		boolean isAttached = EntityVisual.isLocationOfType(entity, LocationAttached.class);
		if (isAttached) {
			setAttachementLocation(EntityVisual.getVisualLocation(entity));
		}
	}

	private void handleZINDEX() {
		Integer zix=EntityVisual.getZindex(entity);
		setZRank(zix==null?0:zix);
	}
	
	/**
	 * Only visual properties whose value differs from the stored one are merged. The handlers then
	 * run in a fixed order: source first, so animation has a child to act on; origin before size;
	 * location and z-index last.
	 */
	public void updateFromEntity(Entity deltaOrFull) {
		Set<String> changedProps = new HashSet<>();
		for (Entry<String, Object> kv : deltaOrFull.entrySet()) {
			String key = kv.getKey();
			if (!EntityVisual.visualProperties.contains(key)) {
				continue;
			}
			Object curValue = entity.get(key);
			Object newValue = kv.getValue();
			if (newValue.equals(curValue)) {
				continue;
			}
			changedProps.add(key);
			entity.put(key, newValue);
		}
		if (changedProps.contains(EntityVisual.PROP_SOURCE.name())) {
			handleSource();
		}

		if (changedProps.contains(EntityVisual.PROP_MIRROR.name())) {
			handleMirror();
		}
		if (changedProps.contains(EntityVisual.PROP_ANIMATION.name())) {
			handleAnimation();
		}
		if (changedProps.contains(EntityVisual.PROP_ORIGIN.name())) {
			handleOrigin();
		}
		if (changedProps.contains(EntityVisual.PROP_SIZE.name())) {
			handleSize();
		}

		if (changedProps.contains(EntityVisual.PROP_VISUAL_LOCATION.name())) {
			handleVisLoc();
		}
		
		if (changedProps.contains(EntityVisual.PROP_ZINDEX.name())) {
			handleZINDEX();
		}
		
		if (changedProps.size() > 0) {
			// Fixed spans must be re-applied because their values may have just changed.
			lastActTime = Integer.valueOf(-1); // -1 makes updateSpanProperties apply fixed spans as well
			Integer contextTime = context.getTime();
			if (contextTime == null) {
				logger.trace("no time defined in context, setting default 0");
				contextTime = Integer.valueOf(0);
			}
			updateSpanProperties(contextTime);
		}
	}

	@Override
	public void clear() {
		entity.clear();
	}

	/**
	 * Keeps the visual point in place while the origin moves. The old origin point (position plus
	 * origin) is kept, the new origin is set as a fraction of the size, and the position is
	 * shifted so the new origin sits on that point. Example: x 10 with originX 5 gives the point
	 * 15. Width 40 at fraction 0.5 gives originX 20, so x becomes -5.
	 */
	private void handleOrigin() {
		GainPoint ori = EntityVisual.getOrigin(entity);
		if (ori != null) {
			GainPoint currentOrigin = new GainPoint(getOriginX(), getOriginY());
			GainPoint currentPositionWithCurrentOrigin = new GainPoint(getX(), getY());
			GainPoint currentPositionSansCurrentOrigin = currentPositionWithCurrentOrigin.translate(currentOrigin);
			float orix = (float) (ori.getX() * getWidth());
			float oriy = (float) (ori.getY() * getHeight());
			setOrigin(orix, oriy);
			setPositionInternal(currentPositionSansCurrentOrigin);
		}
	}

	public void mirror(boolean doMirror) {
	}

	private Actor findChild(String childName) {
		for (Actor a : getChildren()) {
			if (a.getName() != null && a.getName().equals(childName)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Keeps at most one centred Label named "debugtext". Empty content removes it, or never
	 * creates it. A non-Label child with that name raises an exception.
	 */
	public void setDebugText(String content, Skin skin) {
		Actor textLabel = findChild("debugtext");
		if (textLabel == null) {
			if (content.isEmpty()) {
				return;
			}
			textLabel = new Label(content, skin);
			textLabel.setPosition(getWidth() / 2f - (textLabel.getWidth() / 2),
					getHeight() / 2f - (textLabel.getHeight() / 2));
			textLabel.setName("debugtext");
			addActor(textLabel);

		} else {
			if (!(textLabel instanceof Label)) {
				throw new RuntimeException("text node not a text field");
			}
			if (content.isEmpty()) {
				removeActor(textLabel);
			} else {
				((Label) textLabel).setText(content);
			}
		}
	}

	/**
	 * GainActorBase children are re-laid out from their relative size and attachment; other
	 * children are stretched to this group's size.
	 */
	@Override
	protected void sizeChanged() {
		super.sizeChanged();
		for (Actor child : getChildren()) {
			if (child instanceof GainActorBase) {
				((GainActorBase) child).parentSizeChanged();
			} else {
				child.setSize(getWidth(), getHeight());
			}
		}
		handleOrigin();
	}

	/**
	 * Only valid for an actor that went through setAttachementLocation, since the relative size,
	 * the attachment and the parent must all be set.
	 */
	public void parentSizeChanged() {
		updateAttachedActorSizeAndPosition();
	}

	/**
	 * Scales relative values by the parent's size. Example: a relative size of 0.5 by 0.5 and an
	 * attachment of (0.5, 0.5) under a 200x100 parent give a 100x50 actor whose origin sits at
	 * (100, 50).
	 */
	private void updateAttachedActorSizeAndPosition() {
		assert (relativeAttachment != null && getParent() != null && relativeSize!=null);
		float width = (float) relativeSize.getWidth() * getParent().getWidth();
		float height = (float) relativeSize.getHeight() * getParent().getHeight();
		setSize(width, height);
		float x = (float) (relativeAttachment.getX() * getParent().getWidth());
		float y = (float) (relativeAttachment.getY() * getParent().getHeight());
		GainPoint absAttachment = new GainPoint(x, y);
		logger.trace("attaching @ abs pos:" + absAttachment+" sz:"+width+","+height);
		setPositionInternal(absAttachment);
	}

	/**
	 * Position plus origin, which is the point setPositionInternal takes as input.
	 */
	public GainPoint getCenter() {
		GainPoint pos = new GainPoint(getX(), getY());
		GainPoint ori = new GainPoint(getOriginX(), getOriginY());
		return pos.translate(ori);
	}

	@Override
	public String toString() {
		return "[GainActorBase " + getName() + "]";
	}

	public SizeHint getSizeHint() {
		return EntityVisual.getSize(entity);
	}
	
}
