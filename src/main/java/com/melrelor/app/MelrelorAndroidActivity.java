/*
 * Starts the app. onCreate fills the shared Domain and Device fields and shows a GL2JNIView.
 * onPause and onResume pass the life cycle on to the view, to the Bluetooth system and, through
 * Domain.enqueueNativeCall, to the native engine.
 */
package com.melrelor.app;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import com.melrelor.app.Bluetooth.BluetoothSystem;

/**
 * Launcher activity: shows the native engine's GL view and forwards the life cycle to it.
 */
public class MelrelorAndroidActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Domain is filled before the view exists, since its renderer reads Domain.activity and
        // Domain.assetManager.
        Domain.activity = this;
        Domain.assetManager = getAssets();
        Device.deviceUDID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Domain.glSurfaceView = new GL2JNIView(this);
        setContentView(Domain.glSurfaceView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Domain.glSurfaceView.onPause();
        BluetoothSystem.delegatedOnPause();
        // The native pause is handed to Domain.enqueueNativeCall rather than called directly, and
        // only after the view and Bluetooth have been paused.
        Domain.enqueueNativeCall(new Runnable() {
            @Override
            public void run() {
                NativeLibrary.pause();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Domain.glSurfaceView.onResume();
        BluetoothSystem.delegatedOnResume();
        Domain.enqueueNativeCall(new Runnable() {
            @Override
            public void run() {
                NativeLibrary.resume();
            }
        });
    }
}
