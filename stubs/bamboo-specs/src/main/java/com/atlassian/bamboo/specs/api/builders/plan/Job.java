// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.plan;

import com.atlassian.bamboo.specs.api.builders.BambooKey;
import com.atlassian.bamboo.specs.api.builders.plan.artifact.Artifact;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.PluginConfiguration;
import com.atlassian.bamboo.specs.api.builders.task.Task;

public class Job {
    private final String name;
    private final BambooKey key;
    private PluginConfiguration[] pluginConfigurations;
    private Artifact[] artifacts;
    private Task<?>[] tasks;
    private Task<?>[] finalTasks;

    public Job(final String name, final BambooKey key) {
        this.name = name;
        this.key = key;
    }

    public Job pluginConfigurations(final PluginConfiguration... pluginConfigurations) {
        this.pluginConfigurations = pluginConfigurations;
        return this;
    }

    public Job artifacts(final Artifact... artifacts) {
        this.artifacts = artifacts;
        return this;
    }

    /**
     * Each call replaces the tasks stored before, unlike the real Job, where this method adds to
     * the tasks already set.
     */
    public Job tasks(final Task<?>... tasks) {
        this.tasks = tasks;
        return this;
    }

    public Job finalTasks(final Task<?>... finalTasks) {
        this.finalTasks = finalTasks;
        return this;
    }
}
