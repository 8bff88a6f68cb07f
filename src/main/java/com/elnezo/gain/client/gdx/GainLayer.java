/*
 * Scene2d group that re-sorts its children by rank just before each draw. ZRanked actors use
 * getZRank and all others count as 0. Children draw in list order, so higher ranks paint over
 * lower ones.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.Comparator;

public class GainLayer extends Group {

    private static final Comparator<Actor> byRank = new Comparator<Actor>() {
        @Override
        public int compare(Actor first, Actor second) {
            return Integer.compare(rankOf(first), rankOf(second));
        }        
    };
    
    private static int rankOf(Actor actor) {
        return actor instanceof ZRanked ? ((ZRanked) actor).getZRank() : 0;
    }
    
    @Override
    public void draw(Batch batch, float parentAlpha) {
        getChildren().sort(byRank);
        super.draw(batch, parentAlpha);
    }    

}
