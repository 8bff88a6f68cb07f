/*
 * Serializable marker type for the optional modifier carried by a StepMove.
 */
package com.elnezo.hexgain.shared.steps;

import java.io.Serializable;

public interface IMoveMod extends Serializable{
}
