/*
 * Configuration of a mind as mapped by Gson: an id, a name, a description and a driver name, plus
 * a JEV section and a weights section. The JEV section holds a role directive, criteria keyed by
 * action and an urgency rubric. The weights section holds a model path and utility coefficients.
 * The outer getters put defaults in place of fields the JSON left out or set to null, so those
 * getters never return null.
 */
package com.elnezo.gbd.client.ai.mind;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Data class representing a Goblin's Mind configuration.
 * Defines the JEV driver prompts, action criteria, urgency rubrics,
 * and utility coefficients.
 */
public final class GoblinMind {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    /**
     * Gson builds the object through the implicit no-argument constructor, so "jev" applies when
     * the key is missing. getDriver covers an explicit JSON null.
     */
    @SerializedName("driver")
    private String driver = "jev";

    @SerializedName("jev_config")
    private JevConfig jevConfig;

    @SerializedName("weights_config")
    private WeightsConfig weightsConfig;

    /**
     * A missing id reads as "default", the same fallback GoblinActionBid uses for its mindId.
     */
    public String getId() {
        return id != null ? id : "default";
    }

    public String getName() {
        return name != null ? name : "Default Mind";
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    public String getDriver() {
        return driver != null ? driver : "jev";
    }

    /**
     * When the section is absent, each call builds a fresh JevConfig holding the built-in
     * defaults, so two calls return different objects.
     */
    public JevConfig getJevConfig() {
        return jevConfig != null ? jevConfig : new JevConfig();
    }

    public WeightsConfig getWeightsConfig() {
        return weightsConfig != null ? weightsConfig : new WeightsConfig();
    }

    public static final class JevConfig {
        /**
         * This default applies only when the key is missing; the getter returns the stored value
         * unchanged.
         */
        @SerializedName("role_directive")
        private String roleDirective = "You are a tactical team member. Work with your squad to achieve victory.";

        /**
         * Criterion text keyed by action name. It is empty by default, and the getter also maps
         * null to an empty map.
         */
        @SerializedName("action_criteria")
        private Map<String, String> actionCriteria = Collections.emptyMap();

        @SerializedName("urgency_rubric")
        private List<String> urgencyRubric = Collections.emptyList();

        public String getRoleDirective() {
            return roleDirective;
        }

        public Map<String, String> getActionCriteria() {
            return actionCriteria != null ? actionCriteria : Collections.emptyMap();
        }

        public List<String> getUrgencyRubric() {
            return urgencyRubric != null ? urgencyRubric : Collections.emptyList();
        }
    }

    public static final class WeightsConfig {
        @SerializedName("model_path")
        private String modelPath;

        /**
         * Coefficients keyed by string. A missing key or a null value yields an empty map.
         */
        @SerializedName("utility_coefficients")
        private Map<String, Double> utilityCoefficients = Collections.emptyMap();

        /**
         * No default is set, so this returns null when the JSON gives no path.
         */
        public String getModelPath() {
            return modelPath;
        }

        public Map<String, Double> getUtilityCoefficients() {
            return utilityCoefficients != null ? utilityCoefficients : Collections.emptyMap();
        }
    }

    /**
     * Parses a GoblinMind from a UTF-8 JSON stream.
     */
    public static GoblinMind fromJson(InputStream in) {
        Objects.requireNonNull(in, "InputStream cannot be null");
        Gson gson = new Gson();
        // The reader is not closed here, so the caller still owns the stream. Gson returns null
        // for an empty stream and throws on malformed JSON.
        return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), GoblinMind.class);
    }
}
