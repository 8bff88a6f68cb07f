/*
 * Mutable, serializable holder of three independent goblin flags, feign mode, stunned and
 * concealed, each false until set and changed only through its setter.
 */
package com.elnezo.gbd.shared.entities;

import java.io.Serializable;

public class GoblinState implements Serializable {
	private boolean feignMode;
	private boolean stunned;
	private boolean concealed;

	public boolean isFeignMode() {
		return feignMode;
	}

	public void setFeignMode(boolean feignMode) {
		this.feignMode = feignMode;
	}

	public boolean isStunned() {
		return stunned;
	}

	public void setStunned(boolean stunned) {
		this.stunned = stunned;
	}

	public boolean isConcealed() {
		return concealed;
	}

	public void setConcealed(boolean concealed) {
		this.concealed = concealed;
	}
	

}
