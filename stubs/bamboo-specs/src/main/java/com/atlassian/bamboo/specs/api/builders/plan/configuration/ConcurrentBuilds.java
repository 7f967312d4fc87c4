// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.plan.configuration;

public class ConcurrentBuilds extends PluginConfiguration {
    private boolean useSystemWideDefault = true;

    public ConcurrentBuilds useSystemWideDefault(final boolean useSystemWideDefault) {
        this.useSystemWideDefault = useSystemWideDefault;
        return this;
    }
}
