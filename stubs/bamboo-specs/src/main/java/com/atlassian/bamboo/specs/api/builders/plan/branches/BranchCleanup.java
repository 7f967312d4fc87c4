// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.plan.branches;

public class BranchCleanup {
    private Integer whenRemovedFromRepositoryAfterDays;
    private Integer whenInactiveInRepositoryAfterDays;

    public BranchCleanup whenRemovedFromRepositoryAfterDays(final int days) {
        this.whenRemovedFromRepositoryAfterDays = days;
        return this;
    }

    public BranchCleanup whenInactiveInRepositoryAfterDays(final int days) {
        this.whenInactiveInRepositoryAfterDays = days;
        return this;
    }
}
