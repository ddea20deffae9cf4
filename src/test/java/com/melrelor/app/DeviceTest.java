/*
 * Starts the activity, then checks Device's name, version and language answers. It also checks
 * that disabling the sleep timer sets FLAG_KEEP_SCREEN_ON on the window, that enabling it clears
 * the flag, and that Device.sleep(1) blocks for at least one second.
 */
package com.melrelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void describesTheDeviceAndKeepsItAwake() {
        MelrelorAndroidActivity activity = Robolectric.buildActivity(MelrelorAndroidActivity.class).setup().get();

        assertEquals(Build.MODEL, Device.getDeviceName());
        assertEquals("RTM-ANDROID-2.0.13", Device.getAppVersionName());
        assertArrayEquals(new String[]{"en_US"}, Device.getPreferredLanguages());
        Device.enableDeviceSleepTimer(false);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Device.enableDeviceSleepTimer(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        long start = System.nanoTime();
        Device.sleep(1);
        // The argument is in seconds, so a value of 1 must take at least 1000000000 ns.
        assertTrue(System.nanoTime() - start >= 1000000000L);
    }
}
