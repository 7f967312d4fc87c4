// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.project;

import com.atlassian.bamboo.specs.api.builders.BambooKey;

public class Project {
    private BambooKey key;
    private String name;

    public Project key(final BambooKey key) {
        this.key = key;
        return this;
    }

    public Project name(final String name) {
        this.name = name;
        return this;
    }
}
