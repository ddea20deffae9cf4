/*
 * Connects the soft keyboard to native code. sendToBuffer turns key events into text and queues it
 * for the render thread with Domain.enqueueNativeCall. Enter is sent as "\n", Delete as an empty
 * string with the delete flag set, and keys in the listed code ranges as the event's Unicode
 * character. Any other key is dropped. open and close toggle the soft input, and open records the
 * input type that getInputType returns.
 */
package com.melrelor.app;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

/**
 * Keyboard functions that are available to native c++ code
 */
public final class Keyboard {
    public static String buffer = "";
    /**
     * toggleSoftInput flips the keyboard's state, so this flag stops a second open or close in a
     * row from toggling it back.
     */
    private static boolean isOpen = false;

    // TODO: Support multiple characters at a time
    public static void sendToBuffer(int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            Domain.enqueueNativeCall(new Runnable() {
                @Override
                public void run() {
                    NativeLibrary.keyboardPressedEvent("\n", false);
                }
            });

        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            Domain.enqueueNativeCall(new Runnable() {
                @Override
                public void run() {
                    NativeLibrary.keyboardPressedEvent("", true);
                }
            });
        } else if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_POUND) ||
                   (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_PERIOD) ||
                   (keyCode >= KeyEvent.KEYCODE_GRAVE && keyCode <= KeyEvent.KEYCODE_AT) ||
                    keyCode == KeyEvent.KEYCODE_PLUS || keyCode == KeyEvent.KEYCODE_AT ||
                    keyCode == KeyEvent.KEYCODE_SPACE)
        {
            // Handle the alphanumeric/symbol case
            Domain.enqueueNativeCall(new Runnable() {
                @Override
                public void run() {
                    // The event is read only when the render thread runs this. Without Shift,
                    // KEYCODE_A gives 'a'.
                    NativeLibrary.keyboardPressedEvent(String.valueOf((char)event.getUnicodeChar()), false);
                }
            });
        }
    }

    /**
     * Updated only when open actually toggles the keyboard, so a call made while it is open keeps
     * the old type.
     */
    private static int inputType;

    @DependsOnNative
    public static void open(int inputType) {
        if (!isOpen) {
            InputMethodManager imm = (InputMethodManager) Domain.activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            Keyboard.inputType = inputType;
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            isOpen = true;
        }
    }

    @DependsOnNative
    public static void close() {
        if (isOpen) {
            InputMethodManager imm = (InputMethodManager) Domain.activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            isOpen = false;
        }
    }

    /**
     * Get the current keyboard input type to display the correct keyboard on the Android device.
     */
    public static int getInputType() {
        return inputType;
    }
}
