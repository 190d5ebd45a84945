/*
 * Gives caller bitmaps a form the encoders can read: an ARGB_8888 copy, or a greyscale redraw of
 * rendered text.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ImageUtils {
	/** A software ARGB_8888 copy of a caller's image, which can be drawn and read whatever its config. */
	public static Bitmap prepareImage(Bitmap bitmap) {
		// The copy is immutable, and Bitmap.copy returns null if the conversion fails.
		return bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** The rendered text in grey levels, whatever colour it was drawn in. */
	public static Bitmap prepareTextImage(Bitmap bitmap) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 maps each colour to its luminance while keeping alpha, so transparent areas
		// stay transparent.
		matrix.setSaturation(0f);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
		return result;
	}
}
