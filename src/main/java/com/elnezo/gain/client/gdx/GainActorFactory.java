/*
 * Builds scene2d actors from entity data. create picks a GainActor carrying the entity id when the
 * entity has one, or else a plain GainActorBase, then applies the whole entity as its first
 * update. createActor turns a sprite source into an animated SpriteActor, a ParticleActor or a
 * plain image. Each named actor's name ends with the source string, so a suffix search on the
 * source finds it.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.elnezo.gain.client.GainSpriteContext;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.gain.shared.entities.visual.SpriteSourceAnimation;
import com.elnezo.gain.shared.entities.visual.SpriteSourceParticle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GainActorFactory {
	private static Logger logger=LoggerFactory.getLogger(GainActorFactory.class.getSimpleName());
	
	public static GainActorBase create(Entity e,GainSpriteContext context) {
		GainActorBase ret;
		if (EntityShared.hasId(e)) {
			int id=EntityShared.getId(e);
			ret=new GainActor(id,context);
		} else {
			ret=new GainActorBase(context);
		}
		// The whole entity is treated as a delta against an empty one, so every visual property
		// counts as changed.
		ret.updateFromEntity(e);
		return ret;
	}

	public static Actor createActor(SpriteSource source) {
		
		GainImage image=new GainImage(source.getSource());
		if (source instanceof SpriteSourceAnimation) {
			SpriteSourceAnimation ssa=(SpriteSourceAnimation)source;
			logger.trace("creating animated sprite actor:"+ssa);
			SpriteActor sa=new SpriteActor(image);
			sa.setName("sa_"+source.getSource());
			if (source instanceof SpriteSourceAnimation) {
				sa.setAnimation(ssa.getAnimationDesc());
			}
			return sa;
		} else if (source instanceof SpriteSourceParticle) {
			return new ParticleActor(source.getSource(),false);
		} else {
			logger.trace("creating image actor:"+source);
			Actor img=image.createImage();
			img.setName("img_"+source.getSource());
			return img;
		}
	}
	
}
