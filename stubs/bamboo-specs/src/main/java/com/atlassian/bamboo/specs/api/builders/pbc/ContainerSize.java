// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.pbc;

public enum ContainerSize {
    XLARGE
}
