// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.builders.task;

import com.atlassian.bamboo.specs.api.builders.task.Task;

public class VcsCheckoutTask extends Task<VcsCheckoutTask> {
    private CheckoutItem[] checkoutItems;

    public VcsCheckoutTask checkoutItems(final CheckoutItem... checkoutItems) {
        this.checkoutItems = checkoutItems;
        return this;
    }
}
