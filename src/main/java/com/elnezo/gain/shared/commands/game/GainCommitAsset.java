package com.elnezo.gain.shared.commands.game;

/**
 * En-route command asking the server to commit the asset identified by {@link #entityId}
 */
public class GainCommitAsset implements GainConfigureCommand {
	public int entityId;
	
	/**
	 * The no-arg constructor leaves entityId at 0; the field stays public and mutable.
	 */
	public GainCommitAsset() {}
	
	public GainCommitAsset(int entityId) {
		this.entityId = entityId;
	}
	
	@Override
	public String toString() {
		return "GainCommitAsset["+entityId+"]";
	}

	private static final long serialVersionUID = 1L;
}
