package com.melrelor.app;

/**
 * Byte array helpers used by the Bluetooth advertisement parsing.
 */
public final class ArrayHandle {
    /**
     * Returns a new array holding the bytes of the given one in reverse order.
     */
    public static byte[] reverse(byte[] array) {
        // Returns a new array, so the input is never changed; an empty input gives an empty array.
        byte[] reversed = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            reversed[i] = array[array.length - 1 - i];
        }
        return reversed;
    }
}
