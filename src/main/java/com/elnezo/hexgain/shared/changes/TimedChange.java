package com.elnezo.hexgain.shared.changes;

import com.google.common.base.Objects;
import com.elnezo.gain.shared.changes.ViewChange;

/**
 * The base class for "change" units that allows for controlling a dynamic view by transitions between states.
 */
public abstract class TimedChange extends ViewChange implements Comparable<TimedChange> {
	private static final long serialVersionUID = 1L;
	private final int time;
    
    /**
     * Total order is by occurring time, then by precedence and finally by insertion order (ID)
     */
    private final int id = idProvider ++;
    
    protected final int precedence;

    /**
     * Shared by every subclass. Each construction takes the next value, so ids follow creation
     * order within one run.
     */
    private static int idProvider = 0;
        
    /**
     * @return the time
     */
    public int getTime() {
        return time;
    }

    public TimedChange(int _time, int _precedence) {
        super();
        this.time = _time;
        precedence = _precedence;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(TimedChange o) {
        // Ordered by time, then precedence, then creation id. Distinct changes created in one run
        // therefore never compare as equal.
        int ret = time - o.time;
        if (ret != 0) {
            return ret;
        }
        
        ret = precedence - o.precedence;
        if (ret != 0) {
            return ret;
        }
        
        ret = id - o.id;
        return ret;
    }
    
    /**
     * Sub-class implements this method as if the same class implements "toString"
     */
    public abstract String MyToString();

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return MyToString();
    }
    
    /** {@inheritDoc} */
    @Override
    public final boolean equals(Object o) {
        // Equality uses only the id and the exact class, which matches compareTo. Changes with the
        // same time and precedence stay distinct.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimedChange that = (TimedChange) o;

        return id == that.id;
    }

    /** {@inheritDoc} */
    @Override
    public final int hashCode() {
        return Objects.hashCode(id);
    }
}
