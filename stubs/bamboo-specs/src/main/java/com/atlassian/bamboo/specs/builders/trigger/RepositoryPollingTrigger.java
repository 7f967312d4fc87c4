// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.builders.trigger;

import com.atlassian.bamboo.specs.api.builders.trigger.Trigger;
import com.atlassian.bamboo.specs.api.builders.trigger.TriggerCondition;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.time.Duration;

public class RepositoryPollingTrigger extends Trigger {
    private TriggerCondition[] conditions;
    @JsonSerialize(using = ToStringSerializer.class)
    private Duration pollingPeriod;

    public RepositoryPollingTrigger conditions(final TriggerCondition... conditions) {
        this.conditions = conditions;
        return this;
    }

    public RepositoryPollingTrigger withPollingPeriod(final Duration pollingPeriod) {
        this.pollingPeriod = pollingPeriod;
        return this;
    }
}
