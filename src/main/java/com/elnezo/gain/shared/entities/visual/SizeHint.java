/*
 * Serializable marker type for size hints, the value type of the entity size property.
 */
package com.elnezo.gain.shared.entities.visual;

import java.io.Serializable;

public interface SizeHint extends Serializable 
{
}
