/*
 * Turns queued print jobs into printer byte commands and sends them through PrintManager. An
 * instance runs in one of two modes, set by its constructor: kind 0 hands itself to a
 * SerialExecutor as an ExecutorTask, and kind 1 polls JobQueue.jobs forever and passes each head
 * job to processJob. Settings jobs change PrintManager state, such as alignment, typeface, line
 * spacing and paper width, which later rendering and encoding jobs read, so jobs take effect in
 * queue order. Image and text jobs are encoded by the static encoders as a GS v 0 raster command:
 * an 8-byte header followed by packed dot rows.
 */
package printer;

import callback.JobCallback;
import common.ByteUtils;
import common.TemplateStore;
import concurrent.SerialExecutor;
import manager.PrintManager;
import model.PrintJob;
import model.SendItem;
import queue.JobQueue;
import render.TextRenderer;
import task.ExecutorTask;
import utils.BitmapUtils;
import utils.ImageUtils;
import utils.LogUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextPaint;

public final class PrinterThread implements Runnable {
    /**
     * 0 when built with a buffer and executor, 1 from the no-argument constructor; run treats
     * every value other than 0 like 1.
     */
    public final int kind;

	/**
	 * Set true before processJob and cleared at its end; while true, the polling loop takes no
	 * job.
	 */
	public boolean busy;
	/**
	 * For kind 0 this holds the PrintBuffer given to the constructor; processJob resets it to an
	 * empty array and leaves in it the last command bytes it built.
	 */
	public Object output;
	/**
	 * For kind 0 this holds the SerialExecutor that run casts it back to; processJob overwrites it
	 * with the intermediate bitmap of image and text jobs.
	 */
	public Object holder;

	/**
	 * Scales the bitmap down when wider than the paper, packs it with BitmapUtils.toRasterData in
	 * mode 118 and prefixes the raster header.
	 */
	public static byte[] encodeRaster(Bitmap bitmap) {
		LogUtils.debug("IminPrintUtils_PrinterThread",
				"------>返回值 getBitmapByte newWidth " + PrintManager.paperWidth + "     " + bitmap.getWidth());
		LogUtils.debug("IminPrintUtils_PrinterThread",
				"------>返回值 getBitmapByte newWidth 3 " + PrintManager.paperWidth + "     " + bitmap.getWidth());
		// Paper width rounded up to a multiple of 8 dots, e.g. 570 gives 576, and the height
		// scaled by the same ratio with truncation: a 600x300 bitmap on 384-dot paper becomes
		// 384x192. A zero-width bitmap throws ArithmeticException here.
		int scaledWidth = (PrintManager.paperWidth + 7) / 8 * 8;
		int scaledHeight = bitmap.getHeight() * scaledWidth / bitmap.getWidth();
		if (bitmap.getWidth() > PrintManager.paperWidth)
			bitmap = BitmapUtils.scale(bitmap, scaledWidth, scaledHeight);
		int widthBytes;
		// Bytes per row is the width divided by 8, rounded up: width 20 gives 3.
		if (bitmap.getWidth() % 8 == 0)
			widthBytes = bitmap.getWidth() / 8;
		else
			widthBytes = 1 + bitmap.getWidth() / 8;
		int height = bitmap.getHeight();
		byte[] rasterData = BitmapUtils.toRasterData(bitmap, 118);
		byte[] command = new byte[8 + rasterData.length];
		// GS v 0 raster image header: width in bytes, height in dots
		command[0] = 29;
		command[1] = 118;
		command[2] = 48;
		command[3] = 0;
		// Width and height are written low byte first, e.g. widthBytes 72 gives 72, 0 and height
		// 300 gives 44, 1.
		command[4] = (byte) (widthBytes % 256);
		command[5] = (byte) (widthBytes / 256);
		command[6] = (byte) (height % 256);
		command[7] = (byte) (height / 256);
		for (int n = 0; n < rasterData.length; n++)
			command[(n + 8)] = rasterData[n];
		return command;
	}

	/**
	 * Packs the dots itself instead of using BitmapUtils, and scales with
	 * Bitmap.createScaledBitmap only when the bitmap is wider than the paper.
	 */
	public static byte[] encodeThreshold(Bitmap bitmap) {
		LogUtils.debug("IminPrintUtils_PrinterThread",
				"------>返回值 getBitmapByte1 3      " + bitmap.getWidth());
		if (bitmap.getWidth() > PrintManager.paperWidth) {
			int scaledWidth = (PrintManager.paperWidth + 7) / 8 * 8;
			int scaledHeight = bitmap.getHeight() * scaledWidth / bitmap.getWidth();
			LogUtils.debug("IminPrintUtils_PrinterThread",
					"------>返回值 getBitmapByte newWidth 2  " + PrintManager.paperWidth + "     " + bitmap.getWidth());
			bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// widthBytes is bytes per row and partialDots is the number of dots in a partial last
		// byte. For example, width 20 gives widthBytes 3 and partialDots 4.
		int widthBytes = width / 8;
		int partialDots = width % 8;
		if (partialDots > 0)
			widthBytes++;
		byte[] command = new byte[8 + widthBytes * height];
		command[0] = 29;
		command[1] = 118;
		command[2] = 48;
		command[3] = 0;
		command[4] = (byte) widthBytes;
		command[5] = (byte) (widthBytes >> 8);
		command[6] = (byte) height;
		command[7] = (byte) (height >> 8);
		int n = 8;
		int pixel = 0;
		// every pixel other than pure white becomes a black dot
		for (int row = 0; row < height; row++) {
			// Writes all bytes of the row but the last as full groups of 8 pixels; the last byte
			// is built below, whether it is full or partial.
			for (int col = 0; col < widthBytes - 1; col++) {
				int value = 0;
				// Color.WHITE is the int -1, so this is true only for negative ARGB values other
				// than -1, which means alpha 0x80 or above; pixels with a lower alpha are
				// non-negative and stay white.
				if (pixels[pixel] < Color.WHITE)
					value += 128;
				if (pixels[pixel + 1] < Color.WHITE)
					value += 64;
				if (pixels[pixel + 2] < Color.WHITE)
					value += 32;
				if (pixels[pixel + 3] < Color.WHITE)
					value += 16;
				if (pixels[pixel + 4] < Color.WHITE)
					value += 8;
				if (pixels[pixel + 5] < Color.WHITE)
					value += 4;
				if (pixels[pixel + 6] < Color.WHITE)
					value += 2;
				if (pixels[pixel + 7] < Color.WHITE)
					value += 1;
				pixel += 8;
				command[n] = (byte) value;
				n++;
			}
			int last = 0;
			// With no partial byte the last byte takes 8 whole pixels, setting bits 7 down to 0:
			// width 16 gives one byte from the loop and one from here.
			if (partialDots == 0) {
				for (int bit = 8; bit > partialDots; bit--) {
					if (pixels[pixel] < Color.WHITE)
						last += 1 << (bit - 1);
					pixel++;
				}
			} else {
				// A partial byte fills from bit 7 down and leaves the low bits zero. For example,
				// partialDots 4 uses only the high nibble.
				for (int bit = 0; bit < partialDots; bit++) {
					if (pixels[pixel] < Color.WHITE)
						last += 1 << (7 - bit);
					pixel++;
				}
			}
			// Each row yields exactly widthBytes bytes, which matches the array size of 8 +
			// widthBytes * height.
			command[n] = (byte) last;
			n++;
		}
		return command;
	}

	/**
	 * Takes the same steps as encodeRaster, also with mode 118; job type 33 uses it and queues the
	 * result instead of sending it directly.
	 */
	public static byte[] encodeRasterDefault(Bitmap bitmap) {
		LogUtils.debug("IminPrintUtils_PrinterThread",
				"------>返回值 getBitmapByte2 3      " + bitmap.getWidth());
		int scaledWidth = (PrintManager.paperWidth + 7) / 8 * 8;
		int scaledHeight = bitmap.getHeight() * scaledWidth / bitmap.getWidth();
		if (bitmap.getWidth() > PrintManager.paperWidth)
			bitmap = BitmapUtils.scale(bitmap, scaledWidth, scaledHeight);
		int widthBytes;
		if (bitmap.getWidth() % 8 == 0)
			widthBytes = bitmap.getWidth() / 8;
		else
			widthBytes = 1 + bitmap.getWidth() / 8;
		int height = bitmap.getHeight();
		byte[] rasterData = BitmapUtils.toRasterData(bitmap, 118);
		byte[] command = new byte[8 + rasterData.length];
		command[0] = 29;
		command[1] = 118;
		command[2] = 48;
		command[3] = 0;
		command[4] = (byte) (widthBytes % 256);
		command[5] = (byte) (widthBytes / 256);
		command[6] = (byte) (height % 256);
		command[7] = (byte) (height / 256);
		for (int n = 0; n < rasterData.length; n++)
			command[(n + 8)] = rasterData[n];
		return command;
	}

	/**
	 * Scales to the paper, runs prepareForPrint, removes color, then dithers the gray levels to
	 * black and white and packs the result with mode 98.
	 */
	public static byte[] encodeDithered(Bitmap bitmap) {
		LogUtils.debug("IminPrintUtils_PrinterThread",
				"------>返回值 getBitmapByte2 3      " + bitmap.getWidth());
		int scaledWidth = (PrintManager.paperWidth + 7) / 8 * 8;
		int scaledHeight = bitmap.getHeight() * scaledWidth / bitmap.getWidth();
		Bitmap scaled;
		if (bitmap.getWidth() > PrintManager.paperWidth)
			scaled = BitmapUtils.scale(bitmap, scaledWidth, scaledHeight);
		else
			scaled = bitmap;
		Bitmap printable = BitmapUtils.prepareForPrint(scaled);
		Bitmap bmpGrayscale = Bitmap.createBitmap(printable.getWidth(),
				printable.getHeight(), printable.getConfig());
		Canvas cGrayscale = new Canvas(bmpGrayscale);
		Paint ptGrayscale = new Paint();
		ColorMatrix cmMatrix = new ColorMatrix();
		// Saturation 0 makes the red, green and blue values equal, so the red channel alone below
		// gives the gray level 0 to 255.
		cmMatrix.setSaturation(0f);
		ptGrayscale.setColorFilter(new ColorMatrixColorFilter(cmMatrix));
		cGrayscale.drawBitmap(printable, 0, 0, ptGrayscale);
		int width = bmpGrayscale.getWidth();
		int height = bmpGrayscale.getHeight();
		int pixels[] = new int[width * height];
		bmpGrayscale.getPixels(pixels, 0, width, 0, 0, width, height);

		int[] gray = new int[width * height];

		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int grey = pixels[width * y + x];
				gray[(width * y + x)] = (((grey & 0xFF0000) >> 16));
		}
		// Floyd-Steinberg error diffusion
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int index = width * y + x;
				int g = gray[index];
				// Levels of 128 and above become white with error g - 255, which is negative and
				// darkens the neighbours; lower levels become black with error g. For example, 200
				// gives white and error -55, and the right neighbour then gets 7 * -55 / 16, which
				// truncates to -24.
				if (g >= 128) {
					pixels[index] = Color.WHITE;
					g = g - 255;
				} else {
					pixels[index] = Color.BLACK;
				}
				// Error goes 7/16 to the right, 5/16 below, 1/16 below-right and 3/16 below-left
				// when there is a left column. On the last column only the pixel below gets 5/16,
				// on the last row only the right one gets 7/16, and the bottom-right pixel passes
				// on nothing. Levels can leave the range 0 to 255; they are only compared with
				// 128.
				if ((x < width - 1) && (y < height - 1)) {
					index = width * y + x + 1;
					gray[index] = (gray[index] + 7 * g / 16);
					index = width * (y + 1) + x;
					gray[index] = (gray[index] + 5 * g / 16);
					index = width * (y + 1) + x + 1;
					gray[index] = (gray[index] + g / 16);
					if (x > 0) {
						index = width * (y + 1) + x - 1;
						gray[index] = (gray[index] + 3 * g / 16);
					}
				} else if ((x == width - 1) && (y < height - 1)) {
					index = width * (y + 1) + x;
					gray[index] = (gray[index] + 5 * g / 16);
				} else if ((x < width - 1) && (y == height - 1)) {
					index = width * y + x + 1;
					gray[index] = (gray[index] + 7 * g / 16);
			}
		}

		// The pixel array now holds only black and white and is written into a new bitmap for
		// packing.
		Bitmap dithered = Bitmap.createBitmap(width, height, bmpGrayscale.getConfig());
		dithered.setPixels(pixels, 0, width, 0, 0, width, height);
		int widthBytes;
		if (dithered.getWidth() % 8 == 0)
			widthBytes = dithered.getWidth() / 8;
		else
			widthBytes = 1 + dithered.getWidth() / 8;
		int ditheredHeight = dithered.getHeight();
		byte[] rasterData = BitmapUtils.toRasterData(dithered, 98);
		byte[] command = new byte[8 + rasterData.length];
		command[0] = 29;
		command[1] = 118;
		command[2] = 48;
		command[3] = 0;
		command[4] = (byte) (widthBytes % 256);
		command[5] = (byte) (widthBytes / 256);
		command[6] = (byte) (ditheredHeight % 256);
		command[7] = (byte) (ditheredHeight / 256);
		for (int n = 0; n < rasterData.length; n++)
			command[(n + 8)] = rasterData[n];
		return command;
	}

	/**
	 * Same steps as encodeRaster but packs with mode 98; column, QR code, barcode and text jobs
	 * use it.
	 */
	public static byte[] encodeRasterAlt(Bitmap bitmap) {
		LogUtils.debug("IminPrintUtils_PrinterThread",
				"------>返回值 getBitmapByte2 3      " + bitmap.getWidth());
		int scaledWidth = (PrintManager.paperWidth + 7) / 8 * 8;
		int scaledHeight = bitmap.getHeight() * scaledWidth / bitmap.getWidth();
		if (bitmap.getWidth() > PrintManager.paperWidth)
			bitmap = BitmapUtils.scale(bitmap, scaledWidth, scaledHeight);
		int widthBytes;
		if (bitmap.getWidth() % 8 == 0)
			widthBytes = bitmap.getWidth() / 8;
		else
			widthBytes = 1 + bitmap.getWidth() / 8;
		int height = bitmap.getHeight();
		byte[] rasterData = BitmapUtils.toRasterData(bitmap, 98);
		byte[] command = new byte[8 + rasterData.length];
		command[0] = 29;
		command[1] = 118;
		command[2] = 48;
		command[3] = 0;
		command[4] = (byte) (widthBytes % 256);
		command[5] = (byte) (widthBytes / 256);
		command[6] = (byte) (height % 256);
		command[7] = (byte) (height / 256);
		for (int n = 0; n < rasterData.length; n++)
			command[(n + 8)] = rasterData[n];
		return command;
	}

	@Override
	public final void run() {
		// Kind 0 submits an ExecutorTask built with 19 and this object to the executor stored in
		// holder, then returns.
		switch (this.kind) {
		case 0:
			((SerialExecutor) this.holder).execute(new ExecutorTask(19, this));
			break;
		default:
			// Looper.prepare throws if the calling thread already has a Looper, so the polling
			// mode can start only once per thread.
			Looper.prepare();
			while (true) {
				try {
					if (!this.busy) {
						// peek leaves the job in the queue; processJob removes it only when done.
						// An empty or null queue sleeps 50 ms, and every pass sleeps a further 10
						// ms.
						if ((JobQueue.jobs != null) && (JobQueue.jobs.size() > 0)) {
							PrintJob job = JobQueue.jobs.peek();
							if (job != null) {
								this.busy = true;
								processJob(job);
							}
						} else {
							SystemClock.sleep(50L);
						}
						SystemClock.sleep(2L);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				SystemClock.sleep(10L);
			}
		}
	}

	/**
	 * Resets output, dispatches on job.type, sends the built bytes, then removes the job and
	 * clears busy even if a case threw. Returns the bytes built, or an empty array for unknown
	 * types and settings jobs.
	 */
	public byte[] processJob(PrintJob job) {
		try {
			this.output = new byte[0];
			if (JobQueue.debugMode == 1) {
				LogUtils.debug("IminPrintUtils_PrinterThread", "position:111   " + job.toString());
			}

			switch (job.type) {
				case 1:
					LogUtils.info("IminPrintUtilsTH", "getClearPrint  ");
					// ESC @ resets the printer
					this.output = new byte[] { 27, 64 };
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				case 3:
					this.output = job.data;
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				case 4: {
					PrintManager manager = PrintManager.getInstance();
					int alignment = job.alignment;
					LogUtils.debug("test_1_22", "setAlignment   " + alignment);
					// Only 0, 1 and 2 map to an alignment; any other value leaves the current
					// alignment unchanged.
					if (alignment == 0) {
						manager.alignment = Layout.Alignment.ALIGN_NORMAL;
					} else if (alignment == 1) {
						manager.alignment = Layout.Alignment.ALIGN_CENTER;
					} else if (alignment == 2) {
						manager.alignment = Layout.Alignment.ALIGN_OPPOSITE;
					}
					break;
				}
				case 5:
					PrintManager.getInstance().setTextSize(job.intValue);
					break;
				case 6: {
					PrintManager manager = PrintManager.getInstance();
					Typeface typeface = job.typeface;
					// A null typeface falls back to Typeface.DEFAULT, and the paint is created on
					// first use.
					if (typeface == null) {
						typeface = Typeface.DEFAULT;
					}
					manager.typeface = typeface;
					if (manager.textPaint == null) {
						manager.textPaint = new TextPaint();
					}
					// The plain typeface is set on the paint, so any style from a type 7 job is
					// dropped until the next type 7 job.
					manager.textPaint.setTypeface(manager.typeface);
					break;
				}
				case 7: {
					PrintManager manager = PrintManager.getInstance();
					manager.typefaceStyle = job.intValue;
					if (manager.textPaint == null) {
						manager.textPaint = new TextPaint();
					}
					// The style is applied on top of the current typeface, so a type 6 job should
					// come before it.
					Typeface typeface = Typeface.create(manager.typeface, manager.typefaceStyle);
					manager.textPaint.setTypeface(typeface);
					break;
				}
				case 8: {
					PrintManager manager = PrintManager.getInstance();
					float spacing = job.floatValue;
					// Zero or negative spacing becomes 1.0: 0 gives 1.0 and 1.5 stays 1.5. NaN
					// fails both tests and is stored as given.
					manager.lineSpacing = (spacing < 0.0F || spacing == 0.0F) ? 1.0F : spacing;
					break;
				}
				case 9:
					PrintManager.getInstance().newLine();
					break;
				case 10:
					PrintManager.getInstance().resetFormat();
					break;
				case 11:
					PrintManager.getInstance().setLetterSpacing(job.floatValue);
					break;
				case 12:
					PrintManager.connectType = job.intValue;
					break;
				case 13:
					// Every encoder reads this width, so it affects only image jobs taken after
					// this one.
					PrintManager.paperWidth = job.intValue;
					break;
				case 14:
					PrintManager.getInstance().setLineHeight(job.intValue);
					break;
				case 15:
					this.holder = PrintManager.getInstance().createColumnsBitmap(job.columnTexts, job.columnWidths,
							job.columnAligns, job.columnSizes);
					LogUtils.debug("IminPrintUtils_PrinterThread",
							"------> printColumnsText 3      " + (this.holder == null));
					this.output = encodeRasterAlt((Bitmap) this.holder);
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				case 16: {
					Bitmap bitmap = PrintManager.getInstance().createQrCodeBitmap(job.intValue, job.text);
					this.holder = bitmap;
					this.output = encodeRasterAlt(bitmap);
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				}
				case 17: {
					Bitmap bitmap = PrintManager.getInstance().createBarcodeBitmap(job.intValue, job.text);
					this.holder = bitmap;
					this.output = encodeRasterAlt(bitmap);
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				}
				case 18:
					this.output = PrintManager.getInstance().buildColumnsData(job.columnTexts);
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				case 21:
				case 23:
				case 254: {
					Bitmap image = ImageUtils.prepareImage(job.bitmap);
					this.holder = image;
					Bitmap printable = BitmapUtils.prepareForPrint(image);
					this.holder = printable;
					this.output = encodeRaster(printable);
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				}
				case 22:
				case 24:
					// The commands for every bitmap are joined and sent in one call; an empty list
					// sends an empty array.
					for (int i = 0; i < job.bitmaps.size(); i++) {
						byte[] encoded = encodeRaster(BitmapUtils.prepareForPrint(
								ImageUtils.prepareImage(job.bitmaps.get(i))));
						this.output = ByteUtils.concat((byte[]) this.output, encoded);
					}
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				case 26:
					// Encodes job.bitmap directly, without prepareImage or prepareForPrint.
					this.output = encodeThreshold(job.bitmap);
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				case 27:
				case 28: {
					this.holder = job.bitmap;
					Bitmap printable = BitmapUtils.prepareForPrint(job.bitmap);
					this.holder = printable;
					this.output = encodeRaster(printable);
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				}
				case 29: {
					int connectType = PrintManager.connectType;
					LogUtils.info("IminPrintUtilsTH",
							"接收到要打印的文字 bitmaps.size()=== 77373r6r6r6  connectType==     " + connectType + "   0");
					Bitmap bitmap = TextRenderer.render(connectType, job.text);
					// A null bitmap skips prepareTextImage but still reaches encodeRasterAlt,
					// where getWidth throws; the catch below prints it and the job is still
					// removed.
					if (bitmap != null)
						bitmap = ImageUtils.prepareTextImage(bitmap);
					this.holder = bitmap;
					this.output = encodeRasterAlt(bitmap);
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				}
				case 30: {
					Bitmap bitmap = PrintManager.createTextImage(job.text);
					this.holder = bitmap;
					this.output = encodeRasterAlt(bitmap);
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				}
				case 31:
				case 32: {
					// The renderer is initialised again for each such job before rendering with
					// the first stored template.
					TextRenderer.init();
					Bitmap bitmap = TextRenderer.renderWithTemplate(PrintManager.connectType,
							TemplateStore.templates.get(0), job.text);
					if (bitmap != null)
						bitmap = ImageUtils.prepareTextImage(bitmap);
					this.holder = bitmap;
					this.output = encodeRasterAlt(bitmap);
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				}
				case 33: {
					this.holder = job.bitmap;
					Bitmap printable = BitmapUtils.prepareForPrint(job.bitmap);
					this.holder = printable;
					this.output = encodeRasterDefault(printable);
					// Queued on sendQueue as a bitmap item with no callback instead of going
					// through sendData.
					SendItem item = new SendItem();
					item.enabled = true;
					item.isBitmap = true;
					item.data = (byte[]) this.output;
					item.callback = null;
					PrintManager.sendQueue.offer(item);
					break;
				}
				case 34:
				case 35: {
					Bitmap image = ImageUtils.prepareImage(job.bitmap);
					this.holder = image;
					this.output = encodeDithered(image);
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				}
				case 36: {
					Bitmap image = ImageUtils.prepareImage(job.bitmap);
					this.holder = image;
					Bitmap printable = BitmapUtils.prepareForPrint(image);
					this.holder = printable;
					this.output = encodeRaster(printable);
					PrintManager.getInstance().sendData((byte[]) this.output);
					break;
				}
				case 80:
				case 81:
					// Sends job.data through sendWithCallback along with a zero-filled array of
					// length 5 and a callback that holds the job.
					PrintManager.getInstance().sendWithCallback(new byte[5], job.data, new JobCallback(5, job));
					break;
				case 82:
					// Same as above, with a zero-filled array of length 19 and a CommandCallback
					// that holds the job.
					PrintManager.getInstance().sendWithCallback(new byte[19], job.data, new CommandCallback(1, job));
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after the catch, so a job whose case failed is still removed and cannot block the
		// head of the queue.
		JobQueue.jobs.remove(job);
		this.busy = false;
		return (byte[]) this.output;
	}

	/**
	 * Executor mode: run only hands this object to the executor.
	 */
	public PrinterThread(PrintBuffer buffer, SerialExecutor executor) {
        this.kind = 0;
		this.output = buffer;
		this.busy = false;
		this.holder = executor;
	}

	/**
	 * Polling mode: run loops over JobQueue.jobs on the calling thread.
	 */
	public PrinterThread() {
        this.kind = 1;
		this.busy = false;
		this.output = new byte[0];
	}
}
