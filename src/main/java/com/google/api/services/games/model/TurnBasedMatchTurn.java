package com.google.api.services.games.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/**
 * JSON model of a turn based match turn.
 */
public final class TurnBasedMatchTurn extends GenericJson {

  static {
    // creates the shared null instance of ParticipantResult
    Data.nullOf(ParticipantResult.class);
  }

  /**
   * The new match data.
   * The value may be {@code null}.
   */
  @Key
  private TurnBasedMatchDataRequest data;

  /**
   * The type of this resource.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String kind;

  /**
   * The version of the match being updated.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.Integer matchVersion;

  /**
   * The identifier for the next participant who has to take a turn.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String pendingParticipantId;

  /**
   * The match results for the match.
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<ParticipantResult> results;

  /**
   * The new match data.
   * @return value or {@code null} for none
   */
  public TurnBasedMatchDataRequest getData() {
    return data;
  }

  /**
   * The new match data.
   * @param data data or {@code null} for none
   */
  public TurnBasedMatchTurn setData(TurnBasedMatchDataRequest data) {
    this.data = data;
    // Setters return this so that several fields can be set in one chained call.
    return this;
  }

  /**
   * The type of this resource.
   * @return value or {@code null} for none
   */
  public java.lang.String getKind() {
    return kind;
  }

  /**
   * The type of this resource.
   * @param kind kind or {@code null} for none
   */
  public TurnBasedMatchTurn setKind(java.lang.String kind) {
    this.kind = kind;
    return this;
  }

  /**
   * The version of the match being updated.
   * @return value or {@code null} for none
   */
  public java.lang.Integer getMatchVersion() {
    // Boxed Integer: null means the version is absent and is left out of the JSON.
    return matchVersion;
  }

  /**
   * The version of the match being updated.
   * @param matchVersion matchVersion or {@code null} for none
   */
  public TurnBasedMatchTurn setMatchVersion(java.lang.Integer matchVersion) {
    this.matchVersion = matchVersion;
    return this;
  }

  /**
   * The identifier for the next participant who has to take a turn.
   * @return value or {@code null} for none
   */
  public java.lang.String getPendingParticipantId() {
    return pendingParticipantId;
  }

  /**
   * The identifier for the next participant who has to take a turn.
   * @param pendingParticipantId pendingParticipantId or {@code null} for none
   */
  public TurnBasedMatchTurn setPendingParticipantId(java.lang.String pendingParticipantId) {
    this.pendingParticipantId = pendingParticipantId;
    return this;
  }

  /**
   * The match results for the match.
   * @return value or {@code null} for none
   */
  public java.util.List<ParticipantResult> getResults() {
    return results;
  }

  /**
   * The match results for the match.
   * @param results results or {@code null} for none
   */
  public TurnBasedMatchTurn setResults(java.util.List<ParticipantResult> results) {
    // The list is stored as passed, not copied, so later changes to it show here.
    this.results = results;
    return this;
  }

  /**
   * Covariant override so chained set calls keep this type. The cast holds because GenericJson.set
   * returns the same object.
   */
  @Override
  public TurnBasedMatchTurn set(String fieldName, Object value) {
    return (TurnBasedMatchTurn) super.set(fieldName, value);
  }

  /**
   * clone yields an object of the same runtime class, so the cast cannot fail.
   */
  @Override
  public TurnBasedMatchTurn clone() {
    return (TurnBasedMatchTurn) super.clone();
  }

}
