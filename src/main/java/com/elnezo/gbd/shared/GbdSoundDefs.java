/*
 * Builds the game's sound descriptors, each pairing a sound name with an intensity. Fixed sounds
 * are static constants created once at class load through the once helper. Footsteps instead come
 * from createFootstepsSound, which makes a new descriptor on each call from a noise level and a
 * duration. Intensities are grouped at the top so several sounds share one value; for example, all
 * three crossbow sounds use 5.0.
 */
package com.elnezo.gbd.shared;

import com.elnezo.gain.infra.GainSoundDescriptor;

/*
 * define the sound services and their properties
 */
public class GbdSoundDefs {
	/**
	 * Shared by the game start sound and both game end sounds.
	 */
	protected static final float genericSoundIntensity = 1.0f;
	
	/**
	 * Mortar sounds are the loudest here: shot 20, hit 15, load 5. Every other sound is 6 or
	 * below.
	 */
	protected static final float mortarHitIntensity = 15.0f;
	protected static final float mortarLoadIntensity = 5.0f;
	protected static final float mortarShotIntensity = 20.0f;
	
	protected static final float crossBowIntensity = 5.0f;
	
	protected static final float buzzSoundIntensity = 5.0f;
	
	protected static final float meleeSoundIntensity = 5.0f;
	
	protected static final float goblinDiesIntensity = 5.0f;
	protected static final float goblinCackleIntensity = 6.0f;
	protected static final float goblinSurpriseIntensity = 6.0f;
	protected static final float goblinMissedMeIntensity = 6.0f;
	protected static final float goblinPhewIntensity = 6.0f;
	protected static final float goblinStunnedIntensity = 6.0f;
	
	/**
	 * Read only by createFootstepsSound; they rise from sneak 2 through normal 3 to heavy 5.
	 */
	protected static final float footstepSneakIntensity = 2.0f;
	protected static final float footstepNormalIntensity = 3.0f;
	protected static final float footstepHeavyIntensity = 5.0f;
	
	/**
	 * Passes null in place of a duration and false as the last flag, where createFootstepsSound
	 * passes a duration and true.
	 */
	private static GainSoundDescriptor once(String intention, float intensity) {
		return new GainSoundDescriptor(intention, intensity, null, false);
	}
	
	// simple sounds
	public static final GainSoundDescriptor gameEndWinSound = once("end_win",genericSoundIntensity);
	public static final GainSoundDescriptor gameEndLoseSound = once("end_lose",genericSoundIntensity);
	
	public static final GainSoundDescriptor gameStartSound = once("game_start",genericSoundIntensity);
	

	// crossbow
	protected static final String crossbowShotSoundName = "crossbow_shot";
	protected static final String crossbowLoadSoundName = "crossbow_load";
	protected static final String crossbowHitWoodSoundName = "crossbow_hit_wood";
	
	public static final GainSoundDescriptor crossbowShotSound = once(crossbowShotSoundName, crossBowIntensity);
	
	public static final GainSoundDescriptor crossbowLoadSound = once(crossbowLoadSoundName, crossBowIntensity);
	
	public static final GainSoundDescriptor crossbowHitWoodSound = once(crossbowHitWoodSoundName, crossBowIntensity);

	// mortar
	protected static final String mortarShotSoundName = "mortar_shot";
	protected static final String mortarLoadSoundName = "mortar_load";
	protected static final String mortarHitWoodSoundName = "mortar_hit";
	
	
	public static final GainSoundDescriptor mortarShotSound = once(mortarShotSoundName,mortarShotIntensity);

	public static final GainSoundDescriptor mortarLoadSound = once(mortarLoadSoundName,mortarLoadIntensity);

	public static final GainSoundDescriptor mortarHitSound = once(mortarHitWoodSoundName, mortarHitIntensity);

	// footsteps
	protected static final String footstepSneakSoundName = "footstep_sneak";
	protected static final String footstepNormalSoundName = "footstep_normal";
	protected static final String footstepHeavySoundName = "footstep_heavy";
	
	/**
	 * Maps the noise level to a sound and intensity: 1 gives footstep_sneak at 2.0, 3 gives
	 * footstep_heavy at 5.0, and any other value, including 2, 0 or negatives, gives
	 * footstep_normal at 3.0. The duration is boxed and passed through unchanged.
	 */
	public static final GainSoundDescriptor createFootstepsSound(long durationGameTime, 
			int goblinNoiseLevel) {
		String noiseType = null;
		float intensity;
		switch(goblinNoiseLevel) {
		case 1:
			noiseType=footstepSneakSoundName;
			intensity =footstepSneakIntensity;
			break;
			
		case 3:
			noiseType=footstepHeavySoundName;
			intensity =footstepHeavyIntensity;
			break;
		
		// The default branch assigns both locals for every level not matched above, which the
		// compiler needs because intensity has no initial value.
		default:
			intensity = footstepNormalIntensity;
			noiseType=footstepNormalSoundName;
			break;
		}

		// Unlike the constants, a new descriptor is returned on each call.
		return new GainSoundDescriptor(noiseType, intensity, durationGameTime, true);
	}
	
	
	// melee
	protected static final String melee1SoundName = "fight1";
	protected static final String melee2SoundName = "fight2";

	public static final GainSoundDescriptor melee1Sound = once(melee1SoundName, meleeSoundIntensity);
	
	public static final GainSoundDescriptor melee2Sound = once(melee2SoundName, meleeSoundIntensity);

	// buzz
	protected static final String buzzSoundName = "buzz";
	
	public static final GainSoundDescriptor buzzSound = once(buzzSoundName, buzzSoundIntensity);

	// goblin
	public static final String goblinCackleName = "goblin_cackle";
	public static final String goblinDiesName = "goblin_dies";
	public static final String goblinSurpriseName = "goblin_surprise";
	public static final String goblinMissedMeName = "goblin_missed_me";
	public static final String goblinPhewName = "goblin_phew";
	public static final String goblinStunnedName = "goblin_stunned";
	
	public static final GainSoundDescriptor goblinMissedMe = once(goblinMissedMeName, goblinMissedMeIntensity);

	public static final GainSoundDescriptor goblinPhew = once(goblinPhewName, goblinPhewIntensity);

	public static final GainSoundDescriptor goblinStunned = once(goblinStunnedName, goblinStunnedIntensity);

	public static final GainSoundDescriptor goblinCackle = once(goblinCackleName, goblinCackleIntensity);

	public static final GainSoundDescriptor goblinDies = once(goblinDiesName, goblinDiesIntensity);

	public static final GainSoundDescriptor goblinSurprise = once(goblinSurpriseName,
			goblinSurpriseIntensity);

}
