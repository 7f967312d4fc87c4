// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.builders.task;

import com.atlassian.bamboo.specs.api.builders.repository.VcsRepositoryIdentifier;

public class CheckoutItem {
    private String path;
    private VcsRepositoryIdentifier repository;

    public CheckoutItem path(final String path) {
        this.path = path;
        return this;
    }

    public CheckoutItem repository(final VcsRepositoryIdentifier repository) {
        this.repository = repository;
        return this;
    }
}
