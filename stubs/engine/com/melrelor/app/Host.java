/*
 * Stand-in for the device that starts the app: runs MelrelorAndroidActivity in Robolectric
 * (create, start, resume) and prints the Android log, the native engine's calls among it.
 * Start it with the README's start command.
 */
package com.melrelor.app;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Host {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d0c3e");
        MelrelorAndroidActivity activity = Robolectric.buildActivity(MelrelorAndroidActivity.class).setup().get();
        System.out.println("MelrelorAndroidActivity resumed: " + (Domain.activity == activity) + ", device " + Device.getDeviceUDID());
        System.out.println("Native calls: " + ShadowNativeLibrary.calls());
    }
}
