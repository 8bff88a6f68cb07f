package com.elnezo.gbd.shared.entities;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.fov.SensorType;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * used to allow clients to build a valid Goblin creation request
 *
 */
public class GoblinBuilder {
	private static final Logger logger = LoggerFactory.getLogger(GoblinBuilder.class.getSimpleName());
	
	final int id;
	
	private boolean dirty;
	private final BuilderListener listener;
	
	private String name;
	private final Random rand = new Random();

	GoblinVisibleProperties vgprops;
	GoblinUnseenProperties ugprops;

	public GoblinVisibleProperties getVgprops() {
		return vgprops;
	}

	public GoblinUnseenProperties getUgprops() {
		return ugprops;
	}

	public int getId() {
		return id;
	}

	public interface BuilderListener {
		void changed(GoblinBuilder builder);
	}
	

	public static final int MAX_NAME_LENGTH = 16;
	
	/**
	 * The ordinals index the cost tables below, so this order must stay in step with their
	 * columns.
	 */
	public enum BonusProperty {
		SPEED, NIMBLENESS, NOISE, WISDOM, SMELL
	};
	
	/**
	 * Rows are goblin size 1..3, and columns follow the BonusProperty order SPEED, NIMBLENESS,
	 * NOISE, WISDOM, SMELL. Wisdom, for example, costs 3 at size 1 and 4 at size 3. Reordering the
	 * enum changes every price.
	 */
	static int[] costSize1 = { 1, 2, 2, 3, 2 };
	static int[] costSize2 = { 2, 3, 3, 3, 2 };
	static int[] costSize3 = { 3, 4, 4, 3, 2 };
	static int[][] costsBySize = { costSize1, costSize2, costSize3 };

	
	
	public String getName() {
		return name;
	}

	
	public boolean isDirty() {
		return dirty;
	}

	
	public void clearDirty() {
		this.dirty = false;
	}

	/**
	 * goblin names are in range 1..MAX_NAME_LENGTH, but not enforced here.
	 * @param name
	 */
	public void setName(String name) {
		// The dirty flag and the notification happen only on a real change with a listener
		// attached. The name itself is stored either way.
		if (!this.name.equals(name) && listener!=null) {
			dirty = true;
			this.name = name;
			listener.changed(this);
		}
		this.name = name;
	}

	/**
	 * construct a new builder with random properties.
	 * 
	 * @param name
	 * @param listener optional listener to changes
	 */
	public GoblinBuilder(int id, String name, BuilderListener listener) {
		this.id = id;
		if (name==null || name.isEmpty() || name.length() > MAX_NAME_LENGTH) 
			throw new IllegalArgumentException ("a goblin needs a name of 1..16 characters: "+name);
		this.name = name;
		try {
			randomizeProperties();
		} catch (GbdValueException e1) {
			e1.printStackTrace();
		}
		this.listener = listener;
	}

	/**
	 * create a stable builder for a goblin piece entity
	 * @param existing - goblin piece entity.
	 * @param listener optional listener to changes
	 */
	public GoblinBuilder(Entity existing, BuilderListener listener) {
		// Takes the stored properties as they are; nothing is rolled or revalidated here.
		this.id = EntityShared.getId(existing);
		this.listener = listener;
		this.name = EntityShared.getName(existing);
		this.ugprops  = PieceGbdShared.getGoblinUnseen(existing);
		this.vgprops = PieceGbdShared.getGoblinVis(existing);
	}


	/**
	 * set visible properties
	 * 
	 * @param vis
	 * @throws GbdValueException
	 */
	public void setVisibleProperties(GoblinVisibleProperties vis)
			throws GbdValueException {
		if (vis == null)
			throw new IllegalArgumentException(
					"a goblin needs visible properties");
		this.vgprops = vis;
		// Replacing the visible properties discards all bought bonuses. The unseen properties
		// restart from the baseline for the new looks.
		this.ugprops = initUnseenProps();
	}

	/**
	 * Returns null only if GoblinVisibleProperties rejects the rolled values.
	 */
	public static GoblinVisibleProperties rollVisibleProperties(Random rand) {
		int[] visTraits = new int[4];
		for (int i = 0; i < visTraits.length; i++) {
			// 1 and 2 at 40% each, 3 at 20%
			int roll = rand.nextInt(5) + 1;
			if (roll <= 2) {
				visTraits[i] = 1;
			} else if (roll <= 4) {
				visTraits[i] = 2;
			} else {
				visTraits[i] = 3;
			}
		}
		int eyeSize = visTraits[0];
		int earSize = visTraits[1];
		int size = visTraits[2];
		int noseSize = visTraits[3];
		
		// random visible props
		GoblinVisibleProperties vgprops = null;
		try {
			// The constructor order is eye, size, ear, nose, not the roll order of eye, ear, size,
			// nose.
			vgprops = new GoblinVisibleProperties(eyeSize, size, earSize, noseSize);
		} catch (GbdValueException e) {
			logger.error("failed to generate vis props", e);
		}
		return vgprops;
	}
	
	private void randomizeProperties() throws GbdValueException {
		vgprops = rollVisibleProperties(rand);
		ugprops = initUnseenProps();
	}

	/**
	 * Each override rebuilds the immutable properties with one field changed. If the constructor
	 * throws, ugprops keeps its old value. Overrides neither mark the builder dirty nor notify the
	 * listener.
	 */
	public void overrideSenseOfHearing(int newSoh) throws GbdValueException {
		
			ugprops = new GoblinUnseenProperties(ugprops.getUnassignedPoints(),
					ugprops.getWisdom(), ugprops.getNimbleness(), ugprops.getSpeed(),
					ugprops.getSenseOfVision(), newSoh, ugprops.getSenseOfSmell(),
					ugprops.getNoise(), ugprops.getSmell());
	}

	public void overrideSenseOfSmell(int newSos) throws GbdValueException {
			ugprops = new GoblinUnseenProperties(ugprops.getUnassignedPoints(),
					ugprops.getWisdom(), ugprops.getNimbleness(), ugprops.getSpeed(),
					ugprops.getSenseOfVision(), ugprops.getSenseOfHearing(), newSos,
					ugprops.getNoise(), ugprops.getSmell());
	}

	public void overrideSmell(int smell) throws GbdValueException {
			ugprops = new GoblinUnseenProperties(ugprops.getUnassignedPoints(),
					ugprops.getWisdom(), ugprops.getNimbleness(), ugprops.getSpeed(),
					ugprops.getSenseOfVision(), ugprops.getSenseOfHearing(),  ugprops.getSenseOfSmell(),
					ugprops.getNoise(), smell);
	}

	public void overrideSenseOfVision(int newSov) throws GbdValueException {
			ugprops = new GoblinUnseenProperties(ugprops.getUnassignedPoints(),
					ugprops.getWisdom(), ugprops.getNimbleness(), ugprops.getSpeed(),
				newSov, ugprops.getSenseOfHearing(), ugprops.getSenseOfSmell(),
				ugprops.getNoise(), ugprops.getSmell());
	}

	/**
	 * set goblin properties on an existing goblin entity.
	 * ownership must be assigned elsewhere
	 * @param goblin
	 */
	public void updateGoblinProperties(Entity goblin) {
		// A builder may only write to an entity carrying its own id. An entity without an id takes
		// the builder's id.
		if (EntityShared.hasId(goblin)) { //verify that we are touching the right entity!
			if (EntityShared.getId(goblin) != id)
				throw new RuntimeException("ID mismatch, entity:"+EntityShared.getId(goblin) + " builder:"+id);
		} else //could be a new goblin to create
			EntityShared.setId(goblin, id);
		
		PieceGbdShared.setGbdEntityType(goblin, PieceGbdShared.GbdEntityType.GOBLIN);
		PieceGbdShared.setGoblinVisibleProperties(goblin, vgprops);
		PieceGbdShared.setGoblinUnseenProperties(goblin, ugprops);
		PieceGbdShared.setGbdEntityType(goblin, PieceGbdShared.GbdEntityType.GOBLIN);
		// View ranges and height are fixed values, independent of the goblin's senses.
		PieceShared.setMaxViewRange(goblin, SensorType.Vision, 1000.0);
		PieceShared.setMaxViewRange(goblin, SensorType.Sound, 1000.0);
		PieceShared.setMaxViewRange(goblin, SensorType.Smell, 800.0);
		PieceShared.setHeight(goblin, 10.0);
		
		EntityShared.setName(goblin, name);
	}

	/**
	 * cascade properties and see that nothing is allocated to the wrong place,
	 * or some value is "out of range" (may happen because bonuses calculated for size)
	 * 
	 * @return true if income more then outgo.
	 */
	public boolean validate() {
		try {
			// Bonuses are measured against a freshly computed baseline for the current looks.
			// Senses are not priced, so override changes to them never affect the result.
			GoblinUnseenProperties initial = initUnseenProps();
			int wisBonus = ugprops.getWisdom() - initial.getWisdom();
			int nimBonus = ugprops.getNimbleness() - initial.getNimbleness();
			int spdBonus = ugprops.getSpeed() - initial.getSpeed();
			// bonus from reduce
			int noiseBonus = initial.getNoise() - ugprops.getNoise();
			int smlBonus = initial.getSmell() - ugprops.getSmell();

			int size = this.vgprops.getSize();
			// Size must be 1..3, or the table lookup throws ArrayIndexOutOfBoundsException, which
			// is not caught here.
			int[] costs = costsBySize[size - 1];

			int wisCost = wisBonus * costs[BonusProperty.WISDOM.ordinal()];

			int nimCost = nimBonus * costs[BonusProperty.NIMBLENESS.ordinal()];
			int spdCost = spdBonus * costs[BonusProperty.SPEED.ordinal()];
			int sndCost = noiseBonus * costs[BonusProperty.NOISE.ordinal()];
			int smlCost = smlBonus * costs[BonusProperty.SMELL.ordinal()];

			int totalCost = wisCost + nimCost + spdCost + sndCost + smlCost;

			// Points left plus points spent may not exceed the budget for these looks. For
			// example, at size 1, +1 wisdom (3) and +1 speed (1) spend 4, so at most budget - 4
			// may remain unassigned.
			return (ugprops.getUnassignedPoints() + totalCost) <= GbdGameLogic.calcUnassigned(vgprops);

		} catch (GbdValueException e) {
			logger.error("unexpected: init failed");
			return false;
		}
	}

	private GoblinUnseenProperties initUnseenProps() throws GbdValueException {
		//start everything as low as possible, allow assignment of points to wisdom, smell, noise...
		int wisdom = GoblinUnseenProperties.MinWisdom;
		int nimbleness = GoblinUnseenProperties.MinNimbleness;
		int speed = GoblinUnseenProperties.MinSpeed;
		
		//noise and smell start at their worst (highest) level.
		int noise = GoblinUnseenProperties.MaxNoise;
		int smell = GoblinUnseenProperties.MaxSmell;

		// important that dark vision is always below light vision,
		// lowest value is blind in darkness, higher is better
		int senseOfVision = vgprops.getEyeSize() - 1;
		int senseOfHearing = vgprops.getEarSize();
		int senseOfSmell = vgprops.getNoseSize();
		// Starts with the whole budget unassigned. Speed 1 with nimbleness 1 passes the
		// speed/nimbleness coupling check.
		GoblinUnseenProperties ugprops = new GoblinUnseenProperties(GbdGameLogic.calcUnassigned(vgprops), wisdom,
				nimbleness, speed, senseOfVision, senseOfHearing, senseOfSmell,
				noise, smell);
		return ugprops;
	}

	private int getCost(BonusProperty prop) {
		int size = this.vgprops.getSize();
		int[] costs = costsBySize[size - 1];
		int cost = costs[prop.ordinal()];
		return cost;
	}

	/**
	 * 
	 * @param prop
	 * @return -1 IFF adding the property+1 is invalid (stat maxed)
	 * 		0 if there are no more points
	 * 		otherwise, the cost for buying +1 of the property.
	 */
	public int getBonusCost(BonusProperty prop) {
		int cost = getCost(prop);
		// Affordability is checked first, so a maxed stat with no points left reports 0, not -1.
		if (cost <= ugprops.getUnassignedPoints()) {
			// Also returns -1 when the stat is below its maximum but the speed/nimbleness coupling
			// rejects it, e.g. speed 2 while nimbleness is 1.
			if (tryConstructWithBonus(prop) == null) {
				return -1;
			}
			return cost;
		} else {
			return 0;
		}
	}

	/**
	 * 
	 * @param prop
	 * @return the desired properties if valid, null if adding the prop is not
	 *         allowed
	 */
	public GoblinUnseenProperties tryConstructWithBonus(BonusProperty prop) {
		GoblinUnseenProperties buff = null;
			try {
				// Noise and smell bonuses lower the value, since 1 is best for both.
				buff = new GoblinUnseenProperties(
				/* unassigned after buying cost */ugprops.getUnassignedPoints() - getCost(prop),
				ugprops.getWisdom() + ((prop == BonusProperty.WISDOM) ? 1 : 0),
				ugprops.getNimbleness()	+ ((prop == BonusProperty.NIMBLENESS) ? 1 : 0),
				ugprops.getSpeed() + ((prop == BonusProperty.SPEED) ? 1 : 0),
				ugprops.getSenseOfVision(),
				ugprops.getSenseOfHearing(),
				ugprops.getSenseOfSmell(),
				ugprops.getNoise() + ((prop == BonusProperty.NOISE) ? -1 : 0),
				ugprops.getSmell() + ((prop == BonusProperty.SMELL) ? -1 : 0));
			} catch (GbdValueException e) { //this is normal for test
			}
		return buff;
	}

	public boolean addBonus(BonusProperty prop) {
		int cost = getBonusCost(prop);

		// Rejects both 0 (unaffordable) and -1 (invalid), so ugprops is only ever replaced by a
		// non-null result.
		if (cost <= 0)
			return false;

		ugprops = tryConstructWithBonus(prop);
		if (listener != null)
			listener.changed(GoblinBuilder.this);
		return true;
	}
}
