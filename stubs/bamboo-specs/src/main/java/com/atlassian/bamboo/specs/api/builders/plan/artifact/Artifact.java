// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.plan.artifact;

public class Artifact {
    private String name;
    private String copyPattern;
    private String location;

    /**
     * This accepts null, where the Bamboo Specs builder checks that the name is not null.
     */
    public Artifact name(final String name) {
        this.name = name;
        return this;
    }

    public Artifact copyPattern(final String copyPattern) {
        this.copyPattern = copyPattern;
        return this;
    }

    public Artifact location(final String location) {
        this.location = location;
        return this;
    }
}
