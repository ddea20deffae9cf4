/*
 * Checks Keyboard. open shows the soft keyboard and sets the input type that GL2JNIView hands to
 * the input method, and close hides it. Key downs on the GL view must reach native as
 * keyboardPressedEvent calls.
 */
package com.melrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private static void type(int keyCode, int metaState) {
        // A down event with the given meta state, dispatched to the GL view so it goes through
        // that view's onKeyDown.
        Domain.glSurfaceView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
    }

    @Test
    public void opensForTheInputTypeAndSendsKeysToNative() {
        MelrelorAndroidActivity activity = Robolectric.buildActivity(MelrelorAndroidActivity.class).setup().get();
        ShadowInputMethodManager keyboard = shadowOf(activity.getSystemService(InputMethodManager.class));

        Keyboard.open(InputType.TYPE_CLASS_NUMBER);
        Keyboard.open(InputType.TYPE_CLASS_TEXT);
        assertTrue(keyboard.isSoftInputVisible());
        EditorInfo editorInfo = new EditorInfo();
        Domain.glSurfaceView.onCreateInputConnection(editorInfo);
        // The type seen is that of the first open, number, although text was opened after it.
        assertEquals(InputType.TYPE_CLASS_NUMBER, editorInfo.inputType);
        Keyboard.close();
        assertFalse(keyboard.isSoftInputVisible());

        type(KeyEvent.KEYCODE_ENTER, 0);
        type(KeyEvent.KEYCODE_DEL, 0);
        type(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON);
        type(KeyEvent.KEYCODE_7, 0);
        type(KeyEvent.KEYCODE_AT, 0);
        type(KeyEvent.KEYCODE_SPACE, 0);
        type(KeyEvent.KEYCODE_VOLUME_UP, 0);
        type(KeyEvent.KEYCODE_TAB, 0);

        // Enter arrives as a newline, Delete as an empty string with true, and Shift+A as A;
        // volume up and Tab make no call.
        assertEquals(Arrays.asList("resume()", "keyboardPressedEvent(\n, false)", "keyboardPressedEvent(, true)",
                "keyboardPressedEvent(A, false)", "keyboardPressedEvent(7, false)", "keyboardPressedEvent(@, false)",
                "keyboardPressedEvent( , false)"), ShadowNativeLibrary.calls());
    }
}
