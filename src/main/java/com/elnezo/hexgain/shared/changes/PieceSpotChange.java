package com.elnezo.hexgain.shared.changes;

import com.elnezo.gain.shared.entities.visual.EntityVisualViewChange;

import java.util.Set;

/**
 * A change that signifies when a piece appeared or disappeared
 */
public class PieceSpotChange extends PieceChange {
    private static final long serialVersionUID = 1L;

    /**
     * @return the initialViewChange
     */
    public EntityVisualViewChange getInitialViewChange() {
        return initialViewChange;
    }

    /** 
     * The initial view of this piece - could be the last know position or the pieces box 
     * If null then this is a disappear change
     */
    private final EntityVisualViewChange initialViewChange;
    private final Set<Integer> spotters;
    private final boolean show;

    public PieceSpotChange(int time, int entityId, int precedence, EntityVisualViewChange _initialViewChange, Set<Integer> _spotters, boolean _show) {
        super(time, entityId, precedence);
        this.initialViewChange = _initialViewChange;
        // show and initialViewChange must agree: a shown spot needs an initial view, and a hidden
        // one must pass null. These asserts run only when assertions are enabled.
        if (!_show) {
            assert this.initialViewChange == null;
          }
          else {
            assert this.initialViewChange != null;
          }
        this.spotters = _spotters;
        this.show = _show;
    }
    
    /**
     * @return the show
     */
    public boolean isShow() {
        return show;
    }

    /**
     * @return the spotters
     */
    public Set<Integer> getSpotters() {
        return spotters;
    }

    @Override
    public String MyToString() {
        // Relies on the rule above, since a shown spot with a null view would throw here.
        String ivc=  show ? initialViewChange.toString() : "DISAPPEAR";
        return " <Vis : piece " +  getPieceID() + " start:" + getTime() + " " + ivc + ">";
    }
}
