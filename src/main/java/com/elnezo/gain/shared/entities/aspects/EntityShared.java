/*
 * Static accessors for three entity properties, an integer id, a name and a client-side flag, each
 * stored under a typed key on an Entity. The same three keys are also registered in two public key
 * sets. staticInit must run before either set holds anything.
 */
package com.elnezo.gain.shared.entities.aspects;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.gain.shared.entities.EntityKeySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityShared {

	private static final Logger staticLogger = LoggerFactory.getLogger(EntityShared.class.getSimpleName());

	private static final EntityKey<Integer> PROP_ID = EntityKey.of("ID", Integer.class);
	private static final EntityKey<String> PROP_NAME = EntityKey.of("NAM", String.class);
	private static final EntityKey<Boolean> PROP_CLIENT = EntityKey.of("CLNT", Boolean.class);

	public static final EntityKeySet crossGameProperties = new EntityKeySet();
	public static final EntityKeySet commonProperties = new EntityKeySet();
	
	/**
	 * Both sets receive the same three keys and are logged; until this runs both stay empty, and
	 * calling it again adds the keys again.
	 */
	public static void staticInit()	{		
		commonProperties.add(PROP_ID, PROP_NAME, PROP_CLIENT);
		staticLogger.info("EntityShared.commonProperties:"+commonProperties);
		crossGameProperties.add(PROP_ID, PROP_NAME, PROP_CLIENT);
		staticLogger.info("EntityShared.crossGameProperties:"+crossGameProperties);
	}

	/**
	 * A missing id is only logged; the value is still read through entity.get, so callers should
	 * check hasId first.
	 */
	public static int getId(Entity entity) {
		if (!entity.containsKey(PROP_ID))
			staticLogger.error("no id for " + entity);
		return entity.get(PROP_ID);
	}

	public static void setId(Entity entity, int id) {
		entity.put(PROP_ID, id);
	}

	public static String getName(Entity entity) {
		return entity.get(PROP_NAME);
	}

	public static void setName(Entity entity, String name) {
		entity.put(PROP_NAME, name);
	}
	
	public static void unsetName(Entity entity) {
		entity.remove(PROP_NAME);
	}
	
	/**
	 * Builds "E#" plus the id, e.g. id 7 gives "E#7", so the id must already be set.
	 */
	public static String toString(Entity entity) {
		return "E#"+getId(entity);
	}

	public static boolean hasId(Entity e) {
		return e.containsKey(PROP_ID);
	}

	public static void setClientSide(Entity entity) {
		entity.put(PROP_CLIENT, true);
	}
	
	/**
	 * Checks only that the key is present, not its stored value; setClientSide always stores true.
	 */
	public static boolean isClientSide(Entity entity) {
		return entity.containsKey(PROP_CLIENT);
	}

}
