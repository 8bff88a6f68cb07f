/*
 * Callbacks for resize, activation, per-frame render hooks with elapsed time, debug info and
 * errors.
 */
package com.elnezo.gain.client.gdx;

public interface IGdxContextListener {

	void onResize(int width, int height);

	void onActivate();

	public void beforeRender(float timePassed);

	public void afterRender(float timePassed);

	public void addDebugInfo(String key, String value);

	public void onError(String key);

}
