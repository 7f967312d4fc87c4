// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.builders.notification;

import com.atlassian.bamboo.specs.api.builders.notification.NotificationType;

public class PlanFailedNotification extends NotificationType {
}
