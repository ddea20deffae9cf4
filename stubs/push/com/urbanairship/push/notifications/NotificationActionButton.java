/*
 * Stand-in for Airship's NotificationActionButton (push SDK, not served here): an action button's
 * id, label, icon and whether it opens the app.
 */
package com.urbanairship.push.notifications;

public class NotificationActionButton {
    private final String id;
    private final int labelId;
    private final int iconId;
    private final boolean performsInForeground;

    NotificationActionButton(Builder builder) {
        id = builder.id;
        labelId = builder.labelId;
        iconId = builder.iconId;
        performsInForeground = builder.performsInForeground;
    }

    /**
     * Only the id has a getter here, whereas Airship's button also exposes its label, icon and
     * foreground flag.
     */
    public String getId() {
        return id;
    }

    public static final class Builder {
        private final String id;
        private int labelId;
        private int iconId;
        private boolean performsInForeground;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setLabel(int labelId) {
            this.labelId = labelId;
            return this;
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setPerformsInForeground(boolean performsInForeground) {
            this.performsInForeground = performsInForeground;
            return this;
        }

        public NotificationActionButton build() {
            return new NotificationActionButton(this);
        }
    }
}
