/*
 * Drives GL2JNIView by hand. The renderer is called directly because no GL thread runs it, touch
 * events are dispatched, and the activity is paused and resumed. The whole ordered log of native
 * calls is then compared.
 */
package com.melrelor.app;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GL2JNIViewTest {
    private static MotionEvent touch(int action, float... xy) {
        // xy holds x, y pairs, one per pointer, and each pointer's id equals its index, so (10,
        // 20, 30, 40) makes pointers 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void rendersAndPassesTouchesAndLifeCycleToNative() {
        ActivityController<MelrelorAndroidActivity> controller = Robolectric.buildActivity(MelrelorAndroidActivity.class).setup();
        GL2JNIView view = Domain.glSurfaceView;

        // The GL thread's part: the surface gets its size, then a frame is drawn.
        view.renderer.onSurfaceChanged(null, 320, 480);
        view.renderer.onDrawFrame(null);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // Pointer index 1 is shifted into the action, so only pointer 1 is reported down.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        // No index bits means index 0, so only pointer 0 goes up although two pointers are
        // present.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 11, 21, 31, 41));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 31, 41));
        controller.pause().resume();

        // init receives the 320x480 size and rotation 0; the move sends both pointers, and the
        // cancel sends the single pointer it holds.
        assertEquals(Arrays.asList("resume()", "init(320, 480, 0, true)", "step()",
                "onTouchDown(0, 10.0, 20.0)", "onTouchDown(1, 30.0, 40.0)",
                "onTouchMove(0, 11.0, 21.0)", "onTouchMove(1, 31.0, 41.0)", "onTouchUp(0, 11.0, 21.0)",
                "onTouchCancel(0, 31.0, 41.0)", "pause()", "resume()"), ShadowNativeLibrary.calls());
    }
}
