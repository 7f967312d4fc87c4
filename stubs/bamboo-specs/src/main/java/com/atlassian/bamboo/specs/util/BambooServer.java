// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.util;

import com.atlassian.bamboo.specs.api.builders.plan.Plan;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

/**
 * Stands in for a CI server: publishing renders the plan as YAML and answers with it, where the
 * server would store it.
 */
public class BambooServer {
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory())
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    private final String url;

    public BambooServer(final String url) {
        this.url = url;
    }

    /**
     * Returns the server and the plan's key (project key, dash, plan key), then the plan's YAML.
     */
    public String publish(final Plan plan) {
        try {
            final JsonNode tree = YAML.valueToTree(plan);
            return String.format("Published plan %s-%s to %s%n%s", tree.path("project").path("key").asText(),
                    tree.path("key").asText(), url, YAML.writeValueAsString(tree));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
