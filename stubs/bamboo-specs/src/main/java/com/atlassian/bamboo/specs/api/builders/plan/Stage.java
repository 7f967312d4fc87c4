// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.plan;

public class Stage {
    private final String name;
    private Job[] jobs;

    public Stage(final String name) {
        this.name = name;
    }

    /**
     * Each call replaces the jobs stored before; the real Stage adds to them.
     */
    public Stage jobs(final Job... jobs) {
        this.jobs = jobs;
        return this;
    }
}
