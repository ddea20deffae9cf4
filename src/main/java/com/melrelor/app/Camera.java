package com.melrelor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Bridge between native code and one OpenCV camera view. The view is built on the first
 * __initialize, reused on later calls, and dropped by __stop.
 */
public final class Camera {
    private static JavaCameraView mOpenCvCameraView = null;
    public static final int PERMISSION_REQUEST_CAMERA = 0x2;
    private static final String TAG = "MelreLor::Camera";

    @DependsOnNative
    public static void __initialize() {
        boolean accessPermissionGranted = true;
        // Only the first call builds the view. Later calls just re-enable the view that already
        // exists.
        if (mOpenCvCameraView == null) {
            // Make sure we have permission to access the camera
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If permission is missing, a dialog explains why and the system request follows
                // its dismissal. The camera is not set up on this call, so native code must call
                // __initialize again once access is granted.
                if (Domain.activity.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    accessPermissionGranted = false;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Domain.activity);
                    builder.setTitle("This app needs camera access");
                    builder.setMessage("Please grant camera access so this app can take photos.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Domain.activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
                            }
                        }

                    });
                    // Dialogs must be shown on the UI thread, and this method can be reached from
                    // the render thread.
                    Domain.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            builder.show();
                        }
                    });
                }
            }
            if (accessPermissionGranted) {
                initializeCamera();
            }
        }
        else  {
            mOpenCvCameraView.enableView();
        }
    }

    public static void initializeCamera(){
        // Creating the view needs a Looper on the current thread. Looper.prepare throws if one
        // already exists, so it is only called when missing.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // Instantiate a camera frame listener for OpenCV to handle the video stream
        mCameraListener = new CameraListener();

        // Instantiate an OpenCV JavaCameraView object to interface with the camera
        mOpenCvCameraView = new JavaCameraView(Domain.activity.getBaseContext(), JavaCameraView.CAMERA_ID_BACK);

        // Set the listener class for vision processing
        mOpenCvCameraView.setCvCameraViewListener(mCameraListener);

        // Only reached with the camera permission granted; the view starts no camera without it
        mOpenCvCameraView.setCameraPermissionGranted();

        // Add the camera view to the Android activity
        Domain.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Domain.activity.addContentView(mOpenCvCameraView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });

        // Try the OpenCV library inside the package first, otherwise load it through the OpenCV Manager
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_1_0, Domain.activity.getBaseContext(), mLoaderCallback);

        } else {
            // The internal OpenCV library is available
            Log.d(TAG, "OpenCV library found inside package. Using it!");
           mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    @DependsOnNative
    public static void __stop() {
        mCameraListener = null;
        // Must follow a successful initializeCamera, because the view field is dereferenced
        // without a check.
        mOpenCvCameraView.disableView();
        // Keep the view to remove, the field is cleared before the UI thread runs
        final JavaCameraView cameraView = mOpenCvCameraView;
        Domain.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup rootView = (ViewGroup) Domain.activity.findViewById(android.R.id.content);
                rootView.removeView(cameraView);
            }
        });
        // Cleared so the next __initialize builds a fresh view and adds it to the layout again.
        mOpenCvCameraView = null;
    }

    private static CameraListener mCameraListener;

    public static final class CameraListener implements CameraBridgeViewBase.CvCameraViewListener2 {
        @Override
        public void onCameraViewStarted(int width, int height) {
            mRgba = new Mat(height, width, CvType.CV_8UC4);
            Log.d(TAG, "onCameraViewStarted");
        }

        @Override
        public void onCameraViewStopped() {
            mRgba.release();
            Log.d(TAG, "onCameraViewStopped");
        }

        @Override
        public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame)
        {
            // Native code receives the address and size of a copy of this frame: the queued call
            // runs later on the render thread, and the view reuses its Mat for later frames and
            // releases it when it stops. The copy is released once native has had it.
            mRgba = inputFrame.rgba();
            final Mat frame = mRgba.clone();
            Domain.enqueueNativeCall(new Runnable() {
                @Override
                public void run() {
                    NativeLibrary.onCameraFrameUpdate(frame.getNativeObjAddr(), (int)frame.size().width, (int)frame.size().height);
                    frame.release();
                }
            });
            return mRgba;
        }

        private Mat mRgba;
    }

    /**
     * Built when the class loads and reads Domain.activity, so the activity must be set before
     * Camera is first used.
     */
    private static BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(Domain.activity.getBaseContext()) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i(TAG, "OpenCV loaded successfully");
                    // Enable the camera view so frames start arriving
                    mOpenCvCameraView.enableView();
                } break;
                default:
                {
                    // Any status other than SUCCESS falls back to BaseLoaderCallback's default
                    // handling.
                    super.onManagerConnected(status);
                } break;
            }
        }
    };
}
