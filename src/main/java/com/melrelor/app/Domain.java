package com.melrelor.app;

import android.app.Activity;
import android.content.res.AssetManager;

/**
 * Holds references stored in the jvm.
 */
public final class Domain {
    /**
     * Reference to the Android Activity associated with the Domain
     */
    public static Activity activity = null;

    /**
     * Reference to the Android OpenGL surface view associated with the Domain.
     */
    public static GL2JNIView glSurfaceView;

    /**
     * Reference to the Android AssetManager associated with the Domain.
     */
    public static AssetManager assetManager;

    /**
     * Request code for enabling Bluetooth.
     */
    public static final int REQ_ENABLE_BT = 15;

    /**
     * Enqueue a runnable to perform an OpenGL operation on the render thread
     * @param runnable Code to run on the render thread
     */
    public static void enqueueNativeCall(Runnable runnable) {
        // Runs the runnable on the GL render thread via GLSurfaceView.queueEvent. glSurfaceView
        // must be set before any call.
        glSurfaceView.queueEvent(runnable);
    }
}
