// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders;

public class Variable {
    private final String name;
    private final String value;

    /**
     * Unlike the Bamboo Specs class, this accepts a null name or value without throwing.
     */
    public Variable(final String name, final String value) {
        this.name = name;
        this.value = value;
    }
}
