/*
 * Holds an int protocol number and a String gameProtocol as an immutable pair that Jackson builds
 * through the annotated constructor.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Carries both the comm protocol version and the game protocol version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GainProtocolResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Unknown JSON fields are skipped during reading, so a payload with extra fields still
     * deserializes into these two.
     */
    private final int protocol;
    private final String gameProtocol;

    @JsonCreator
    public GainProtocolResponse(
            @JsonProperty("protocol") int protocol,
            @JsonProperty("gameProtocol") String gameProtocol) {
        this.protocol = protocol;
        this.gameProtocol = gameProtocol;
    }

    public int getProtocol() { return protocol; }
    public String getGameProtocol() { return gameProtocol; }
}
