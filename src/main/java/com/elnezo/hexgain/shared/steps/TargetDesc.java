/*
 * Serializable marker type for what a StepAttack aims at.
 */
package com.elnezo.hexgain.shared.steps;

import java.io.Serializable;

public interface TargetDesc extends Serializable {
}
