/*
 * Holds one job's inputs; fields that a type does not use keep Java's defaults of null or 0.
 */
package model;

import java.util.List;
import java.util.function.Consumer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * One job for the kind-1 PrinterThread. type picks what it does; the other fields are read by
 * the types that need them.
 */
public class PrintJob {
	public int type;
	public byte[] data;
	public int alignment;
	public int intValue;
	public float floatValue;
	public Typeface typeface;
	public String text;
	public Bitmap bitmap;
	public List<Bitmap> bitmaps;
	/**
	 * For createColumnsBitmap, column i uses entry i of each array, so aligns and sizes need at
	 * least as many entries as texts.
	 */
	public String[] columnTexts;
	public int[] columnWidths;
	public int[] columnAligns;
	public int[] columnSizes;
	/** Gets the printer's reply for types 80 to 82. */
	public Consumer<byte[]> listener;
}
