// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.repository;

public class VcsRepositoryIdentifier {
    private String name;

    public VcsRepositoryIdentifier name(final String name) {
        this.name = name;
        return this;
    }
}
