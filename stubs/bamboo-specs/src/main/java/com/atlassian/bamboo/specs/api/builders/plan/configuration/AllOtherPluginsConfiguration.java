// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.plan.configuration;

import java.util.Map;

public class AllOtherPluginsConfiguration extends PluginConfiguration {
    private Map<String, Object> configuration;

    public AllOtherPluginsConfiguration configuration(final Map<String, Object> configuration) {
        this.configuration = configuration;
        return this;
    }
}
