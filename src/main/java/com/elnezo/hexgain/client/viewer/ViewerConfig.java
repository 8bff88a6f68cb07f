/*
 * Carries a viewer window's start-up values. The scale factors and the screen size are fixed at
 * construction, while the title and icon can be replaced later through their setters. The icon
 * stays null until setIcon is called.
 */
package com.elnezo.hexgain.client.viewer;

import com.elnezo.gain.infra.GainDimension;

/*
 * start-up settings of a viewer window: scale, window size, title and icon
 */
public class ViewerConfig {

	/**
	 * scaleX and scaleY have no getters here and are read only by toString.
	 */
	private final float scaleX;
	private final float scaleY;
	private final GainDimension screenSize;
	/**
	 * Unlike the scale and size fields this is not final, so setTitle can replace the
	 * constructor's value.
	 */
	private String title;
	private String icon;

	public ViewerConfig(float scaleX, float scaleY, GainDimension screenSize, String title) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.screenSize = screenSize;
		this.title = title;
	}

	public GainDimension getScreenSize() {
		return screenSize;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public String toString() {
		return "ViewerConfig [scaleX=" + scaleX + ", scaleY=" + scaleY + ", screenSize=" + screenSize + ", title=" + title
				+ ", icon=" + icon + "]";
	}
}
