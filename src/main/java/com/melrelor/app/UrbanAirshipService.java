/*
 * Starts the Airship push SDK when the application process is created, using default properties
 * read from the app context with production mode on. Once the SDK reports ready, the callback
 * installs a notification factory with the app's small icon and accent colour and enables user
 * notifications. It also registers a "CHECKIN_CATEGORY" button group holding one "CHECKIN_ACTION"
 * button that runs in the foreground.
 */
package com.melrelor.app;

import android.app.Application;
import android.support.v4.content.ContextCompat;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.urbanairship.push.notifications.NotificationActionButton;
import com.urbanairship.push.notifications.NotificationActionButtonGroup;

public class UrbanAirshipService extends Application {
    @Override
    public void onCreate() {

        // The framework's Application setup runs first, before the SDK takes off with this
        // context.
        super.onCreate();
        AirshipConfigOptions.Builder builder = new AirshipConfigOptions.Builder()
                .applyDefaultProperties(getApplicationContext())
                .setInProduction(true);

        AirshipConfigOptions options = builder.build();

        // The push manager is configured inside the ready callback, so every setting applies to an
        // initialised airship instance.
        UAirship.takeOff(this, options, new UAirship.OnReadyCallback() {
        @Override
        public void onAirshipReady(UAirship airship) {
                DefaultNotificationFactory defaultNotificationFactory = new DefaultNotificationFactory(getApplicationContext());
                defaultNotificationFactory.setSmallIconId(R.drawable.ic_notification);
                // Uses the outer instance explicitly, because inside the anonymous callback "this"
                // is the callback itself.
                defaultNotificationFactory.setColor(ContextCompat.getColor(UrbanAirshipService.this.getApplicationContext(), R.color.colorPrimaryDark));
                airship.getPushManager().setNotificationFactory(defaultNotificationFactory);

                airship.getPushManager().setUserNotificationsEnabled(true);

                // Action buttons
                NotificationActionButton checkinButtonAction = new NotificationActionButton.Builder("CHECKIN_ACTION")
                        .setLabel(R.string.interactive_notification_action_title)
                        .setIcon(R.drawable.ic_checkin)
                        .setPerformsInForeground(true)
                        .build();
                NotificationActionButtonGroup buttonGroup = new NotificationActionButtonGroup.Builder()
                        .addNotificationActionButton(checkinButtonAction)
                        .build();
                // Pushes that name this group id show the check-in button.
                airship.getPushManager().addNotificationActionButtonGroup("CHECKIN_CATEGORY", buttonGroup);
            }
        });
    }

}
