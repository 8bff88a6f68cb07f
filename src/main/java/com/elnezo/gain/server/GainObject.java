/*
 * Base for named objects kept in Redis, whose name is the key they are stored under, with an
 * onLoad hook called after loading.
 */
package com.elnezo.gain.server;

import com.elnezo.gain.infra.platform.persistence.GainManaged;

public  abstract class GainObject  implements GainManaged {
	
	
	private static final long serialVersionUID = 1L; 
	private final String name; // unique name within Redis
	public String getName() {
		return name;
	}
	

	public GainObject(String _name) {
		name = _name;
	}


	/**
	 * Called by the data manager's get() right after decoding and before the name check;
	 * subclasses can override it to rebuild state.
	 */
	public void onLoad() {
		// empty implementation
	}
	

}
