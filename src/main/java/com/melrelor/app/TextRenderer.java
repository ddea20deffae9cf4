/*
 * Draws one or more lines of text into an ARGB_8888 bitmap whose sides are powers of two. It
 * returns the pixel bytes followed by four little-endian floats: text width, text height, bitmap
 * width and bitmap height. The String entry points split on newlines and delegate to the String[]
 * versions, which share a static Paint and a typeface cache. The sized variant shrinks the font to
 * fit a maximum width, then falls back to trimming the first line behind a leading "...".
 */
package com.melrelor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;

public class TextRenderer {

	public static final String fontExt = ".otf";
	public static final String fontDir = "fonts/";

	private static Paint paint;

    public static Hashtable<String, Typeface> usedTypefaces = new Hashtable<String, Typeface>();

	/**
	 * Returns 2 to the number of binary digits of n. For example, 100 is "1100100" (7 digits),
	 * giving 128; an exact power such as 64 also gives 128, and 0 gives 4.
	 */
	private static int nearestPowOf2(int n){
		String binary = Long.toBinaryString(n);
		return (int) Math.pow(2, binary.length() - binary.indexOf("1"));
	}
	
	/**
	 * Code 0 maps to LEFT and 1 to RIGHT; any other value maps to CENTER.
	 */
	private static Paint.Align alignmentForCode(int alignmentCode){
		switch(alignmentCode){
		case 0:
			return Paint.Align.LEFT;
		case 1:
			return Paint.Align.RIGHT;
		default:
			return Paint.Align.CENTER;
		}
	}

	/**
	 * String.split drops trailing empty strings, so "a\n\n" renders one line, while "" still
	 * yields one empty line.
	 */
	@DependsOnNative
	public static byte[] createTextureFromText(String text, int r, int g, int b, int a, float textSize,  int alignmentCode, String fontname){
		String[] lines = text.split("\n");
		return createTextureFromText(lines, r, g, b, a, textSize, alignmentCode, fontname);
	}
	@DependsOnNative
	public static byte[] createTextureFromTextWithSize(String text, int r, int g, int b, int a, float textSize,  int alignmentCode, String fontname, int maxWidth, int maxHeight){
		String[] lines = text.split("\n");
		return createTextureFromTextWithSize(lines, r, g, b, a, textSize, alignmentCode, fontname, maxWidth, maxHeight);
	}


    /**
     * The static Paint is reconfigured on each call, so its settings always come from the most
     * recent call.
     */
    public static byte[] createTextureFromText(String[] lines, int r, int g, int b, int a, float textSize, int alignmentCode, String fontname){
        Typeface tf;
        // Each font is loaded once from assets as fonts/<name>.otf and then reused from the table.
        if (usedTypefaces.containsKey(fontname)) {
            tf = usedTypefaces.get(fontname);
        } else {
            tf = Typeface.createFromAsset(Domain.assetManager, fontDir + fontname + fontExt);
            usedTypefaces.put(fontname, tf);
        }

		// Create paint brush if doesn't exist
		if (paint == null) paint = new Paint();
		Paint.Align alignment = alignmentForCode(alignmentCode);

		// Set-up paint brush
		paint.setTextSize(textSize);
		paint.setColor(Color.argb(a, r, g, b));
		paint.setAntiAlias(true);
		paint.setTextAlign(alignment);
		paint.setTypeface(tf);

		// Measure text
		int actualWidth = 0;

		for (String line: lines) {
			// Adding 0.5 before the int cast rounds each width to the nearest pixel; the widest
			// line sets the content width.
			int bounds = (int) (paint.measureText(line) + 0.5f);
			actualWidth = Math.max(actualWidth, bounds);
		}

		// ascent() is negative, so negating it gives the distance from top to baseline. For
		// example, with ascent -30.2 and descent 7.9, baseline is 30, each line is 38 and three
		// lines total 114.
		int baseline = (int) (-paint.ascent() + 0.5f);
		int actualHeight = (int) (baseline + paint.descent() + 0.5f);
        actualHeight *= lines.length;

		// Draw text
		int textureWidth = nearestPowOf2(actualWidth);
		int textureHeight = nearestPowOf2(actualHeight);
		Bitmap image = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		float hPos = 0.0F;
		// The x anchor matches the Paint alignment: the left edge, the middle or the right edge of
		// the bitmap.
		if(alignment == Paint.Align.CENTER){ hPos = textureWidth/2; } else if(alignment == Paint.Align.RIGHT){ hPos = textureWidth; } else { hPos = 0.0F; }
		float yOffset = 0.0F;

		float lineHeight = (float) actualHeight/lines.length;

		for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], hPos, baseline + yOffset + (i * lineHeight), paint);
        }

		// Allocates 4 bytes per pixel for the ARGB_8888 bitmap, plus 16 bytes for the four
		// trailing floats.
		byte[] imageData = new byte[image.getByteCount() + 2 * 2 * 4];

        ByteBuffer buf = ByteBuffer.wrap(imageData);
        buf.rewind();
        // Copies the pixels from position 0 and advances the buffer position, so the float puts
        // that follow land after the pixel data.
        image.copyPixelsToBuffer(buf);

        // Content text width
        buf.put(bytesForFloat(actualWidth));
        // Content text height
		buf.put(bytesForFloat(actualHeight));
        // Canvas width
        buf.put(bytesForFloat(textureWidth));
        // Canvas height
		buf.put(bytesForFloat(textureHeight));
		
		return imageData;
	}

    /**
     * Writes into the passed array when it trims lines[0], so a caller of this overload sees its
     * array changed.
     */
    public static byte[] createTextureFromTextWithSize(String[] lines, int r, int g, int b, int a, float textSize, int alignmentCode, String fontname, int maxWidth, int maxHeight){
        Typeface tf;
        if (usedTypefaces.containsKey(fontname)) {
            tf = usedTypefaces.get(fontname);
        } else {
            tf = Typeface.createFromAsset(Domain.assetManager, fontDir + fontname + fontExt);
            usedTypefaces.put(fontname, tf);
        }

		// Create paint brush if doesn't exist
		if (paint == null) paint = new Paint();
		Paint.Align alignment = alignmentForCode(alignmentCode);

		// Set-up paint brush
		paint.setTextSize(textSize);
		paint.setColor(Color.argb(a, r, g, b));
		paint.setAntiAlias(true);
		paint.setTextAlign(alignment);
		paint.setTypeface(tf);

		// Measure text
		int actualWidth = 0;

		for (String line: lines) {
			int bounds = (int) (paint.measureText(line) + 0.5f);
			actualWidth = Math.max(actualWidth, bounds);
		}

		float originalTextSize = textSize; // Default size
		float minTextSize = 10.0F; // Min size
		// Text scaling (shrinking)
		float scaledTextSize = textSize;
		// Drops the text size by one and remeasures until the widest line fits. For example,
		// starting at 24 with maxWidth 100, it stops at the first size that measures 100 or less.
		while(actualWidth > maxWidth){
			scaledTextSize -= 1.0F;
			paint.setTextSize(scaledTextSize);

			actualWidth = 0;
			for (String line: lines) {
				int bounds = (int) (paint.measureText(line) + 0.5f);
				actualWidth = Math.max(actualWidth, bounds);
			}

			// Min size, start to cut
			if(scaledTextSize < minTextSize){
				// Once the size falls below 10, this restores the original size and truncates
				// instead of shrinking further.
				paint.setTextSize(originalTextSize);
				for (String line: lines) {
					int bounds = (int) (paint.measureText(line) + 0.5f);
					actualWidth = Math.max(actualWidth, bounds);
				}

				// Removes leading characters from lines[0] one at a time, measuring each line with
				// a "..." prefix. Once the text fits, lines[0] gets that prefix, which ends the
				// loop. Only lines[0] is shortened, so if another line is the one too wide,
				// lines[0] empties and becomes "...".
				while (actualWidth > maxWidth){
					if (lines[0].length() == 0){
						lines[0] = "...";
						int bounds = (int) (paint.measureText(lines[0]) + 0.5f);
						actualWidth = Math.max(actualWidth, bounds);
						break;
					}

					lines[0] = lines[0].substring(1);

					actualWidth = 0;
					for (String line: lines) {
						int bounds = (int) (paint.measureText("..." + line) + 0.5f);
						actualWidth = Math.max(actualWidth, bounds);
					}

					if (actualWidth <= maxWidth){
						lines[0] = "..." + lines[0];
					}
				}
				// Leaves the shrinking loop with the Paint at the original size.
				break;
			}
		}

		// Text vertical size
		int baseline = (int) (-paint.ascent() + 0.5f);
		int actualHeight = (int) (baseline + paint.descent() + 0.5f);
        actualHeight *= lines.length;

		// Draw text
		int textureWidth = nearestPowOf2(actualWidth);
		int textureHeight = nearestPowOf2(actualHeight);
		Bitmap image = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		float hPos = 0.0F;
		if(alignment == Paint.Align.CENTER){ hPos = textureWidth/2; } else if(alignment == Paint.Align.RIGHT){ hPos = textureWidth; } else { hPos = 0.0F; }
		// Centres the text block vertically using integer division; a block of 114 in a 128
		// texture starts 7 pixels down.
		float yOffset = (textureHeight - actualHeight)/2;

		float lineHeight = (float) actualHeight/lines.length;

		for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], hPos, baseline + yOffset + (i * lineHeight), paint);
        }

		byte[] imageData = new byte[image.getByteCount() + 2 * 2 * 4];

        ByteBuffer buf = ByteBuffer.wrap(imageData);
        buf.rewind();
        image.copyPixelsToBuffer(buf);

        // Content text width
        buf.put(bytesForFloat(actualWidth));
        // Content text height
		buf.put(bytesForFloat(actualHeight));
        // Canvas width
        buf.put(bytesForFloat(textureWidth));
        // Canvas height
		buf.put(bytesForFloat(textureHeight));
		
		return imageData;
	}

    /**
     * Returns the 4-byte IEEE float in little-endian order, so 1.0f comes out as 00 00 80 3F.
     */
    public static byte[] bytesForFloat(float value) {
        ByteBuffer buffer = ByteBuffer.allocate(Float.SIZE / Byte.SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putFloat(value);

        return buffer.array();
    }
}
