/*
 * Order submission states; only SENDING and SENT lock orders.
 */
package com.elnezo.hexgain.client.model;

public enum SubmitState {
	EDITING, SENDING, SENT, FAILED;

	public boolean isOrdersLocked() {
		return (this == SENDING || this == SENT);
	}
}
