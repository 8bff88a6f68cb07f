/*
 * Wraps a move step that may become a feint. canFeign needs a non-null step whose move mod is a
 * GbdMoveMod that expects melee; isFeign also needs that mod's feign flag set.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.gbd.shared.steps.GbdMoveMod;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.steps.StepMove;

public class MoveResponseFeign implements IMoveResponse {

    private final StepMove moveToFeignAttack;

    public StepMove getMoveToFeignAttack() {
        return moveToFeignAttack;
    }

    public MoveResponseFeign(StepMove moveToFeignAttack) {
        this.moveToFeignAttack = moveToFeignAttack;
    }

    public boolean canFeign()
    {
        return moveToFeignAttack != null &&
                moveToFeignAttack.getMoveMod() instanceof GbdMoveMod &&
                ((GbdMoveMod)moveToFeignAttack.getMoveMod()).isExpectedMelee();
    }
    /**
     * With a null step both methods return false without dereferencing it, and isFeign is true
     * only when canFeign is.
     */
    public boolean isFeign()
    {
        return canFeign() &&
                moveToFeignAttack.getMoveMod() instanceof GbdMoveMod &&
                ((GbdMoveMod)moveToFeignAttack.getMoveMod()).isFeign();
    }
}
