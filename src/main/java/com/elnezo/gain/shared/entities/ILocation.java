package com.elnezo.gain.shared.entities;

import java.io.Serializable;

/**
 * A serializable location with value equality.
 */
public interface ILocation extends Serializable{
    /**
     * Unlike an abstract class, an interface cannot force implementers to override these, because
     * Object already supplies them.
     */
    boolean equals(Object o);
    int hashCode();
}
