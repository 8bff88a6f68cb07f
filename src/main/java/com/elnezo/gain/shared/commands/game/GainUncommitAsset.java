package com.elnezo.gain.shared.commands.game;

/**
 * En-route command asking the server to uncommit the asset identified by {@link #entityId}
 */
public class GainUncommitAsset implements GainConfigureCommand {
	public int entityId;
	
	/**
	 * The no-arg constructor leaves entityId at 0; the field stays public and mutable.
	 */
	public GainUncommitAsset() {}
	
	public GainUncommitAsset(int entityId) {
		this.entityId = entityId;
	}
	
	@Override
	public String toString() {
		return "GainUncommitAsset["+entityId+"]";
	}

	private static final long serialVersionUID = 1L;

}
