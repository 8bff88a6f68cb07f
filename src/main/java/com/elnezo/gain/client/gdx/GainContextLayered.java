/*
 * Extends the base context with numbered layers split over two stages. Scrolled layers live in the
 * inherited stage, whose camera scroll and scrollTo move. Optional HUD layers live in a second
 * stage with its own viewport, which those camera moves never touch. One z-order number picks a
 * layer: values up to highestScrollLayer index the scrolled list, and larger ones index the HUD
 * array. Sprites are tracked by id in a synchronized map, and a sprite's layer is read back from
 * its actor's parent. On activate and render the HUD stage follows the base stage, so the
 * multiplexer offers it input first and it is painted on top.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.elnezo.gain.client.CoordinateSystem;
import com.elnezo.gain.client.GainSprite;
import com.elnezo.gain.client.GainSpriteContext;
import com.elnezo.gain.infra.GainPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GainContextLayered extends GdxContext implements GainSpriteContext {
	
	/**
	 * Only records sprites by id; putting an actor into a layer is a separate setActorLayer call.
	 */
	private final Map<Integer,GainSprite> sprites = new HashMap<Integer,GainSprite>();
	/**
	 * Upper bound of the scrolled z-orders, inclusive; any order above it maps to a HUD layer.
	 */
	private final int highestScrollLayer;
	protected final Stage hudStage;
	
	protected final List<GainLayer> scrolledLayers =  new ArrayList<GainLayer>();
	protected final GainLayer[] hudLayers;
	private CoordinateSystem coordinateSystem;
	
	private static Logger logger = LoggerFactory.getLogger(GainContextLayered.class.getSimpleName());
    	
	// layers can be added only at end
	public int addScrolledLayers(int numToAdd) {
		// Returns the index of the first new layer. For example, with 3 layers present, adding 2
		// returns 3 and creates layers 3 and 4, each added to the stage after the others so it
		// draws above them.
		int curSize = scrolledLayers.size();
		for (int i = 0 ; i < numToAdd ; i++) {
			GainLayer newLayer = new GainLayer();	
			scrolledLayers.add(newLayer);
			// The layer group itself takes no touch hits, only its children do.
			newLayer.setTouchable(Touchable.childrenOnly);
			newLayer.setName("scroll_layer" + i);
			stage.addActor(newLayer);	
		}
		return curSize;
	}

	public void addAtLayerAndPos(Actor actor, float x, float y, int l) {
		setActorLayer(actor, l);
		actor.setPosition(x, y);
	}

	public void setCoordinateSystem(CoordinateSystem coordinateSystem) {
		this.coordinateSystem = coordinateSystem;
	}

	/**
	 * With numHudLayers of zero or less there is no HUD stage; hudStage and hudLayers stay null,
	 * and the methods below check for that.
	 */
	public GainContextLayered(String name, GainGdxGuiListener gainApp, IGdxContextListener contextListener, int numHudLayers,
			int numInitialScrollLayers, int highestScrollLayer, boolean viewport) {
		super(name, gainApp, contextListener, viewport);
		this.highestScrollLayer = highestScrollLayer;
		addScrolledLayers(numInitialScrollLayers);
		if (numHudLayers > 0) {			
			// Same choice as the base stage: a screen viewport, or a stretch viewport fixed to the
			// window size at this moment.
			Viewport vp = screenViewport ? new ScreenViewport(): new ScalingViewport(Scaling.stretch, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), new OrthographicCamera());
			hudStage = new Stage(vp);
			
			hudLayers = new GainLayer[numHudLayers];
			for (int i = 0 ; i < numHudLayers ; i++) {
				hudLayers[i] = new GainLayer();
				hudLayers[i].setTouchable(Touchable.childrenOnly);
				hudLayers[i].setName("hud_layer" + i);
				hudStage.addActor(hudLayers[i]);
			}
		}
		else {
			hudStage = null;
			hudLayers = null;
		}
	}

	
	/**
	 * Returns null when the id is unknown (also logged), when the actor has no parent, or when its
	 * parent is not a GainLayer; a sprite that is not a GainActor throws.
	 */
	public synchronized GainLayer getActorLayer(int id) {
		GainSprite sprite = sprites.get(id);
		if (sprite == null) {
			logger.error("cant find sprite id:" + id);
			return null;
		}
		if (sprite instanceof GainActor) {
			GainActor gsd = (GainActor)sprite;
			Actor parent = gsd.getParent();
			if (parent != null) {
				if (parent instanceof GainLayer) {
					return (GainLayer) parent;
				}
				else 
					return null;
			}
			else
				return null;
		}
		else
			throw new RuntimeException("unexpected sprite type");
		
	}
	 
	/**
	 * Example with highestScrollLayer 4: zOrder 2 is scrolledLayers[2], 5 is hudLayers[0] and 7 is
	 * hudLayers[2]. A scrolled order at or past the list size throws rather than creating the
	 * layer.
	 */
	public GainLayer getLayer(int zOrder) {
		if (zOrder > highestScrollLayer) {
			return hudLayers[zOrder - highestScrollLayer -1];
		}
		else {
			if (zOrder >= scrolledLayers.size()) {
				throw new IllegalArgumentException("layer does not exist:" + zOrder);
			}
			return scrolledLayers.get(zOrder);
		}
	}

	public boolean setActorLayer(Actor gsd, int zOrder) { 
		return setActorLayer(gsd, zOrder, false);
	}
	
	/**
	 * Every path returns true. An actor already in the target layer keeps its place; otherwise
	 * addActor and addActorAt detach it from its old parent first. With below it goes first in the
	 * child list, else last, though GainLayer's rank sort at draw time still decides the final
	 * order.
	 */
	public synchronized boolean setActorLayer(Actor gsd, int zOrder, boolean below) {
				
		Actor parent = gsd.getParent();
		if (parent != null) {
			if (parent instanceof GainLayer) {
				if (parent  == getLayer(zOrder)) {
					// already in the same layer
					return true;
				}
				logger.trace("sprite "+ this + " swap layer " + parent.getName() +  " -> " + zOrder);
			}
			else {
				logger.trace("sprite "+ this + "  non-layer  " + parent.getName() +  " -> " + zOrder);
			}
		}
		else {
			logger.trace("sprite "+ this + " set new layer -> " + zOrder);
		}



		if (below) {
			getLayer(zOrder).addActorAt(0, gsd);
		}
		else {
			getLayer(zOrder).addActor(gsd);
		}
		return true;
		
	}

	@Override
	public synchronized boolean removeSprite(int id) {
		GainSprite s;
		s = sprites.remove(id);
		if (s != null) {
			if (s instanceof GainActor) {
				GainActor gsd = (GainActor)s;
				logger.trace("removed:" + s.getId());
				return gsd.remove();
			}
			else
				throw new RuntimeException("unsupported sprite type");
		}
		else {
			logger.error("sprite not found:" + id);
			return false;
		}
	}
	
	@Override
	public synchronized boolean addSprite(GainSprite s) {
		if (!sprites.containsKey(s.getId())) {
			logger.trace("added:" + s.getId());
			sprites.put(s.getId() , s);
			return true;
		}
		logger.error("sprite already present. id:" + s.getId() + " existing:" + getSpriteById(s.getId()));
		return false;
	}
	
	@Override
	public synchronized GainSprite getSpriteById(int id) {	
		return sprites.get(id);
	}
	
	@Override
	public synchronized Set<Integer> getAllSpriteIds() {
		// A copy, so later adds and removes do not change the returned set.
		return new HashSet<Integer>(sprites.keySet());	
	}
	
	@Override
	public synchronized Collection<GainSprite> getAllSprites() {
		// Unlike getAllSpriteIds, this is the map's values view, not a copy.
		return sprites.values();
	}

	public Batch getSpriteBatch() {
		return stage.getBatch();
	}
	
	/**
	 * Moves only the main stage's camera, so HUD layers stay fixed on screen. x is negated and y
	 * is not: scroll(10, 5) translates the camera by (-10, 5).
	 */
	public void scroll(float x, float y) {
		float scrollSpeed = 1.0f;
		
		Camera oCam = stage.getCamera();
		oCam.translate(-x*scrollSpeed, y*scrollSpeed, 0);
		oCam.update();
	}
	
	/**
	 * Centres the camera on x,y in world units; getLayerScroll reads the same position back.
	 */
	public void scrollTo(int x, int y) {
		Vector3 center = new Vector3(x,y,0);
		Camera oCam = stage.getCamera();
		oCam.position.set(center);
		oCam.update();
	}

	public GainPoint getLayerScroll() {
		Vector3 camPos = stage.getCamera().position;
		return new GainPoint(camPos.x, camPos.y); 
	}
	
	@Override
	public void activate() {
		// Added before super.activate adds the base stage, so the multiplexer offers each event to
		// the HUD first.
		if (hudStage != null) {
			gainApp.registerInputHandler(hudStage);
		}
		super.activate();
	}

	@Override
	public void deactivate() {
		if (hudStage != null) {
			gainApp.unregisterInputHandler(hudStage);
		}	
		super.deactivate();
	}

	@Override
	public void render() {
		super.render();
		// Acted with the same fixed step as the base stage; a failed draw ends the batch so the
		// next frame can begin it again.
		if (hudStage != null) {
			hudStage.act(targetDeltaTime);
			try {
				hudStage.draw();
			} catch (RuntimeException e) {
				logger.error("failure on hud stage draw. calling end to ensure valid state (libgdx bug?)",e);
				hudStage.getBatch().end();
			}
		}
		
	}		

	public Stage getHudStage() {
		return hudStage;
	}

	@Override
	public float getAngleDeg(float origAngleDeg) {
		if (coordinateSystem != null) {
			return coordinateSystem.getAngleDeg(origAngleDeg);
		}
		else {
			return origAngleDeg;
		}
	}

	@Override 
	public void resize(int width , int height) {
		super.resize(width, height);
		if (this.hudStage != null) {
			Viewport vp = screenViewport ? new ScreenViewport():new ScalingViewport(Scaling.stretch, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), new OrthographicCamera());
			hudStage.setViewport(vp);
			// true centres the HUD camera on the new size.
			hudStage.getViewport().update(width, height, true);
		}
	}

	/**
	 * Empties the layers and the registry but keeps the layers, so existing z-orders stay valid.
	 */
	public void clearAll() {
		for (GainLayer l : scrolledLayers) {
			l.clear();
		}
		if (hudLayers != null) {
			for (GainLayer l : hudLayers) {
				l.clear();	
			}
		}
		sprites.clear();
	}
}
