package com.elnezo.gbd.client.lobby;

import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.client.rest.GainRestRejectedException;
import com.elnezo.gain.shared.commands.GainUserRequest;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.rest.GainUserAssetsState;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.metagame.GbdUserRequests;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side facade over GBD's metagame and user asset rest calls; this only sends the
 * {@link GbdUserRequests} over {@link GainRestClient}.
 *
 * A refused user request comes back as null. A transport or host fault raises {@link IOException}
 * so a caller can surface an error popup instead of treating an outage as "nothing to show".
 */
public class GbdMetagameClient {
	private static final Logger logger = LoggerFactory.getLogger(GbdMetagameClient.class.getSimpleName());
	private final GainRestClient rest;
	private final String userName;

	public GbdMetagameClient(GainRestClient rest, String userName) {
		this.rest = rest;
		this.userName = userName;
	}

	/** The user's persistent profile, or null on a refused reply; throws on transport failure. */
	public Entity getUserInfo() throws IOException {
		GainUserAssetsState assets = send(new GbdUserRequests.InitProfile());
		return assets == null ? null : assets.getProfile();
	}

	/** Sends the edited profile {@code userInfo}; true when accepted. Throws on transport failure. */
	public boolean editUserInfo(Entity userInfo) throws IOException {
		// send returns null only on a refusal, so non-null means accepted.
		return send(new GbdUserRequests.EditProfile(userInfo)) != null;
	}

	/** The user's collection - server truth. Throws on a refused reply or transport failure. */
	public List<Entity> getPieces() throws IOException {
		try {
			// This calls the rest client directly instead of send, so a refusal raises IOException
			// here rather than returning null.
			List<Entity> entities = rest.getUserAssets(userName).getEntities();
			int pieces = 0;
			for (Entity entity : entities) {
				// The goblin count only feeds the log line; every entity is returned.
				if (PieceGbdShared.isGoblin(entity)) {
					pieces++;
				}
			}
			logger.info("metagame assets of " + userName + ": " + pieces + " goblins, " + (entities.size() - pieces) + " other entities");
			return entities;
		} catch (GainRestRejectedException rejected) {
			logger.error("metagame assets of " + userName + " refused: " + rejected.getCode() + " " + rejected.getReason());
			throw new IOException("assets refused: " + rejected.getCode() + " " + rejected.getReason(), rejected);
		} catch (IOException io) {
			logger.error("metagame assets of " + userName + " failed: " + io);
			throw io;
		}
	}

	/**
	 * Acquires one piece of the given type and returns the newly minted entity; null when the request
	 * is refused. Throws on transport failure, or when the reply shows no new entity.
	 */
	public Entity addPiece(PieceGbdShared.GbdEntityType pieceType) throws IOException {
		// The ids are snapshotted before acquiring so the new entity can be found by set
		// difference. If this lookup throws, Acquire is never sent.
		Set<Integer> before = new HashSet<Integer>();
		for (Entity entity : getPieces()) {
			before.add(EntityShared.getId(entity));
		}
		GainUserAssetsState assets = send(new GbdUserRequests.Acquire(pieceType));
		if (assets == null) {
			return null;
		}
		// The first entity in the reply whose id wasn't in the snapshot is returned.
		for (Entity entity : assets.getEntities()) {
			if (!before.contains(EntityShared.getId(entity))) {
				return entity;
			}
		}
		// An accepted acquire that shows no new id is reported as IOException rather than null,
		// since null means refused.
		throw new IOException("acquire " + pieceType + " succeeded but no new entity came back");
	}

	/** Pushes an edited goblin; true when accepted. Throws on transport failure. */
	public boolean editGoblin(Entity goblin) throws IOException {
		return send(new GbdUserRequests.EditGoblin(goblin)) != null;
	}

	/** Releases one piece by id; true when accepted. Throws on transport failure. */
	public boolean deletePiece(int entityId) throws IOException {
		return send(new GbdUserRequests.Release(entityId)) != null;
	}

	/** One user request round-trip; logs either way. Null when refused, a throw on transport failure. */
	private GainUserAssetsState send(GainUserRequest request) throws IOException {
		String name = request.getClass().getSimpleName();
		try {
			GainUserAssetsState assets = rest.sendUserRequest(userName, request);
			logger.info("metagame request " + name + " for " + userName + " ok: " + assets.getEntities().size() + " entities");
			return assets;
		} catch (GainRestRejectedException rejected) {
			logger.warn("metagame request " + name + " for " + userName + " refused: " + rejected.getCode() + " " + rejected.getReason());
			// A refusal returns null, which callers tell apart from an IOException outage.
			return null;
		} catch (IOException io) {
			logger.error("metagame request " + name + " for " + userName + " failed: " + io);
			throw io;
		}
	}
}
