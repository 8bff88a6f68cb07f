package com.elnezo.gain.shared.responses;

import com.elnezo.gain.shared.GainMessage;

/**
 * A plain text notice for the player, e.g. why a game ended.
 */
public class GainInfoMessage implements GainMessage {
	private static final long serialVersionUID = 1L;
	private final String content;

	/**
	 * content is not checked; a null one prints as "content=null".
	 */
	public GainInfoMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "GainInfoMessage [content=" + content + "]";
	}
}
