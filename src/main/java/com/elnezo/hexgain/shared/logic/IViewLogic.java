/*
 * Sensing contract: whether a watcher senses a target, its view range or blindness, and computing
 * or extending its field of view cell by cell.
 */
package com.elnezo.hexgain.shared.logic;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.FovCell;

public interface IViewLogic {
	boolean canSense(Entity watcher, Entity target);
	double getMaxViewRange();

	boolean isBlind(Entity piece);

	Double getEffectiveViewRange(Entity piece);
	Fov reCalcFOV(Entity watcher);
	void addSingleFovCell(Entity watcher, Fov ret, int cell, FovCell cellQuality);
}
