/*
 * Schedules a local reminder with AlarmManager. When the alarm fires, it posts a notification with
 * two action buttons, and presses on those buttons are forwarded to native code.
 * enqueueNotification puts the body and both button titles into a broadcast intent of type
 * SHOW_NOTIFICATION. onReceive dispatches on the "type" extra: SHOW builds the notification, and
 * each CLICKED type cancels it and queues NativeLibrary.onNotificationOpened on the render thread.
 * NOTIFICATION_ID plus 1 and plus 2 give the second action and the app-open intent their own
 * request codes. getPushDeviceId returns the Urban Airship channel id.
 */
package com.melrelor.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.UAirship;

/**
 * Local notifications and push notification callback entrance point
 */
public final class NotificationController extends BroadcastReceiver {
    /**
     * Extra key that each broadcast built here carries to choose the branch in onReceive.
     */
    public static final String INTENT_TYPE = "type";
    public static final String INTENT_TYPE_NOTIFICATION_CLICKED_ACTION1 = "NOTIFICATION_CLICKED_ACTION1";
    public static final String INTENT_TYPE_NOTIFICATION_CLICKED_ACTION2 = "NOTIFICATION_CLICKED_ACTION2";
    public static final String INTENT_TYPE_SHOW_NOTIFICATION = "SHOW_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without a type are ignored, which also keeps the compareTo calls below from
        // running on null.
        if (intent.getStringExtra(INTENT_TYPE) == null)
            return;

        // Clicks are not forwarded while no activity exists, because the click paths need the
        // render queue. A reminder is shown all the same.
        if (Domain.activity == null && intent.getStringExtra(INTENT_TYPE).compareTo(INTENT_TYPE_SHOW_NOTIFICATION) != 0)
            return;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (intent.getStringExtra(INTENT_TYPE).compareTo(INTENT_TYPE_SHOW_NOTIFICATION) == 0) {
            Intent notificationIntent = new Intent(context, NotificationController.class);

            // Set what happens if the 1st action is clicked
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra(INTENT_TYPE, INTENT_TYPE_NOTIFICATION_CLICKED_ACTION1);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            int icon = android.R.drawable.arrow_up_float;
            // The icon is chosen from the title text: a title containing "Sit" (case-sensitive)
            // gets a down arrow, and any other title keeps the up arrow.
            if (intent.getStringExtra("action1Title").contains("Sit")) {
                icon = android.R.drawable.arrow_down_float;
            }
            NotificationCompat.Action action1 = new NotificationCompat.Action.Builder(icon, intent.getStringExtra("action1Title"),
                    pendingIntent).build();

            // Set what happens if the 2nd action is clicked
            notificationIntent = new Intent(context, NotificationController.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra(INTENT_TYPE, INTENT_TYPE_NOTIFICATION_CLICKED_ACTION2);
            pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID + 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action action2 = new NotificationCompat.Action.Builder(android.R.drawable.ic_input_add, intent.getStringExtra("action2Title"),
                    pendingIntent).build();

            // Re-open the app if the notification is clicked
            Intent appIntent = new Intent(context, MelrelorAndroidActivity.class);
            // SINGLE_TOP reuses the activity when it is already on top instead of starting another
            // instance.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent appPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID + 2, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Construct the notification pulling the text from the intent
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentIntent(appPendingIntent)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("MelreLor")
                    .setContentText(intent.getStringExtra("body"))
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0, 500})
                    .addAction(action1)
                    .addAction(action2);
            // Posting under NOTIFICATION_ID replaces any earlier reminder, and the click branches
            // cancel it by the same id.
            nm.notify(NOTIFICATION_ID, builder.build());
        }
        else if (intent.getStringExtra(INTENT_TYPE).compareTo(INTENT_TYPE_NOTIFICATION_CLICKED_ACTION1) == 0) {
            // setAutoCancel covers only a tap on the notification body, so an action press has to
            // remove the notification here.
            nm.cancel(NOTIFICATION_ID);
            Domain.enqueueNativeCall(new Runnable() {
                public void run() {
                    // Both actions send the same fixed category and an empty identifier, and
                    // differ only in the action name.
                    NativeLibrary.onNotificationOpened("STANDING_PROGRAM_CATEGORY", "ACTION_1", "");
                }
            });
        }
        else if (intent.getStringExtra(INTENT_TYPE).compareTo(INTENT_TYPE_NOTIFICATION_CLICKED_ACTION2) == 0) {
            nm.cancel(NOTIFICATION_ID);
            Domain.enqueueNativeCall(new Runnable() {
                public void run() {
                    NativeLibrary.onNotificationOpened("STANDING_PROGRAM_CATEGORY", "ACTION_2", "");
                }
            });
        }
    }

    @DependsOnNative
    public static String getPushDeviceId() {
        return UAirship.shared().getPushManager().getChannelId();
    }

    public static final int NOTIFICATION_ID = 100;

    /**
     * Set a notification to fire within a given period of time
     */
    @DependsOnNative
    public static void enqueueNotification(int secondsToFire, String message, String title1, String title2) {
        NotificationManager nm = (NotificationManager) UAirship.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any reminder already on screen before the next one is scheduled.
        nm.cancel(NOTIFICATION_ID);
        Intent localIntent = new Intent(UAirship.getApplicationContext(), NotificationController.class);

        localIntent.putExtra("body", message);
        localIntent.putExtra("action1Title", title1);
        localIntent.putExtra("action2Title", title2);
        localIntent.putExtra(INTENT_TYPE, INTENT_TYPE_SHOW_NOTIFICATION);
        // Same component and request code each time, so FLAG_UPDATE_CURRENT reuses one
        // PendingIntent and swaps in the new extras. setExact then replaces any earlier alarm, so
        // only one reminder is ever pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UAirship.getApplicationContext(), NOTIFICATION_ID, localIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) UAirship.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The delay is in seconds: 90 gives 90,000 ms after now. RTC_WAKEUP wakes the device when
        // the alarm fires.
        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + secondsToFire * 1000, pendingIntent);
    }

    /**
     * Clear any pending notifications
     */
    @DependsOnNative
    public static void clearNotificationQueue() {
        AlarmManager am = (AlarmManager) UAirship.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent localIntent = new Intent(UAirship.getApplicationContext(), NotificationController.class);
        // PendingIntent matching ignores extras, so this bare intent with request code
        // NOTIFICATION_ID finds the one scheduled by enqueueNotification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UAirship.getApplicationContext(), NOTIFICATION_ID, localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancels only the pending alarm. A notification already shown stays until it is tapped or
        // replaced.
        am.cancel(pendingIntent);
    }
}
