// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.builders.notification;

import com.atlassian.bamboo.specs.api.builders.notification.NotificationRecipient;

public class WatchersRecipient extends NotificationRecipient {
}
