package com.melrelor.app;

import android.content.res.AssetManager;

// Wrapper for native library

public class NativeLibrary {
     static {
         // The runtime will add "lib" on the front and ".so" on the end of the name supplied to loadLibrary.
         System.loadLibrary("crystax");
         // crystax is loaded first so its symbols are present when melrelor-framework loads.
         System.loadLibrary("melrelor-framework");
     }

    /**
     * @param width the current view width
     * @param height the current view height
     */
    public static native void init(int width, int height, int rotationType, AssetManager assetManager);
    public static native void step();
    public static native void pause();
    public static native void resume();

    public static native void onCharacteristicWritten(int charHandle, byte[] data);
    public static native void onCharacteristicRead(int charHandle, byte[] data);
    public static native void onBluetoothDeviceDidReadRSSI(int rssi);

    public static native void onBluetoothDeviceDisconnected(boolean error, String deviceUDID, int pairingErrorCode);
    public static native void onBluetoothDeviceConnected(String deviceUDID, String deviceName);
    public static native void onBluetoothDeviceFound(String deviceUDID, String deviceName);

    /**
     * index is 1 for the positive button and 0 for the other, as sent by DialogView.
     */
    public static native void onDialogButtonPressed(int dialogId, int index);

    public static native void onDownloadComplete(int downloadId);
    public static native void onDownloadProgress(int downloadId, int downloadProgress);

    public static native void onTouchCancel(int pointId, float x, float y);
    public static native void onTouchUp(int pointId, float x, float y);
    public static native void onTouchDown(int pointId, float x, float y);
    public static native void onTouchMove(int pointId, float x, float y);

    public static native void onNotificationOpened(String reminderText, String actionString, String identifier);
    public static native void handleHttpRequestComplete(String url, String json, String error, int statusCode, int stopwatch);
    public static native void handleExecutionOnMainThread(int dialogHandle);
    public static native void keyboardPressedEvent(String keyPressed, boolean isDelete);
    public static native void specialKeyPressedEvent();
    /**
     * frameAddress is the address of the native matrix behind a Java Mat. It stays valid only
     * while that Mat is alive and unreleased.
     */
    public static native void onCameraFrameUpdate(long frameAddress, int width, int height);
    public static native void surfaceChanged();
}
