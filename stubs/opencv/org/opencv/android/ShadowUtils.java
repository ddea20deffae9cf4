/*
 * Stand-in for OpenCV's Android bitmap natives (Utils.nMatToBitmap2), which only OpenCV's Android
 * build has; Debian's OpenCV is built for a desktop JVM. A Robolectric shadow of
 * org.opencv.android.Utils, registered in robolectric.properties, that copies an RGBA Mat's pixels
 * into the Bitmap, as the camera view does with each frame.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils {
    @Implementation
    protected static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int width = mat.cols(), height = mat.rows();
        byte[] rgba = new byte[width * height * 4];
        mat.get(0, 0, rgba);
        // Colour ints, unpremultiplied: the Bitmap premultiplies them itself where it stores so
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.argb(rgba[4 * i + 3] & 0xff, rgba[4 * i] & 0xff, rgba[4 * i + 1] & 0xff, rgba[4 * i + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
