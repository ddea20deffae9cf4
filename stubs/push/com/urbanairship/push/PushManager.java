/*
 * Stand-in for Airship's PushManager (push SDK, not served here): keeps what the app hands it; the
 * channel id is made when the instance is created at take-off.
 */
package com.urbanairship.push;

import com.urbanairship.push.notifications.NotificationActionButtonGroup;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushManager {
    private final String channelId = UUID.randomUUID().toString();
    private final Map<String, NotificationActionButtonGroup> actionGroups = new HashMap<>();
    private DefaultNotificationFactory notificationFactory;
    private boolean userNotificationsEnabled;

    /**
     * The id is a random UUID from construction on, whereas Airship's channel id comes from
     * channel registration and can be null before it.
     */
    public String getChannelId() {
        return channelId;
    }

    public void setNotificationFactory(DefaultNotificationFactory factory) {
        notificationFactory = factory;
    }

    public DefaultNotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    public void addNotificationActionButtonGroup(String id, NotificationActionButtonGroup group) {
        actionGroups.put(id, group);
    }

    public NotificationActionButtonGroup getNotificationActionButtonGroup(String id) {
        return actionGroups.get(id);
    }
}
