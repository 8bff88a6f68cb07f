/*
 * Immutable, serializable value holding a goblin's hidden stats plus a count of unassigned points.
 * The constructor range-checks each stat against the Min/Max constants, then ties nimbleness to
 * speed, and throws GbdValueException before any stat field is assigned. equals and hashCode cover
 * all nine fields, while toString omits unassignedPoints.
 */
package com.elnezo.gbd.shared.entities;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * properties that not visible to the player, effect the goblin in the game.
 *
 */
public class GoblinUnseenProperties implements Serializable {
	/**
	 * Range of the night vision value, with 0 meaning blind in the dark.
	 */
	public static final int MinVisionInDark = 0;
	public static final int MaxVisionInDark = 2;
	
	public static final int MinSenseOfSmell = 1;
	public static final int MaxSenseOfSmell = 3;
	
	public static final int MinSenseOfHearing = 1;
	public static final int MaxSenseOfHearing = 3;

	public static final int MinWisdom = 1;
	public static final int MaxWisdom = 3;
	
	public static final int MinNimbleness = 1;
	public static final int MaxNimbleness = 4;
	
	public static final int MinSpeed = 1;
	public static final int MaxSpeed = 3;
	
	public static final int MinVisionInLight = 100;
	
	/**
	 * For both noise and smell, 1 is the best value and 3 the worst.
	 */
	public static final int MinNoise = 1;
	public static final int MaxNoise = 3;
	
	
	public static final int MinSmell = 1;
	public static final int MaxSmell = 3;
	
	public static final int MaxHearRange  = 10;
	public static final int MaxSmellRange = 8;
	
	public static final int Blind = 0;

	public static final int MaxVisionInLight = 10; 	

	
	private static final long serialVersionUID = 1L;

	/**
	 * Not range-checked, so any int, negative included, is stored as given.
	 */
	private final int unassignedPoints; 
	private final int wisdom;
	private final int nimbleness;
	private final int speed;
	
	/**
	 * 0 = blind in the dark, higher is better
	 */
	private final int senseOfNightVision;

	private final int senseOfHearing;

	private final int senseOfSmell; 
	
	/**
	 * 1= better (quiet)
	 */
	private final int noise; 
	
	
	/**
	 * 1=better (no smell)
	 */
	private final int smell; 

	
	
	
	public int getUnassignedPoints() {
		return unassignedPoints;
	}




	public GoblinUnseenProperties(int unassignedPoints, int wisdom, int nimbleness, int speed, int senseOfNightVision,
			int senseOfHearing, int senseOfSmell, int noise, int smell) throws GbdValueException {
		super();
		this.unassignedPoints = unassignedPoints;
		// Checks every stat before any is assigned, so a failing call leaves no object behind.
		validateUnseenValues(wisdom, nimbleness, speed, senseOfNightVision, senseOfHearing, senseOfSmell, noise, smell);
		
		// Speed also limits nimbleness: speed 3 needs exactly 4, speed 2 needs 2 to 4, and speed 1
		// allows the full 1 to 4. For example, speed 2 with nimbleness 1 throws with the message
		// "value nimbleness for speed 2:1 out of range:2 -> 4".
		if (speed ==3 ) {
			GbdValueException.check("nimbleness for speed 3", nimbleness, 4, 4) ;
		}
		if (speed == 2) {
			GbdValueException.check("nimbleness for speed 2", nimbleness, 4, 2) ;
		}

		this.wisdom = wisdom;
		this.nimbleness = nimbleness;
		this.speed = speed;
		this.senseOfNightVision = senseOfNightVision;
		this.senseOfHearing = senseOfHearing;
		this.senseOfSmell = senseOfSmell;
		this.noise = noise;
		this.smell = smell;
	}


	public static void validateUnseenValues(int wisdom, int nimbleness, int speed, int senseOfNightVision,
			int senseOfHearing, int senseOfSmell, int noise, int smell) throws GbdValueException {
		GbdValueException.check("wisdom", wisdom, MaxWisdom, MinWisdom);
		GbdValueException.check("nimbleness", nimbleness, MaxNimbleness, MinNimbleness);
		GbdValueException.check("speed", speed, MaxSpeed, MinSpeed);
		GbdValueException.check("senseOfNightVision", senseOfNightVision, MaxVisionInDark, MinVisionInDark);
		// Hearing takes 0 as its lower bound rather than MinSenseOfHearing, so 0 through 3 pass.
		GbdValueException.check("senseOfHearing", senseOfHearing, MaxSenseOfHearing, 0);
		GbdValueException.check("senseOfSmell", senseOfSmell, MaxSenseOfSmell, MinSenseOfSmell);
		GbdValueException.check("noise", noise, MaxNoise, MinNoise);
		GbdValueException.check("smell", smell, MaxSmell, MinSmell);
	}


	@Override
	public String toString() {
		// unassignedPoints is left out, so two unequal objects can print the same text.
		return "GoblinUnseenProperties [wisdom=" + wisdom + ", nimbleness=" + nimbleness
		+ ", speed=" + speed + ", senseOfVision=" + senseOfNightVision
		+ ", senseOfHearing=" + senseOfHearing + ", senseOfSmell=" + senseOfSmell
		+ ", noise=" + noise + ", smell=" + smell + "]";
	}


	public int getWisdom() {
		return wisdom;
	}


	public int getNimbleness() {
		return nimbleness;
	}


	public int getSpeed() {
		return speed;
	}


	/**
	 * Returns the night vision field, whose range is 0 to 2.
	 */
	public int getSenseOfVision() {
		return senseOfNightVision;
	}


	public int getSenseOfHearing() {
		return senseOfHearing;
	}


	public int getSenseOfSmell() {
		return senseOfSmell;
	}


	public int getNoise() {
		return noise;
	}


	public int getSmell() {
		return smell;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The getClass comparison means an instance never equals an instance of a subclass.
		if (o == null || getClass() != o.getClass()) return false;
		GoblinUnseenProperties that = (GoblinUnseenProperties) o;
		return unassignedPoints == that.unassignedPoints &&
				wisdom == that.wisdom &&
				nimbleness == that.nimbleness &&
				speed == that.speed &&
				senseOfNightVision == that.senseOfNightVision &&
				senseOfHearing == that.senseOfHearing &&
				senseOfSmell == that.senseOfSmell &&
				noise == that.noise &&
				smell == that.smell;
	}

	/**
	 * Hashes the same nine fields as equals, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(unassignedPoints, wisdom, nimbleness, speed,
				senseOfNightVision, senseOfHearing, senseOfSmell, noise, smell);
	}
}
