/*
 * Groups a user name with a profile Entity and a list of further Entity items as an immutable
 * snapshot that Jackson builds through the annotated constructor.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elnezo.gain.shared.entities.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GainUserAssetsState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String user;
    private final Entity profile;
    private final List<Entity> entities;

    @JsonCreator
    public GainUserAssetsState(
            @JsonProperty("user") String user, 
            @JsonProperty("profile") Entity profile,
            @JsonProperty("entities") List<Entity> entities) {
        this.user = user;
        this.profile = profile;
        // A null list becomes empty, which also keeps the size call in toString from failing.
        this.entities = entities != null ? entities : new ArrayList<>();
    }

    public String getUser() { return user; }
    public Entity getProfile() { return profile; }
    public List<Entity> getEntities() { return entities; }

    /**
     * Prints the entity count rather than each entity, which keeps the string short for users with
     * many entities.
     */
    @Override
    public String toString() {
        return "GainUserAssetsState{" +
                "user=" + user +
                ", profile=" + profile +
                ", entities=" + entities.size() +
                '}';
    }
}
