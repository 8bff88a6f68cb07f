package com.elnezo.gbd.client.viewer.effects;

import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The idle life of the pieces on the board: every piece stands on a shadow on
 * the floor, and the shadows sway slightly all the time.
 */
public class FloorShadowsEffect implements CosmeticEffect {

    /**
     * The one place the floor shadows learn about the game: where the pieces
     * stand.
     */
    public interface Casters {
	/**
	 * Report every piece which should cast a floor shadow, in the local
	 * coordinates of the layer the shadow should go into. 'alpha' drives how
	 * visible the shadow is.
	 */
	void collect(Sink sink);
    }

    /**
     * Where a caster reports itself. One sink is reused over the frames.
     */
    public interface Sink {
	void put(int pieceId, Group layer, float x, float y, float width, float alpha);
    }

    /**
     * The shape of all the shadows, in one place, so a mood can be tuned as a
     * whole instead of one number at a time.
     */
    public static final class Look {
	final int zRank;
	//vertical size relative to the horizontal
	final float flatness;
	//amplitude of the sway, as a multiple of the piece size
	final float shift;
	//growing and shrinking relative to the piece
	final float sizeChange;
	//how much the breath changes the visibility
	final float alphaChange;
	//share of each shadow's own motion against the shared drift
	final float ownShare;
	final float speed;

	public Look(int zRank, float flatness, float shift, float sizeChange, float alphaChange, float ownShare, float speed) {
	    this.zRank = zRank;
	    this.flatness = flatness;
	    this.shift = shift;
	    this.sizeChange = sizeChange;
	    this.alphaChange = alphaChange;
	    this.ownShare = ownShare;
	    this.speed = speed;
	}
    }

    private final Casters casters;
    private final Look look;

    private final Map<Integer, ShadowBlob> shadows = new HashMap<>();
    //for detecting pieces which left the board and whose shadow can go with them
    private final Set<Integer> seen = new HashSet<>();
    /**
     * One method reference is made once, so collect is handed the same sink every frame.
     */
    private final Sink sink = this::place;

    private float time;

    public FloorShadowsEffect(Casters casters, Look look) {
	this.casters = casters;
	this.look = look;
    }

    @Override
    public void start() {
    }

    @Override
    public void update(float realDeltaSec, Integer gameTime) {
	//gameTime is ignored on purpose, idle movement must not depend on where in the sequence we are
	time += realDeltaSec;

	// The set is rebuilt from what collect reports this frame. Any piece missing from it loses its
	// shadow below.
	seen.clear();
	casters.collect(sink);

	//remove shadows of pieces which were not reported this frame
	Iterator<Map.Entry<Integer, ShadowBlob>> it = shadows.entrySet().iterator();
	while(it.hasNext()) {
	    Map.Entry<Integer, ShadowBlob> e = it.next();
	    if(!seen.contains(e.getKey())) {
		e.getValue().remove();
		it.remove();
	    }
	}
    }

    /**
     * An irregular drift in [-1, 1].
     */
    private static float wave(float t, float phase) {
	// The weights 0.6 and 0.4 add up to 1, so the result stays within [-1, 1]. Because of the 2.3
	// factor, the two sines only line up again every 20π of t.
	return 0.6f*(float)Math.sin(t+phase) + 0.4f*(float)Math.sin(t*2.3f+1.7f+phase);
    }

    private void place(int pieceId, Group layer, float x, float y, float width, float alpha) {
	seen.add(pieceId);

	ShadowBlob blob = shadows.get(pieceId);
	if(blob == null) {
	    // A piece reported twice in one frame reuses the same blob, and the later report wins.
	    blob = new ShadowBlob(look.zRank);
	    shadows.put(pieceId, blob);
	}
	// Group.addActor takes the blob out of its previous parent.
	if(blob.getParent() != layer) {
	    //the piece may have moved to another layer, and an actor belongs to one
	    layer.addActor(blob);
	}

	float t = time * look.speed;
	//each shadow breathes a little differently, otherwise they move as one sheet
	float p = ((pieceId*0.618034f) % 1f) * 6.2832f;
	//one part of the motion is the same for the whole board, the rest is this piece's own.
	//pure common mode would look like the whole floor is sliding, pure private motion
	//puts every shadow out of step with its piece
	float shared = 1 - look.ownShare;
	// Both waves lie in [-1, 1], so the blend stays in that range while ownShare is between 0 and
	// 1.
	float dx = shared*wave(t, 0) + look.ownShare*wave(t*1.3f, p);
	float dy = shared*wave(t*0.8f, 2.1f) + look.ownShare*wave(t*1.1f, p+1);
	float ds = shared*wave(t*0.7f, 4.2f) + look.ownShare*wave(t*1.7f, p+2);
	//grows and shrinks with the breath
	float w = width * (1 + look.sizeChange*ds);
	// With a width of 40, a sizeChange of 0.1 and a ds of 0.5, w is 42. A flatness of 0.3 then
	// makes the shadow 12.6 high.
	blob.setSize(w, w*look.flatness);
	// The offsets scale with the piece size. A width of 40, a shift of 0.05 and a dx of 1 move the
	// shadow 2 units sideways. The vertical offset is squashed by flatness like the shape.
	blob.setPosition(x + width*look.shift*dx, y + width*look.shift*look.flatness*dy);

	//the visibility follows the same breath, clamped to [0, 1]
	blob.getColor().a = Math.max(0, Math.min(1, alpha + look.alphaChange*ds));
    }

    /**
     * @return the number of floor shadows currently on the board
     */
    public int getShadowCount() {
	return shadows.size();
    }

    @Override
    public boolean isDone() {
	//permanent
	return false;
    }

    @Override
    public void cancel() {
	// The map is left empty, so a later update creates a blob again for every reported piece. The
	// sway time is not reset.
	for(ShadowBlob blob : shadows.values()) {
	    blob.remove();
	}
	shadows.clear();
    }

    @Override
    public boolean isOneShot() {
	//derives from the live game state every frame, so it can always be resynchronized
	return false;
    }

    @Override
    public String toString() {
	return "floorShadows:"+shadows.size();
    }
}
