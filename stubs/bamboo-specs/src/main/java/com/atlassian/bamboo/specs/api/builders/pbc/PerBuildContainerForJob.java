// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.pbc;

import com.atlassian.bamboo.specs.api.builders.plan.configuration.PluginConfiguration;

public class PerBuildContainerForJob extends PluginConfiguration {
    private String image;
    private ContainerSize size;
    private String awsRole;
    private ExtraContainer[] extraContainers;

    public PerBuildContainerForJob image(final String image) {
        this.image = image;
        return this;
    }

    public PerBuildContainerForJob size(final ContainerSize size) {
        this.size = size;
        return this;
    }

    public PerBuildContainerForJob awsRole(final String awsRole) {
        this.awsRole = awsRole;
        return this;
    }

    /**
     * This replaces any extra containers given earlier; the library's builder adds to them.
     */
    public PerBuildContainerForJob extraContainers(final ExtraContainer... extraContainers) {
        this.extraContainers = extraContainers;
        return this;
    }
}
