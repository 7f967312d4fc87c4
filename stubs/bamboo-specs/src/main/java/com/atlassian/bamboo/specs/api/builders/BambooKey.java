// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders;

import com.fasterxml.jackson.annotation.JsonValue;

public class BambooKey {
    @JsonValue
    private final String key;

    public BambooKey(final String key) {
        this.key = key;
    }
}
