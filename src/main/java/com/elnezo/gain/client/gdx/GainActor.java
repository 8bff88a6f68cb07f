/*
 * A scene2d actor that serves as a sprite. It registers itself with its sprite context when it is
 * built, passes entity updates to the inherited updateFromEntity, and can search its child tree by
 * a name fragment.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.elnezo.gain.client.GainSprite;
import com.elnezo.gain.client.GainSpriteContext;
import com.elnezo.gain.shared.entities.Entity;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GainActor extends GainActorBase implements GainSprite {

	private final int id;
	private static Logger logger = LoggerFactory.getLogger(GainActor.class.getSimpleName());

	public GainActor(int id, GainSpriteContext context) {
		super(context);
		this.id = id;
		// Registration is part of construction, so if addSprite refuses the actor, a
		// RuntimeException aborts construction.
		if(!context.addSprite(this))
			throw new RuntimeException("failed to create actor");
		setName("ent#"+id);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void update(Entity delta) {
		updateFromEntity(delta);
	}

	/**
	 * Walks the children in order and adds each one whose non-null name contains part. It then
	 * recurses into children that are GainActors, so other actor types are not descended.
	 */
	public List<Actor> findActorsByPartialName(String part) {
		List<Actor> ret = new LinkedList<>();
		Array<Actor> children = getChildren();
		int n = children.size;
		for(int i = 0; i < n; i++) {
			Actor child = children.get(i);
			if(child.getName() != null && child.getName().contains(part))
				ret.add(child);
			if(child instanceof GainActor)
				ret.addAll(((GainActor)child).findActorsByPartialName(part));
		}
		return ret;
	}
}
