// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.builders.task;

import com.atlassian.bamboo.specs.api.builders.task.Task;

public class ScriptTask extends Task<ScriptTask> {
    private String inlineBody;

    public ScriptTask inlineBody(final String inlineBody) {
        this.inlineBody = inlineBody;
        return this;
    }
}
