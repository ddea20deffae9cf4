/*
 * Checks scheduled reminders. enqueueNotification sets an alarm, and firing it delivers a
 * broadcast that posts a notification with two actions. Sending an action cancels the notification
 * and calls onNotificationOpened in native. The other tests tie the push device id to the push
 * library's channel, and cover the sitting reminder, an intent with no type, a missing activity
 * and clearing the queue.
 */
package com.melrelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.urbanairship.UAirship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startApp() {
        MelrelorAndroidActivity activity = Robolectric.buildActivity(MelrelorAndroidActivity.class).setup().get();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    /** Lets the alarm go off and the system deliver its broadcast; returns what was posted. */
    private Notification fireAlarm() {
        // Fires the next scheduled alarm, then idles the main looper so its broadcast is received
        // and the notification posted.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return notifications.getNotification(NotificationController.NOTIFICATION_ID);
    }

    @Test
    public void scheduledNotificationShowsAndItsActionReachesNative() throws Exception {
        long now = System.currentTimeMillis();
        NotificationController.enqueueNotification(60, "Time to stand", "Stand up", "Later");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The delay is in seconds, so 60 gives a trigger about 60000 ms after now, with 1 s of
        // slack allowed.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 60000) < 1000);
        Notification shown = fireAlarm();
        // The title is fixed, and the message passed in becomes the text.
        assertEquals("MelreLor", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Time to stand", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification, shown.getSmallIcon().getResId());
        // Vibrates after no delay, for 500 ms.
        assertArrayEquals(new long[]{0, 500}, shown.vibrate);
        assertEquals("Stand up", shown.actions[0].title.toString());
        // A standing message gets the up arrow, while the sitting one in the last test gets the
        // down arrow.
        assertEquals(android.R.drawable.arrow_up_float, shown.actions[0].getIcon().getResId());
        assertEquals("Later", shown.actions[1].title.toString());

        shown.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(NotificationController.NOTIFICATION_ID));
        // The second action arrives as ACTION_2 under STANDING_PROGRAM_CATEGORY, with an empty
        // last argument.
        assertTrue(ShadowNativeLibrary.calls().contains("onNotificationOpened(STANDING_PROGRAM_CATEGORY, ACTION_2, )"));
    }

    @Test
    public void pushDeviceIdIsTheChannelOfTakeOff() {
        String id = NotificationController.getPushDeviceId();
        assertEquals(UAirship.shared().getPushManager().getChannelId(), id);
        // 36 characters is the length of a UUID in text form.
        assertEquals(36, id.length());
    }

    @Test
    public void branchesOfTheBroadcastAndTheQueue() throws Exception {
        NotificationController.enqueueNotification(5, "Time to sit", "Sit down", "Later");
        Notification shown = fireAlarm();
        assertEquals(android.R.drawable.arrow_down_float, shown.actions[0].getIcon().getResId());
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowNativeLibrary.calls().contains("onNotificationOpened(STANDING_PROGRAM_CATEGORY, ACTION_1, )"));

        // No type: nothing is shown. No activity, as after a restart: the reminder still shows.
        NotificationController controller = new NotificationController();
        // An Intent with no extras carries no type, so nothing must be posted.
        controller.onReceive(Domain.activity, new Intent());
        assertEquals(0, notifications.size());
        NotificationController.enqueueNotification(5, "Time to sit", "Sit down", "Later");
        // With Domain.activity cleared, the reminder must still be posted when the alarm fires.
        Domain.activity = null;
        assertEquals("Time to sit", fireAlarm().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        NotificationController.enqueueNotification(5, "Time to sit", "Sit down", "Later");
        // Exactly one alarm is expected to be pending at this point.
        assertEquals(1, alarms.getScheduledAlarms().size());
        NotificationController.clearNotificationQueue();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
