/*
 * Holds a visual view change for one piece, and the constructor rejects a view change whose delta
 * belongs to a different piece.
 */
package com.elnezo.hexgain.shared.changes;

import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisualViewChange;

/**
 * Describes how to change the view representation of a certain piece on the map (Visual Descriptor)
 */
public class PieceVisualChange extends PieceChange {
 
    private static final long serialVersionUID = -1351849685692779821L;
    EntityVisualViewChange visualViewChange;
                        
    public PieceVisualChange(int _time, int _piece, int _precedence, EntityVisualViewChange visualViewChange) {
        super(_time, _piece, _precedence);
        // The piece ID must equal the ID of the entity in the view change's delta; for example
        // piece 7 with a delta for entity 9 throws "ID mismatch". A null visualViewChange throws
        // NullPointerException when getDelta is called.
        if (_piece != EntityShared.getId(visualViewChange.getDelta())) {
            throw new RuntimeException("ID mismatch");
        }
        this.visualViewChange = visualViewChange;
    }

    /**
     * @return the visualViewChange
     */
    public EntityVisualViewChange getVisualViewChange() {
        return visualViewChange;
    }

    @Override
    public String MyToString() {
      return " <Prop : piece " +  getPieceID() + " start:" + getTime() + " visualViewChange:" + visualViewChange +">";
    }
}
