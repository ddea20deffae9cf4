package com.melrelor.app;

import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Device functions that are available to native c++ code
 */
public final class Device {
    /**
     * Unique identifier of the device
     */
    public static String deviceUDID;

    /**
     * Get the human readable name for the device
     */
    @DependsOnNative
    public static String getDeviceName() {
        return Build.MODEL;
    }

    @DependsOnNative
    public static String getDeviceUDID() {
        return deviceUDID;
    }

    /**
     * Enabled/disable device sleep timers
     */
    @DependsOnNative
    public static void enableDeviceSleepTimer(boolean enabled) {
        // Window flags are changed on the UI thread. enabled=true clears keep-screen-on so the
        // device may sleep; false sets it.
        if (enabled) {
            Domain.activity.runOnUiThread(new Runnable(){
                public void run(){
                    Domain.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } else {
            Domain.activity.runOnUiThread(new Runnable(){
                public void run(){
                    Domain.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                }
            });
        }
    }

    /**
     * Suspend the calling thread for a number of seconds
     */
    @DependsOnNative
    public static void sleep(int seconds) {
        try {
            // Converts seconds to milliseconds, for example 5 becomes 5000. An interrupt is logged
            // and ends the sleep early.
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException e) {
            Log.e("MELRELOR", "sleep exception!");
        }
    }

    /**
     * Get the application version name as defined in the build config
     */
    @DependsOnNative
    public static String getAppVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Get all user preferred languages
     * @return A string array containing the current system locale
     */
    @DependsOnNative
    public static String[] getPreferredLanguages() {
        // Always returns a single-element array holding the system locale in Locale.toString form,
        // for example "en_US".
        String locale = Resources.getSystem().getConfiguration().locale.toString();
        ArrayList<String> locales = new ArrayList<String>();
        locales.add(locale);
        return locales.toArray(new String[locales.size()]);
    }
}
