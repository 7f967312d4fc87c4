// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.pbc;

public class ExtraContainer {
    private String name;
    private String image;
    private ExtraContainerSize size;

    public ExtraContainer name(final String name) {
        this.name = name;
        return this;
    }

    public ExtraContainer image(final String image) {
        this.image = image;
        return this;
    }

    public ExtraContainer size(final ExtraContainerSize size) {
        this.size = size;
        return this;
    }
}
