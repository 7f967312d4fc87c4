// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.trigger;

import java.util.Map;

public class AnyTriggerCondition extends TriggerCondition {
    private Map<String, String> config;

    public AnyTriggerCondition config(final Map<String, String> config) {
        this.config = config;
        return this;
    }
}
