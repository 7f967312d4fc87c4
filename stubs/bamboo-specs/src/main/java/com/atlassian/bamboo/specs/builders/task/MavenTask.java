// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.builders.task;

import com.atlassian.bamboo.specs.api.builders.task.Task;

public class MavenTask extends Task<MavenTask> {
    private String goal;
    private String environmentVariables;
    private String jdk;
    private String executableLabel;

    /**
     * This stores a null goal unchecked, which the Bamboo Specs builder rejects.
     */
    public MavenTask goal(final String goal) {
        this.goal = goal;
        return this;
    }

    public MavenTask environmentVariables(final String environmentVariables) {
        this.environmentVariables = environmentVariables;
        return this;
    }

    public MavenTask jdk(final String jdk) {
        this.jdk = jdk;
        return this;
    }

    public MavenTask executableLabel(final String executableLabel) {
        this.executableLabel = executableLabel;
        return this;
    }
}
