/*
 * Readies bitmaps for raster printing: scale resizes with filtering, prepareForPrint flattens
 * transparency onto white, and toRasterData packs dark pixels into bit rows.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

public class BitmapUtils {
	public static Bitmap scale(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** The bitmap drawn over white on a new ARGB_8888 bitmap, so that transparent parts print white. */
	public static Bitmap prepareForPrint(Bitmap bitmap) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bitmap, 0, 0, null);
		return result;
	}

	/**
	 * GS v 0 rows of ceil(width / 8) bytes, the leftmost dot in the high bit: a dot where the
	 * pixel's grey level is below threshold.
	 */
	public static byte[] toRasterData(Bitmap bitmap, int threshold) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// (width + 7) / 8 rounds up: width 20 gives 3 bytes, with the last 4 bits staying 0.
		int rowBytes = (width + 7) / 8;
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] data = new byte[rowBytes * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int pixel = pixels[y * width + x];
				// The weights sum to 1000, so grey runs from 0 to 255; alpha is ignored, so
				// transparent black counts as dark unless it is flattened first.
				int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
				// x / 8 picks the byte and 0x80 >> (x % 8) picks the bit: x = 10 sets 0x20 in byte
				// 1.
				if (grey < threshold)
					data[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
			}
		return data;
	}
}
