/*
 * Stand-in for Airship's UAirship (push SDK, not served here): take-off keeps the application
 * context and hands the ready instance, with its push manager, to the callback.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship sharedAirship;
    private static Context applicationContext;

    private final PushManager pushManager = new PushManager();

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback readyCallback) {
        applicationContext = application.getApplicationContext();
        sharedAirship = new UAirship();
        readyCallback.onAirshipReady(sharedAirship);
    }

    public static UAirship shared() {
        // Null before takeOff here; Airship throws IllegalStateException instead.
        return sharedAirship;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
