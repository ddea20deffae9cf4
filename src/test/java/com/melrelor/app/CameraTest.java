/*
 * Checks the camera path under Robolectric. startApp registers one back-facing camera and starts
 * the activity. With permission, Camera.__initialize adds a JavaCameraView, and preview frames fed
 * through the camera shadow must show up as onCameraFrameUpdate calls in ShadowNativeLibrary's
 * log. After Camera.__stop the device is released and the view removed. Without permission, a
 * dialog asks for access and no view is added.
 */
package com.melrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.PixelFormat;
import android.hardware.Camera.CameraInfo;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private static MelrelorAndroidActivity startApp() {
        CameraInfo back = new CameraInfo();
        back.facing = CameraInfo.CAMERA_FACING_BACK;
        // Registered before the activity starts, so camera id 0 exists when the view opens a
        // camera.
        ShadowCamera.addCameraInfo(0, back);
        return Robolectric.buildActivity(MelrelorAndroidActivity.class).setup().get();
    }

    /** The onCameraFrameUpdate calls, once there are count of them or 10 s have passed. */
    private static List<String> framesToNative(int count) throws InterruptedException {
        List<String> frames = new ArrayList<>();
        // Rebuilds the list from the whole log on each pass, so the count is the total so far;
        // polls every 10 ms, up to 1000 times.
        for (int wait = 0; frames.size() < count && wait < 1000; wait++) {
            Thread.sleep(10);
            frames.clear();
            for (String call : ShadowNativeLibrary.calls()) {
                if (call.startsWith("onCameraFrameUpdate")) {
                    frames.add(call);
                }
            }
        }
        // An exact match, so an extra frame fails just as a missing one does.
        assertEquals(count, frames.size());
        return frames;
    }

    @Test
    public void framesReachNativeUntilStopped() throws InterruptedException {
        MelrelorAndroidActivity activity = startApp();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ViewGroup content = activity.findViewById(android.R.id.content);

        Camera.__initialize();
        // Index 1, because the GL view is child 0 and the camera view is added after it.
        JavaCameraView view = (JavaCameraView) content.getChildAt(1);
        // The platform's part: the view's surface exists, and the camera delivers an NV21 frame.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 640, 480);
        // The opened device sits in the OpenCV view's private mCamera field.
        android.hardware.Camera device = ReflectionHelpers.getField(view, "mCamera");
        android.hardware.Camera.Size size = device.getParameters().getPreviewSize();
        for (int frame = 1; frame <= 2; frame++) {
            // An NV21 frame is width times height times 3/2 bytes; for example, 640x480 gives
            // 460800.
            shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            List<String> frames = framesToNative(frame);
            // Splitting on brackets, commas and spaces turns onCameraFrameUpdate(a, w, h) into the
            // name followed by its three arguments.
            String[] args = frames.get(frame - 1).split("[(), ]+");
            assertNotEquals("0", args[1]);
            assertEquals(size.width + ", " + size.height, args[2] + ", " + args[3]);
        }

        // A frame still queued for the render thread when the camera stops reaches native whole
        CountDownLatch renderThreadFree = new CountDownLatch(1);
        // Blocks the render thread until the latch opens, so anything queued after this waits
        // behind it.
        Domain.glSurfaceView.queueEvent(() -> {
            try {
                renderThreadFree.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Object listener = ReflectionHelpers.getStaticField(Camera.class, "mCameraListener");
        Object lastFrame = ReflectionHelpers.getField(listener, "mRgba");
        shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // A new mRgba object shows the camera side has taken in the third frame before the camera
        // is stopped.
        for (int wait = 0; ReflectionHelpers.getField(listener, "mRgba") == lastFrame && wait < 1000; wait++) {
            Thread.sleep(10);
        }
        Camera.__stop();
        renderThreadFree.countDown();
        // The queued third frame can run only once the latch opens, and it must still carry the
        // full preview size.
        String[] args = framesToNative(3).get(2).split("[(), ]+");
        assertEquals(size.width + ", " + size.height, args[2] + ", " + args[3]);

        assertTrue(shadowOf(device).isReleased());
        assertEquals(1, content.getChildCount());
        Camera.__initialize();
        // A second initialize builds a fresh view instead of reusing the stopped one.
        assertNotEquals(view, content.getChildAt(1));
    }

    @Test
    public void withoutPermissionItAsksAndAddsNoView() {
        MelrelorAndroidActivity activity = startApp();
        Camera.__initialize();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app needs camera access", shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog and running the main looper is what leads to the permission
        // request checked here.
        assertEquals(Camera.PERMISSION_REQUEST_CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
