/*
 * Keeps game-level variables on an Entity under typed keys: turn number, a zone id per player for
 * deployment, goals and scores per player, merged fields of view per sensor, and a tag-to-id
 * mapping. The map-valued getters create an empty map and store it on first read, and the mutators
 * then edit the returned map directly rather than writing it back. The tag methods change two
 * places together: the tag on the piece (through PieceShared) and the id set recorded here. Scores
 * are stored as lists and summed only when safeGetAggregatedScore is called.
 */
package com.elnezo.hexgain.shared.entities.aspects;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.hexgain.shared.Goal;
import com.elnezo.hexgain.shared.Score;
import com.elnezo.hexgain.shared.fov.MergedFOV;
import com.elnezo.hexgain.shared.fov.SensorType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewVar {
	private static final Logger logger = LoggerFactory.getLogger(ViewVar.class.getSimpleName());

	private static final EntityKey<Integer> PROP_TURN_NUMBER = EntityKey.of("VAR_TRN", Integer.class);
	private static final EntityKey<Map<String,Integer>> PROP_DEPLOYMENT_AREAS = EntityKey.of("VAR_DPL", Map.class);
	private static final EntityKey<Map<String,List<Goal>>> PROP_GOALS = EntityKey.of("VAR_GOAL", Map.class);
	private static final EntityKey<Map<String,List<Score>>> PROP_SCORES = EntityKey.of("VAR_SCORE", Map.class);
	private static final EntityKey<Map<SensorType,Map<String,MergedFOV>>> PROP_MERGED_FOV = EntityKey.of("VAR_MFOV", Map.class);
	private static final EntityKey<Map<String,Set<Integer>>> PROP_TAG_MAPPING = EntityKey.of("VAR_TAGS", Map.class);
	
	/**
	 * Creates the tag map on first access, so getTagMapping can always index into it.
	 */
	private static Map<String, Set<Integer>> getTagsInternal(Entity entity) {
		if (!entity.containsKey(PROP_TAG_MAPPING)) {
			entity.put(PROP_TAG_MAPPING, new HashMap<>());
		}
		return entity.get(PROP_TAG_MAPPING);
	}

	/**
	 * Returns the id set held in the tag map, inserting an empty set for an unseen tag, so the add
	 * and remove in the tag methods below act on that stored set.
	 */
	public static Set<Integer> getTagMapping(Entity entity, String tag) {
		Map<String, Set<Integer>> tags = getTagsInternal(entity);
		if (!tags.containsKey(tag)) {
			tags.put(tag,new HashSet<>());
		}
		return tags.get(tag);
	} 

	/**
	 * Returns false if the id was already recorded; tagging the same piece twice leaves one id,
	 * and the second call returns false even though setTag runs again.
	 */
	public static boolean setTagAndMapping(Entity entity,Entity taggedEnt,String tag) {
		Set<Integer> tagged = getTagMapping(entity,tag);
		PieceShared.setTag(taggedEnt, tag);
		return tagged.add(EntityShared.getId(taggedEnt));
	}

	/**
	 * The tag is unset on the piece even when the id was not recorded; the return value only
	 * reports whether the id set changed.
	 */
	public static boolean unsetTagAndMapping(Entity entity,Entity taggedEnt,String tag) {
		Set<Integer> tagged = getTagMapping(entity,tag);
		PieceShared.unsetTag(taggedEnt, tag);
		return tagged.remove(EntityShared.getId(taggedEnt));
	}
	
	public static void setTurnNumber(Entity entity,int _number)
	{
		entity.put(PROP_TURN_NUMBER, _number);
	}
	

	/**
	 * Unboxes the stored Integer, so a turn number must have been set before this is read.
	 */
	public static int getTurnNumber(Entity entity)
	{
		return entity.get(PROP_TURN_NUMBER);
	}
	
	/**
	 * The check-and-create step runs under the entity's monitor, so two threads cannot each
	 * install a separate empty map; only this step is guarded.
	 */
	public static Map<String,Integer> getDeploymentAreas(Entity entity) {
		synchronized (entity) {
			Map<String, Integer> areas = entity.get(PROP_DEPLOYMENT_AREAS);
			if (areas == null) {
				areas = new HashMap<>();
				entity.put(PROP_DEPLOYMENT_AREAS, areas);
			}
			return areas;
		}
		
	}
	
	/**
	 * One zone id per player; a later call replaces the earlier one.
	 */
	public static void setDeploymentArea(Entity entity,String player, Integer zoneId) {
		getDeploymentAreas(entity).put(player, zoneId);
	}
	
	public static void clearDeploymentArea(Entity entity, String player) {
		getDeploymentAreas(entity).remove(player);
	}
	
	/**
	 * Two-level lazy creation: sensor type to a map from string key to MergedFOV. Both levels are
	 * created and stored on first use, without the locking used in getDeploymentAreas.
	 */
	public static Map<String,MergedFOV> getMergedFovs(Entity entity,SensorType sensor) {
		Map<SensorType, Map<String,MergedFOV>> mfovs = entity.get(PROP_MERGED_FOV);
		if (mfovs == null) {
			mfovs = new HashMap<>();
			entity.put(PROP_MERGED_FOV, mfovs);
		}
		Map<String, MergedFOV> ret = mfovs.get(sensor);
		if (ret == null) {
			ret = new HashMap<>();
			mfovs.put(sensor, ret);
		}
		return ret;
	}
	
	public static void setGoals(Entity entity,Map<String,List<Goal>> goals) {
		entity.put(PROP_GOALS, goals);
	}

	/**
	 * Returns whatever setGoals stored, or nothing if goals were never set.
	 */
	public static Map<String, List<Goal>> getGoals(Entity entity) {
		return entity.get(PROP_GOALS);
	}

	public static void setScores(Entity entity,Map<String,List<Score>> updatedScores) {
		entity.put(PROP_SCORES, updatedScores);
	}

	public static Map<String, List<Score>> getScores(Entity entity) {
		return entity.get(PROP_SCORES);
	}

	/**
	 * Sums each player's scores and joins their descriptions, each followed by ';'. For example,
	 * scores (3,"a") and (4,"b") give Score(7,"a;b;"). A player with an empty list gets
	 * Score(0,""). If no scores were stored, the result is an empty map.
	 */
	public static Map<String, Score> safeGetAggregatedScore(Entity entity) {
		Map<String, Score> ret = new HashMap<>();
		Map<String, List<Score>> scores = getScores(entity);
		if (scores != null) {
			for (Map.Entry<String, List<Score>> playerScores:scores.entrySet()) {
				int aggregatedScore = 0;
				String aggregatedDescription = "";
				for (Score score:playerScores.getValue()) {
					aggregatedScore = aggregatedScore + score.getScore();
					aggregatedDescription += score.getDescription()+";";
				}
				ret.put(playerScores.getKey(), new Score(aggregatedScore, aggregatedDescription));
			}
			
		}
		
		return ret;
	}
}
