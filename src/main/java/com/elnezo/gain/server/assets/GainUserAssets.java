package com.elnezo.gain.server.assets;

import com.elnezo.gain.infra.platform.persistence.GainDataManager;
import com.elnezo.gain.infra.platform.persistence.GainNameNotBoundException;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.infra.platform.persistence.NamedLock;
import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.Gaintity;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.rest.GainUserAssetsState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored assets of a single user: the profile entity and the entities the
 * user owns.
 * Storage: the profile entity lives at the key "UserProfile:<userKey>",
 * and each owned entity has its own key "Ent:<id>" plus a link key
 * "UserEnt:<userKey>:Ent:<id>". The in-game mark of an entity lives at
 * "EntGame:Ent:<id>".
 * Changes (profile, entity add/update/remove, the in-game mark) are staged
 * through the change-tracking methods and written when the surrounding
 * {@link #locked} action returns normally.
 */
public class GainUserAssets {

	private final String user;

	private final String userKey; // "User:<user>"

	private Entity profile;

	private boolean profileChanged;

	private final Map<Integer, Entity> entities = new LinkedHashMap<>();

	/**
	 * Entities staged for writing, keyed by id; a later add or update of the same id replaces the
	 * staged copy, so only the last version is stored.
	 */
	private final Map<Integer, Entity> changed = new LinkedHashMap<>();

	/**
	 * Ids to delete on commit, appended in call order; an id can appear here even if it was added
	 * in the same action.
	 */
	private final List<Integer> removed = new ArrayList<>();

	/**
	 * Marks to write. An id is in at most one of marked and unmarked, because markInGame and
	 * unmarkInGame each drop the id from the other map; the last call wins.
	 */
	private final Map<Integer, String> marked = new LinkedHashMap<>();

	private final Map<Integer, String> unmarked = new LinkedHashMap<>();

	private GainUserAssets(String user) {
		// Lock and storage keys are built from the cleaned id, not the raw argument, so every key
		// of one user comes from the same string.
		this.user = GainServer.cleanUserId(user);
		this.userKey = "User:" + this.user;
	}

	/** Loads the assets of a user WITHOUT taking the user lock (a read-only snapshot). */
	public static GainUserAssets read(String user) {
		GainUserAssets assets = new GainUserAssets(user);
		assets.load();
		return assets;
	}

	/**
	 * Runs an action under the user's lock: loads the assets, lets the action
	 * change them, and commits every change before releasing the lock.
	 * If the action throws, nothing is committed and the exception propagates.
	 */
	public static <T> T locked(String user, Action<T> action) throws GainServerException {
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		GainUserAssets assets = new GainUserAssets(user);
		// The lock is taken before load, so two locked actions for the same user cannot both load
		// the same state and then overwrite each other's commit.
		NamedLock lock = dataMgr.lock(assets.userKey);
		try {
			assets.load();
			T result = action.apply(assets);
			// Commit runs only if the action returns normally; the finally block still releases
			// the lock on every path.
			assets.commit();
			return result;
		} finally {
			dataMgr.release(lock);
		}
	}

	public String getUser() {
		return user;
	}

	public Entity getProfile() {
		// Returns a copy, so a caller's edits reach storage only through setProfile.
		return profile == null ? null : (Entity) profile.clone();
	}

	public void setProfile(Entity profile) {
		this.profile = (Entity) profile.clone();
		this.profileChanged = true;
	}

	public List<Entity> getEntities() {
		List<Entity> ret = new ArrayList<Entity>(entities.size());
		for (Entity e : entities.values()) {
			ret.add((Entity) e.clone());
		}
		return ret;
	}

	public Entity getEntity(int id) {
		Entity e = entities.get(id);
		return e == null ? null : (Entity) e.clone();
	}

	/** Adds an entity, assigning a fresh entity id. Returns the id. */
	public int add(Entity entity) {
		// The id is taken from the data manager at once, not at commit; if the action later
		// throws, nothing here gives the id back.
		int id = GainPersistenceContext.getDataManager().nextId();
		Entity copy = (Entity) entity.clone();
		EntityShared.setId(copy, id);
		entities.put(id, copy);
		changed.put(id, copy);
		return id;
	}

	/** Updates an entity the user owns. */
	public void update(Entity entity) throws GainServerException {
		int id = EntityShared.getId(entity);
		if (!entities.containsKey(id)) {
			throw new GainServerException("user " + user + " does not own entity " + id);
		}
		Entity copy = (Entity) entity.clone();
		entities.put(id, copy);
		changed.put(id, copy);
	}

	/** Removes an entity the user owns. */
	public void remove(int id) throws GainServerException {
		if (entities.remove(id) == null) {
			throw new GainServerException("user " + user + " does not own entity " + id);
		}
		// Drops a staged add or update so commit does not write back an entity that is also being
		// removed.
		changed.remove(id);
		removed.add(id);
	}

	/** Marks an owned entity as currently used by a game. */
	public void markInGame(int id, String gameId) throws GainServerException {
		if (!entities.containsKey(id)) {
			throw new GainServerException("user " + user + " does not own entity " + id);
		}
		unmarked.remove(id);
		marked.put(id, gameId);
	}

	/** Stages removal of an entity's mark, applied only if that game still holds it. */
	public void unmarkInGame(int id, String gameId) {
		marked.remove(id);
		unmarked.put(id, gameId);
	}

	/** Reads the game currently marking entity id, or null. Lock-free, read-only. */
	public static String readGameMark(int id) {
		return GainPersistenceContext.getDataManager().getString(markKey(id));
	}

	private static String markKey(int id) {
		return "EntGame:Ent:" + id;
	}

	public GainUserAssetsState toState() {
		return new GainUserAssetsState(user, getProfile(), getEntities());
	}

	private String profileKey() {
		return "UserProfile:" + userKey;
	}

	private String linkKey(int id) {
		return "UserEnt:" + userKey + ":Ent:" + id;
	}

	private void load() {
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		this.profile = loadEntity(dataMgr, profileKey());
		String linkPrefix = "UserEnt:" + userKey + ":Ent:";
		for (String link : dataMgr.getKeysByPrefix(linkPrefix)) {
			// The key tail after the prefix must be an integer; any other tail throws
			// NumberFormatException and fails the whole load.
			int id = Integer.parseInt(link.substring(linkPrefix.length()));
			Entity e = loadEntity(dataMgr, "Ent:" + id);
			// A link whose entity key is unbound is skipped; the link itself is left in storage.
			if (e != null) {
				entities.put(id, e);
			}
		}
	}

	private static Entity loadEntity(GainDataManager dataMgr, String key) {
		try {
			return dataMgr.get(key, Gaintity.class).getEntity();
		} catch (GainNameNotBoundException e) {
			return null;
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + key, e);
		}
	}

	private void commit() {
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		try {
			if (profileChanged) {
				dataMgr.set(profileKey(), new Gaintity(profileKey(), profile));
			}
			for (Map.Entry<Integer, Entity> e : changed.entrySet()) {
				String entKey = "Ent:" + e.getKey();
				dataMgr.set(entKey, new Gaintity(entKey, e.getValue()));
				// Only the presence of the link key matters, since load finds entities by prefix
				// scan of link keys; the value is null.
				dataMgr.set(linkKey(e.getKey()), null);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot store the assets of " + user, e);
		}
		// Removals and marks run outside the IOException handler and after the writes, so a failed
		// write stops commit before anything is removed.
		for (int id : removed) {
			dataMgr.remove(linkKey(id));
			dataMgr.remove("Ent:" + id);
		}
		for (Map.Entry<Integer, String> m : marked.entrySet()) {
			dataMgr.setString(markKey(m.getKey()), m.getValue(), 0);
		}
		// an unmark only clears the mark if it still belongs to the same game
		for (Map.Entry<Integer, String> m : unmarked.entrySet()) {
			if (m.getValue().equals(dataMgr.getString(markKey(m.getKey())))) {
				dataMgr.remove(markKey(m.getKey()));
			}
		}
	}

	/** The caller's decision logic, run while the user lock is held. */
	public interface Action<T> {
		/**
		 * May throw GainServerException to stop the commit; the lock is still released.
		 */
		T apply(GainUserAssets assets) throws GainServerException;
	}
}
