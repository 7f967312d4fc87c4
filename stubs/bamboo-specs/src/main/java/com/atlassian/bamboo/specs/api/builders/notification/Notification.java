// Stand-in for the plan-builder API.
package com.atlassian.bamboo.specs.api.builders.notification;

public class Notification {
    private NotificationType type;
    private NotificationRecipient[] recipients;

    public Notification type(final NotificationType type) {
        this.type = type;
        return this;
    }

    /**
     * This replaces any recipients given earlier; the library's builder adds them.
     */
    public Notification recipients(final NotificationRecipient... recipients) {
        this.recipients = recipients;
        return this;
    }
}
