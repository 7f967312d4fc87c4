// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.plan;

import com.atlassian.bamboo.specs.api.builders.BambooKey;
import com.atlassian.bamboo.specs.api.builders.Variable;
import com.atlassian.bamboo.specs.api.builders.notification.Notification;
import com.atlassian.bamboo.specs.api.builders.plan.branches.PlanBranchManagement;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.PluginConfiguration;
import com.atlassian.bamboo.specs.api.builders.project.Project;
import com.atlassian.bamboo.specs.api.builders.trigger.Trigger;

public class Plan {
    private final Project project;
    private final String name;
    private final BambooKey key;
    private PluginConfiguration[] pluginConfigurations;
    private Stage[] stages;
    private String[] linkedRepositories;
    private Trigger[] triggers;
    private Variable[] variables;
    private PlanBranchManagement planBranchManagement;
    private Notification[] notifications;
    private boolean forceStopHungBuilds;

    public Plan(final Project project, final String name, final BambooKey key) {
        this.project = project;
        this.name = name;
        this.key = key;
    }

    public Plan pluginConfigurations(final PluginConfiguration... pluginConfigurations) {
        this.pluginConfigurations = pluginConfigurations;
        return this;
    }

    /**
     * Each call replaces the stages stored before, unlike the real Plan, where this method adds to
     * the stages already set.
     */
    public Plan stages(final Stage... stages) {
        this.stages = stages;
        return this;
    }

    public Plan linkedRepositories(final String... linkedRepositories) {
        this.linkedRepositories = linkedRepositories;
        return this;
    }

    /**
     * Each call replaces the triggers stored before; the real Plan adds them to the ones already
     * set.
     */
    public Plan triggers(final Trigger... triggers) {
        this.triggers = triggers;
        return this;
    }

    public Plan variables(final Variable... variables) {
        this.variables = variables;
        return this;
    }

    public Plan planBranchManagement(final PlanBranchManagement planBranchManagement) {
        this.planBranchManagement = planBranchManagement;
        return this;
    }

    public Plan notifications(final Notification... notifications) {
        this.notifications = notifications;
        return this;
    }

    public Plan forceStopHungBuilds() {
        this.forceStopHungBuilds = true;
        return this;
    }
}
