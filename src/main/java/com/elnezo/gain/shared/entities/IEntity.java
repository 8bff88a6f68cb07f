/*
 * Entity contract as a plain map from string keys to values.
 */
package com.elnezo.gain.shared.entities;

import java.util.Map;

public interface IEntity extends Map<String,Object>{
}
