/*
 * Empty serializable marker interface that declares no methods of its own.
 */
package com.elnezo.gain.shared.entities.visual;

import java.io.Serializable;

public interface IVisualLocation extends Serializable 
{
}
