/*
 * Deletes persisted entity records and the user-to-entity links kept beside them in the data
 * manager. Keys are built by string concatenation: an entity lives under "Ent:<id>", and its link
 * under "UserEnt:<userKey>:Ent:<id>", where the user key comes from the piece's player name. Each
 * method treats a removal count of exactly 1 as success. remove() unlinks first and only then
 * deletes the entity record. removeAndUnlinkById() attempts both deletions no matter how the first
 * one turns out.
 */
package com.elnezo.hexgain.server.entities.persistence;

import com.elnezo.gain.infra.platform.persistence.GainDataManager;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityPersistenceUtils {
	private static Logger logger = LoggerFactory.getLogger(EntityPersistenceUtils.class.getSimpleName());

	

	
	
	/**
	 * Removes only the link key, not the entity record. For a piece with id 7 the key is
	 * "UserEnt:<userKey>:Ent:7". Returns true only when the data manager reports that exactly one
	 * key was removed.
	 */
	public static boolean unlinkPieceFromUser(Entity entity)
	{
		String playerName = PieceShared.getPlayerName(entity);
		String userKey = GainServerProtocol.playerToUser(playerName);
		Integer pieceID = EntityShared.getId(entity);
		String entKey = "Ent:"+pieceID;
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		Long removed = dataMgr.remove("UserEnt:"+userKey+":"+entKey);
		return removed == 1;
	}
	
	
	/**
	 * When the unlink fails and failIfCantUnlinkFromUser is set, the exception is thrown before
	 * the entity record is touched. Otherwise the record is deleted even if no link existed. The
	 * return value covers only the entity deletion.
	 */
	public static boolean remove(Entity entity,boolean failIfCantUnlinkFromUser) {
		boolean unlinked = unlinkPieceFromUser(entity);
		if (!unlinked && failIfCantUnlinkFromUser)
			throw new RuntimeException("failed to unlink");
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		String entKey = "Ent:"+EntityShared.getId(entity);
		return dataMgr.remove(entKey)==1;
	}
	
	/**
	 * Deletes the entity record and then the link for the given user key. Both removals are tried,
	 * their counts are logged, and true is returned only if each count is 1.
	 */
	public static boolean removeAndUnlinkById(String userkey,int id) {
		
		GainDataManager dataMgr = GainPersistenceContext.getDataManager();
		String entKey = "Ent:"+id;
		Long entRemoved = dataMgr.remove(entKey);
		Long linkRemoved = dataMgr.remove("UserEnt:"+userkey+":"+entKey);
		logger.info("removed:"+id+" user:"+userkey+" entity:"+entRemoved+" links:"+linkRemoved);
		return entRemoved==1&&linkRemoved==1;
	}

}
