/*
 * Starts the activity with a known ANDROID_ID and checks the start-up state. That covers the
 * Domain fields, the GL view as the first content child, the device id and a native resume(). It
 * also covers the push setup: notifications on, its icon, its colour and the check-in action
 * button.
 */
package com.melrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.ViewGroup;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startSetsTheDomainShowsTheGlViewAndTakesOffPush() {
        // The device's part: every Android device has an id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d0c3e");
        MelrelorAndroidActivity activity = Robolectric.buildActivity(MelrelorAndroidActivity.class).setup().get();

        assertSame(activity, Domain.activity);
        assertSame(activity.getAssets(), Domain.assetManager);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(Domain.glSurfaceView, content.getChildAt(0));
        // Device takes its id from ANDROID_ID in onCreate, so the value put in above comes back
        // unchanged.
        assertEquals("5a1d0c3e", Device.getDeviceUDID());
        assertTrue(ShadowNativeLibrary.calls().contains("resume()"));

        PushManager push = UAirship.shared().getPushManager();
        assertTrue(push.getUserNotificationsEnabled());
        assertEquals(R.drawable.ic_notification, push.getNotificationFactory().getSmallIconId());
        // 0xFF303F9F is ARGB: fully opaque, with red 0x30, green 0x3F and blue 0x9F.
        assertEquals(0xFF303F9F, push.getNotificationFactory().getColor());
        assertEquals("CHECKIN_ACTION", push.getNotificationActionButtonGroup("CHECKIN_CATEGORY")
                .getNotificationActionButtons().get(0).getId());
    }
}
