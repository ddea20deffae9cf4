/*
 * Hosts the native engine on an OpenGL ES 2 surface. The nested Renderer runs on the GL thread: it
 * calls native init each time the surface size changes and one native step per drawn frame. Touch
 * events arrive on the UI thread and go to that same GL thread through queueEvent, so every native
 * call made here runs on one thread. Key presses go to Keyboard, which also supplies the input
 * type given to the soft keyboard.
 */
package com.melrelor.app;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2 surface that the native engine draws into. Touches and keys are passed on to native.
 */
public class GL2JNIView extends GLSurfaceView {
    final Renderer renderer = new Renderer();

    public GL2JNIView(Context context) {
        super(context);
        // Must come before setRenderer, which starts the GL thread with this ES version.
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = Keyboard.getInputType();
        // false gives a plain connection without full editor support, so typed text arrives as key
        // events.
        return new BaseInputConnection(this, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Keyboard.sendToBuffer(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        // Down and up name only the pointer that changed; move and cancel concern every pointer.
        final boolean single = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
        // For example, a second finger going down gives ACTION_POINTER_DOWN with action index 1,
        // so only pointer 1 is sent; a move with two pointers sends both, indexes 0 and 1.
        int first = single ? event.getActionIndex() : 0;
        int last = single ? first : event.getPointerCount() - 1;
        for (int i = first; i <= last; i++) {
            // Id and coordinates are read now, on the UI thread, because the event object is
            // recycled once dispatch returns and the runnable runs later.
            final int id = event.getPointerId(i);
            final float x = event.getX(i);
            final float y = event.getY(i);
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            NativeLibrary.onTouchDown(id, x, y);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            NativeLibrary.onTouchMove(id, x, y);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            NativeLibrary.onTouchUp(id, x, y);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            NativeLibrary.onTouchCancel(id, x, y);
                            break;
                    }
                }
            });
        }
        // Consuming every event, the down included, keeps the rest of each gesture coming to this
        // view.
        return true;
    }

    static final class Renderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Domain.activity must already be set here, which the activity does before it creates
            // this view.
            int rotation = Domain.activity.getWindowManager().getDefaultDisplay().getRotation();
            NativeLibrary.init(width, height, rotation, Domain.assetManager);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            NativeLibrary.step();
        }
    }
}
