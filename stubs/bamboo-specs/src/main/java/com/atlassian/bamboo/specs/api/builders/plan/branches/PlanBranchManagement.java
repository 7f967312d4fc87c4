// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.plan.branches;

public class PlanBranchManagement {
    private BranchCleanup delete;

    public PlanBranchManagement delete(final BranchCleanup delete) {
        this.delete = delete;
        return this;
    }
}
