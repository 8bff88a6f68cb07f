/*
 * Declares logging calls at six levels; gexception also takes a Throwable.
 */
package com.elnezo.gain.server.game;

public interface Gamelog {

	void gdbg(String str);
	void glog(String str);
	void gtrace(String str);
	void gerr(String str);
	void gexception(String str,Throwable e);
	void gwarn(String str);
}
