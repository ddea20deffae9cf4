/*
 * Checks TextRenderer's textures. Each holds the canvas pixels at four bytes each, followed by a
 * 16-byte trailer of sizes; sizes parses and checks that trailer, and image turns the pixels back
 * into a bitmap. The tests look at the colour and line layout of drawn text, and at how the
 * WithSize forms keep text inside a box by shrinking it or cutting its front.
 */
package com.melrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Native graphics mode makes Robolectric draw real pixels, which the pixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRendererTest {
    @Before
    public void startApp() {
        Robolectric.buildActivity(MelrelorAndroidActivity.class).setup();
    }

    /** The trailer: content width and height, canvas width and height. */
    private static float[] sizes(byte[] texture) {
        // The trailer is the last 16 bytes, read as four little-endian floats.
        ByteBuffer trailer = ByteBuffer.wrap(texture, texture.length - 16, 16).order(ByteOrder.LITTLE_ENDIAN);
        float[] sizes = {trailer.getFloat(), trailer.getFloat(), trailer.getFloat(), trailer.getFloat()};
        // For example, content of 120 by 37 on a 128 by 64 canvas gives 128 * 64 * 4 + 16 = 32784
        // bytes.
        assertEquals((int) sizes[2] * (int) sizes[3] * 4 + 16, texture.length);
        // A power of two has exactly one bit set, and the canvas must also be strictly wider than
        // the content.
        assertTrue(sizes[2] > sizes[0] && Integer.bitCount((int) sizes[2]) == 1);
        assertTrue(sizes[3] > sizes[1] && Integer.bitCount((int) sizes[3]) == 1);
        return sizes;
    }

    private static Bitmap image(byte[] texture, float[] sizes) {
        Bitmap image = Bitmap.createBitmap((int) sizes[2], (int) sizes[3], Bitmap.Config.ARGB_8888);
        // Copies the pixels only, leaving the trailer out.
        image.copyPixelsFromBuffer(ByteBuffer.wrap(texture, 0, texture.length - 16));
        return image;
    }

    /** How many pixels of rows from to to, the last left out, are drawn on. */
    private static int inked(Bitmap image, int from, int to) {
        int inked = 0;
        for (int y = from; y < to; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                inked += Color.alpha(image.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        return inked;
    }

    @Test
    public void drawsTextInTheColourWithItsSizes() {
        byte[] texture = TextRenderer.createTextureFromText("Stand up", 255, 0, 0, 255, 32f, 0, "DejaVuSans");
        float[] sizes = sizes(texture);
        Bitmap image = image(texture, sizes);
        int red = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // A whole glyph pixel is opaque red; the rest stays clear or red at partial alpha
                int pixel = image.getPixel(x, y);
                // No pixel may carry any green or blue.
                assertEquals(0, Color.green(pixel) + Color.blue(pixel));
                red += Color.alpha(pixel) == 255 && Color.red(pixel) == 255 ? 1 : 0;
            }
        }
        assertTrue(red > 50);

        texture = TextRenderer.createTextureFromText("Stand up\ngym", 255, 0, 0, 255, 32f, 0, "DejaVuSans");
        float[] twoLines = sizes(texture);
        // The width is that of the widest line, so adding a narrower second line keeps it the
        // same.
        assertEquals(sizes[0], twoLines[0], 0f);
        // Two lines make about twice the height, within 1 pixel.
        assertEquals(2 * sizes[1], twoLines[1], 1f);
        // The second line, its descenders too, lies inside the content height
        image = image(texture, twoLines);
        assertTrue(inked(image, (int) sizes[1], (int) twoLines[1]) > 0);
        assertEquals(0, inked(image, (int) twoLines[1], image.getHeight()));
    }

    @Test
    public void withSizeFitsShrinksOrCuts() {
        float width = sizes(TextRenderer.createTextureFromText("Stand up", 0, 0, 0, 255, 32f, 1, "DejaVuSans"))[0];
        // A 1000 by 100 box holds the text at size 32, so its width is unchanged.
        float[] fits = sizes(TextRenderer.createTextureFromTextWithSize("Stand up", 0, 0, 0, 255, 32f, 1, "DejaVuSans", 1000, 100));
        assertEquals(width, fits[0], 0f);

        float[] shrunk = sizes(TextRenderer.createTextureFromTextWithSize("Stand up", 0, 0, 0, 255, 32f, 1, "DejaVuSans", (int) width - 30, 100));
        // The text is shrunk to fit a box 30 narrower, but not to less than half its original
        // width.
        assertTrue(shrunk[0] <= width - 30 && shrunk[0] > width / 2);

        String[] lines = {"Time to stand up now"};
        // Too wide even under size 10: cut from the front and drawn at the given size
        float[] cut = sizes(TextRenderer.createTextureFromTextWithSize(lines, 0, 0, 0, 255, 32f, 2, "DejaVuSans", 100, 100));
        // The array form writes the cut line back into the array.
        assertTrue(lines[0].startsWith("...") && lines[0].endsWith("now"));
        assertTrue(cut[0] <= 100);
        // The height is the same as that of the one-line text at size 32 that fitted.
        assertEquals(fits[1], cut[1], 0f);
    }
}
