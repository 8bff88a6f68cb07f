package com.elnezo.hexgain.shared.fov;

/**
 * Kinds of sensor; ViewVar keeps a separate group of merged views for each kind.
 */
public enum SensorType {
	Light,
	Vision,
	Sound,
	Smell
}
