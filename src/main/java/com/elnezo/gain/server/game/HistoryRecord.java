/*
 * Keeps one turn's time and its ChangeSet, which maps each ViewChange to the set of player names
 * that may see it. getChangesForPlayer turns this into the list of changes for one player and logs
 * what passed and what was filtered out. Records are Serializable and kept in game history.
 */
package com.elnezo.gain.server.game;

import com.google.common.collect.ImmutableSet;
import com.elnezo.gain.infra.GainTweaks;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.shared.changes.ViewChange;
import com.elnezo.gain.utils.Misc;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HistoryRecord implements Serializable {
	
	private static final long serialVersionUID=1L;
	private final ChangeSet changes; 

	private final Integer curTime; 

	/**
	 * Rejects null changes so that getChangesForPlayer can iterate without a check; curTime is not
	 * checked.
	 */
	public HistoryRecord(Integer curTime, ChangeSet changes) {
		if(changes==null)
			throw new RuntimeException("null history init params - use empty containers instead"); 	
		this.curTime = curTime;	
		this.changes = changes;
	}
	
	/**
	 * Keeps the ChangeSet's iteration order; when the debug runtime tweak is on, each change that
	 * passes is test-serialized before it is added.
	 */
	List<ViewChange> getChangesForPlayer(String pname,Gamelog gameLog){
		List<ViewChange> ret = new LinkedList<ViewChange>();
		StringBuilder debugLogPassed=new StringBuilder();
		StringBuilder debugLogFiltered=new StringBuilder();
		for(Map.Entry<ViewChange,ImmutableSet<String>> change : changes.entrySet() )
			if(change.getValue().contains(pname)){
				if(GainTweaks.getDebugRt())
					Misc.testSerialize(change.getKey());//ensure change is serializable
				ret.add(change.getKey());
				debugLogPassed.append(change.getKey());
			}else{
				debugLogFiltered.append(change.getKey());
			}
		gameLog.glog("passed changes for "+pname+":"+debugLogPassed.toString());
		gameLog.glog("filtered changes for "+pname+":"+debugLogFiltered.toString());
		return ret;
	}
	
	public Integer getCurTime() {
		return curTime;
	}
	
}
