package com.elnezo.gain.infra.platform.persistence;

/**
 * Every prefix ends with SEPERATOR, so names compose as prefix plus id.
 */
public class GainSchema {

  // SEPERATOR
  public static final String SEPERATOR = ":";

  // ARCHIVE PREFIX
  public static final String ARCHIVE_PREFIX = "GameArchive" + SEPERATOR;

  // GAME NAME PREFIX
  public static final String GAME_NAME_PREFIX = "Game" + SEPERATOR;

  // ENTITY NAME PREFIX
  public static final String ENTITY_NAME_PREFIX = "Ent" + SEPERATOR;

  // ENTITY TO GAME RELATION NAME PREFIX
  public static final String ENTITY_GAME_REL_PREFIX = "EntGame" + SEPERATOR;

  // USER TO ENTITY RELATION NAME PREFIX
  public static final String USER_ENT_REL_PREFIX = "UserEnt" + SEPERATOR;

  // USER NAME PREFIX
  public static final String USER_NAME_PREFIX = "User" + SEPERATOR;

  // USER PROFILE PREFIX
  public static final String USER_PROFILE_PREFIX = "UserProfile" + SEPERATOR;

  // LOCK PREFIX
  public static final String LOCK_PREFIX = "Lock" + SEPERATOR;
}
