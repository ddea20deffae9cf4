/*
 * Stand-in for the native C++ engine (libcrystax, libmelrelor-framework), which is not built here:
 * a Robolectric shadow of NativeLibrary that skips loading the libraries and records every call to
 * native, with its arguments, in order. Runs and tests read the record; NativeLibraryReset clears
 * it between tests.
 */
package com.melrelor.app;

import android.content.res.AssetManager;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Implements(NativeLibrary.class)
public class ShadowNativeLibrary {
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The calls made so far, each as name(arg, ...), once the calls already queued for the GL
     * thread have run.
     */
    public static List<String> calls() {
        if (Domain.glSurfaceView != null) {
            final CountDownLatch queued = new CountDownLatch(1);
            Domain.glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    queued.countDown();
                }
            });
            try {
                queued.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void reset() {
        calls.clear();
    }

    private static void record(String name, Object... args) {
        String call = Arrays.deepToString(args);
        call = name + "(" + call.substring(1, call.length() - 1) + ")";
        Log.i("NativeLibrary", call);
        calls.add(call);
    }

    /**
     * Robolectric runs this empty method in place of NativeLibrary's static initializer, so
     * nothing that initializer does happens while this shadow is in use.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Only whether an AssetManager was given is recorded, so two calls that pass different
     * managers both appear as, for example, init(1080, 1920, 0, true).
     */
    @Implementation
    protected static void init(int width, int height, int rotationType, AssetManager assetManager) {
        record("init", width, height, rotationType, assetManager != null);
    }

    @Implementation
    protected static void step() {
        record("step");
    }

    @Implementation
    protected static void pause() {
        record("pause");
    }

    @Implementation
    protected static void resume() {
        record("resume");
    }

    @Implementation
    protected static void onCharacteristicWritten(int charHandle, byte[] data) {
        record("onCharacteristicWritten", charHandle, data);
    }

    @Implementation
    protected static void onCharacteristicRead(int charHandle, byte[] data) {
        record("onCharacteristicRead", charHandle, data);
    }

    @Implementation
    protected static void onBluetoothDeviceDidReadRSSI(int rssi) {
        record("onBluetoothDeviceDidReadRSSI", rssi);
    }

    @Implementation
    protected static void onBluetoothDeviceDisconnected(boolean error, String deviceUDID, int pairingErrorCode) {
        record("onBluetoothDeviceDisconnected", error, deviceUDID, pairingErrorCode);
    }

    @Implementation
    protected static void onBluetoothDeviceConnected(String deviceUDID, String deviceName) {
        record("onBluetoothDeviceConnected", deviceUDID, deviceName);
    }

    @Implementation
    protected static void onBluetoothDeviceFound(String deviceUDID, String deviceName) {
        record("onBluetoothDeviceFound", deviceUDID, deviceName);
    }

    @Implementation
    protected static void onDialogButtonPressed(int dialogId, int index) {
        record("onDialogButtonPressed", dialogId, index);
    }

    @Implementation
    protected static void onTouchCancel(int pointId, float x, float y) {
        record("onTouchCancel", pointId, x, y);
    }

    @Implementation
    protected static void onTouchUp(int pointId, float x, float y) {
        record("onTouchUp", pointId, x, y);
    }

    @Implementation
    protected static void onTouchDown(int pointId, float x, float y) {
        record("onTouchDown", pointId, x, y);
    }

    @Implementation
    protected static void onTouchMove(int pointId, float x, float y) {
        record("onTouchMove", pointId, x, y);
    }

    @Implementation
    protected static void onNotificationOpened(String reminderText, String actionString, String identifier) {
        record("onNotificationOpened", reminderText, actionString, identifier);
    }

    @Implementation
    protected static void keyboardPressedEvent(String keyPressed, boolean isDelete) {
        record("keyboardPressedEvent", keyPressed, isDelete);
    }

    @Implementation
    protected static void onCameraFrameUpdate(long frameAddress, int width, int height) {
        record("onCameraFrameUpdate", frameAddress, width, height);
    }
}
