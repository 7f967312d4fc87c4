// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.trigger;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
public abstract class Trigger {
}
