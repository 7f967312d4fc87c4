// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.task;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
public abstract class Task<T extends Task<T>> {
    private String description;
    private String workingSubdirectory;

    @SuppressWarnings("unchecked")
    public T description(final String description) {
        this.description = description;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T workingSubdirectory(final String workingSubdirectory) {
        this.workingSubdirectory = workingSubdirectory;
        return (T) this;
    }
}
