/*
 * Tracks which piece ids sit in the piece box and mirrors them in a side menu as actors supplied
 * by the ActorProvider.
 */
package com.elnezo.gbd.client.common;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GbdPiecebox {
	private static Logger logger = LoggerFactory.getLogger(GbdPiecebox.class
			.getSimpleName());
	private final SideMenu sideMenu;
	private Set<Integer> piecesInPiecebox = new HashSet<Integer>();
	private final ActorProvider actorProvider;

	public GbdPiecebox(ActorProvider actorProvider, SideMenu sm) {
		sideMenu = sm;
		this.actorProvider = actorProvider;
	}

	/**
	 * Replaces the id set with a copy, then rebuilds the menu in the collection's iteration order
	 * and refreshes it once at the end. A duplicate id collapses in the set but adds a second menu
	 * entry.
	 */
	public void reset(Collection<Integer> inPieceBox) {
		piecesInPiecebox = new HashSet<Integer>(inPieceBox);
		sideMenu.clearSeq();
		for (int pid : inPieceBox)
			sideMenu.addActorSeq(actorProvider.getActor(pid));
		sideMenu.refresh();
	}

	public boolean contains(Integer id) {
		return piecesInPiecebox.contains(id);
	}

}
