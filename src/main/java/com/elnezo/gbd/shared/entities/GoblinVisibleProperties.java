/*
 * Immutable, serializable record of four goblin size stats plus an optional look id. Both
 * constructors lead into the five-argument one, which passes every stat through
 * GbdValueException.check before storing anything. withLook derives a copy with a new look id
 * through that same path, and code() packs the four stats into a short string. Equality and
 * hashing cover all five fields, lookId included.
 */
package com.elnezo.gbd.shared.entities;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Visible goblin traits (eye, body, ear and nose size, each in [MinVal, MaxVal]) plus an optional look id.
 */
public class GoblinVisibleProperties implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Bounds passed to GbdValueException.check for every stat; code() indexes a three-character
     * string by size - 1, so it relies on size staying within 1..3.
     */
    public static final int MaxVal = 3;
    public static final int MinVal = 1;
    
    private final int eyeSize;
    private final int size;
    private final int earSize;
    private final int noseSize;

    /**
     * May be null: the four-argument constructor leaves it null, and equals and hashCode treat
     * null as an ordinary value.
     */
    private final String lookId;

    public GoblinVisibleProperties(int eyeSize, int size, int earSize, int noseSize
                                   ) throws GbdValueException {
        this(eyeSize, size, earSize, noseSize, null);
    }

    public GoblinVisibleProperties(int eyeSize, int size, int earSize, int noseSize,
                                   String lookId
                                   ) throws GbdValueException {
        GbdValueException.check("eyeSize", eyeSize, MaxVal, MinVal);
        GbdValueException.check("size", size, MaxVal, MinVal);
        GbdValueException.check("earSize", earSize, MaxVal, MinVal);
        GbdValueException.check("noseSize", noseSize, MaxVal, MinVal);

        this.eyeSize = eyeSize;
        this.size = size;
        this.earSize = earSize;
        this.noseSize = noseSize;
        this.lookId = lookId;
    }

    /**
     * The stats already passed the checks when this instance was built, so the catch only wraps an
     * unexpected GbdValueException in an unchecked exception; withLook(null) drops the look id.
     */
    public GoblinVisibleProperties withLook(String lookId) {
        try {
            return new GoblinVisibleProperties(eyeSize, size, earSize, noseSize, lookId);
        } catch(GbdValueException e) { // should never happen
            throw new IllegalStateException(
                "valid stats became invalid: " + this, e);
        }
    }

    /**
     * Size picks one letter of "SML" and the other stats follow as digits, e.g. size 2, eyes 3,
     * ears 1, nose 2 gives "M312"; the leading empty string forces string concatenation instead of
     * char arithmetic.
     */
    public String code() {
        return "" + ("SML").charAt(size - 1) + eyeSize + earSize + noseSize;
    }

    public String getLookId() {
        return lookId;
    }

    @Override
    public String toString() {
        return "GoblinVisibleProperties [eyeSize=" + eyeSize + ", size=" + size + ", earSize=" + earSize
            + ", noseSize=" + noseSize + ", lookId=" + lookId + "]";
    }

    public int getEyeSize() {
        return eyeSize;
    }

    public int getSize() { return size; }

    public int getEarSize() {
        return earSize;
    }

    public int getNoseSize() {
        return noseSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GoblinVisibleProperties that = (GoblinVisibleProperties) o;
        return eyeSize == that.eyeSize &&
                size == that.size &&
                earSize == that.earSize &&
                noseSize == that.noseSize &&
                Objects.equal(lookId, that.lookId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(eyeSize, size, earSize, noseSize, lookId);
    }
}
