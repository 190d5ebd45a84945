/*
 * Tests PrinterThread over a real loopback socket to StandInPrinter, comparing the bytes received
 * with expected commands or with rasters decoded back to text. One printer, connection and worker
 * serve every test, so format state carries over and most tests begin with job 10. print appends a
 * marker job and waits for it, which separates one batch's bytes from the next.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import concurrent.SerialExecutor;
import manager.PrintManager;
import model.PrintJob;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import queue.JobQueue;

@RunWith(RobolectricTestRunner.class)
public class PrinterThreadTest {
	/**
	 * print appends this as a type-3 job; once the received bytes end with it, every earlier job
	 * of the batch has been sent, given that the worker sends jobs in queue order.
	 */
	private static final byte[] END = "<END>".getBytes();
	private static final String TEXT = "Ab\nCd";
	private static StandInPrinter printer;

	@Before
	public void start() throws Exception {
		PrintManager.paperWidth = 384;
		// Only the first test builds the printer and worker; a second connect would replace the
		// shared socket.
		if (printer != null)
			return;
		printer = new StandInPrinter();
		PrintManager.getInstance().connect("127.0.0.1", printer.port());
		Thread worker = new Thread(new PrinterThread());
		worker.setDaemon(true);
		worker.start();
	}

	static PrintJob job(int type, int intValue) {
		PrintJob job = new PrintJob();
		job.type = type;
		job.intValue = job.alignment = intValue;
		return job;
	}

	static PrintJob job(int type, byte... data) {
		PrintJob job = job(type, 0);
		job.data = data;
		return job;
	}

	static PrintJob job(int type, float value) {
		PrintJob job = job(type, 0);
		job.floatValue = value;
		return job;
	}

	static PrintJob job(int type, String text) {
		PrintJob job = job(type, 0);
		job.text = text;
		return job;
	}

	static PrintJob job(int type, Bitmap... bitmaps) {
		PrintJob job = job(type, 0);
		job.bitmap = bitmaps[0];
		job.bitmaps = Arrays.asList(bitmaps);
		return job;
	}

	static PrintJob typeface(Typeface typeface) {
		PrintJob job = job(6, 0);
		job.typeface = typeface;
		return job;
	}

	/** Queues the jobs and returns what the printer got for them. */
	static byte[] print(PrintJob... jobs) throws InterruptedException {
		int start = printer.received().length;
		JobQueue.jobs.addAll(Arrays.asList(jobs));
		JobQueue.jobs.add(job(3, END));
		// Waits for at least the marker's length, then for one more byte at a time until the tail
		// equals END.
		byte[] all = awaitBytes(start, END.length);
		while (!Arrays.equals(all, all.length - END.length, all.length, END, 0, END.length))
			all = awaitBytes(start, all.length - start + 1);
		return Arrays.copyOfRange(all, start, all.length - END.length);
	}

	static byte[] awaitBytes(int start, int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		byte[] all;
		while ((all = printer.received()).length < start + count) {
			assertTrue("printer got no more bytes", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
		return all;
	}

	/** A 16x2 bitmap, its left half black, and the GS v 0 raster of it. */
	static final int[] HALF_BLACK = new int[32];
	static {
		for (int i = 0; i < 32; i++)
			HALF_BLACK[i] = i % 16 < 8 ? Color.BLACK : Color.WHITE;
	}
	/**
	 * GS v 0 and its mode byte, then width 2 bytes and height 2 rows, each low byte first, then
	 * per row 0xFF for eight black dots and 0 for eight white ones.
	 */
	static final byte[] HALF_BLACK_RASTER = { 29, 118, 48, 0, 2, 0, 2, 0, -1, 0, -1, 0 };

	static Bitmap bitmap(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	static String decode(byte[] raster) throws Exception {
		// The width field counts bytes, so 8 times it gives dots: 15, 0 gives 120.
		int width = 8 * (raster[4] & 255 | (raster[5] & 255) << 8);
		int height = raster[6] & 255 | (raster[7] & 255) << 8;
		int[] pixels = new int[width * height];
		// Pixel i is bit 7 - i % 8 of data byte i / 8, the high-bit-first order of toRasterData;
		// this holds because the width is a whole number of bytes.
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (raster[8 + i / 8] >> (7 - i % 8) & 1) == 1 ? Color.BLACK : Color.WHITE;
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)))).getText();
	}

	@Test
	public void commandsReachThePrinter() throws Exception {
		// Job 1 must give ESC @, job 3 its bytes unchanged, job 9 a line feed and job 14 ESC 3
		// with 30.
		assertArrayEquals(new byte[] { 27, 64, 1, 2, 3, 10, 27, 51, 30 },
				print(job(1, 0), job(3, (byte) 1, (byte) 2, (byte) 3), job(9, 0), job(14, 30)));
	}

	@Test
	public void settingsAreStoredAndPaperWidthScalesLaterImages() throws Exception {
		// A width of 200 scales the 400x100 image to 200x50, so the header reads 25 bytes across
		// and 50 rows.
		byte[] raster = print(job(12, 2), job(13, 200), job(27, bitmap(400, 100, Color.BLACK)));
		assertEquals(2, PrintManager.connectType);
		assertArrayEquals(new byte[] { 29, 118, 48, 0, 25, 0, 50, 0 }, Arrays.copyOf(raster, 8));
	}

	@Test
	public void formatJobsShowInTextOfJobs29And30() throws Exception {
		byte[] plain = print(job(10, 0), job(30, TEXT));
		assertTrue(plain.length > 8);
		PrintJob[] formats = { job(4, 1), job(5, 40), typeface(Typeface.MONOSPACE), job(7, Typeface.BOLD),
				job(8, 2f), job(11, 0.5f) };
		// Each format must change the type-30 image, and type 29 right after must draw the same
		// image, showing that both read the current format.
		for (PrintJob format : formats) {
			byte[] styled = print(job(10, 0), format, job(30, TEXT));
			assertFalse("job " + format.type, Arrays.equals(plain, styled));
			assertArrayEquals("job " + format.type, styled, print(job(29, TEXT)));
		}
		assertArrayEquals(plain, print(job(10, 0), job(30, TEXT)));
	}

	@Test
	public void formatRules() throws Exception {
		byte[] right = print(job(10, 0), job(4, 2), job(30, TEXT));
		assertArrayEquals("alignment 5 keeps the current one", right, print(job(4, 5), job(30, TEXT)));
		// Spacing 0 or below and a null typeface must each fall back to the default look.
		byte[] plain = print(job(10, 0), job(30, TEXT));
		assertArrayEquals("spacing 0 is 1.0", plain, print(job(8, 0f), job(30, TEXT)));
		assertArrayEquals("spacing below 0 is 1.0", plain, print(job(8, -2f), job(30, TEXT)));
		assertArrayEquals("null typeface is the default", plain,
				print(typeface(Typeface.MONOSPACE), typeface(null), job(30, TEXT)));
	}

	@Test
	public void templateJobsUseTheStoredFormat() throws Exception {
		byte[] plain = print(job(10, 0), job(30, TEXT));
		// Type 31 must ignore the size and alignment set just before, and draw in the stored
		// template's format.
		assertArrayEquals(plain, print(job(5, 40), job(4, 2), job(31, TEXT)));
		assertArrayEquals(plain, print(job(32, TEXT)));
	}

	@Test
	public void columnsPrintAsRasterAndAsText() throws Exception {
		PrintJob columns = job(15, 0);
		columns.columnTexts = new String[] { "AB", "CD" };
		columns.columnWidths = new int[] { 1, 1 };
		columns.columnAligns = new int[] { 0, 2 };
		columns.columnSizes = new int[] { 24, 24 };
		byte[] raster = print(job(10, 0), columns);
		assertEquals(48, raster[4]);
		boolean left = false, middle = false, right = false;
		// In each 48-byte row, ink must lie in the first or last 4 bytes and none in bytes 9 to
		// 39, so each text sits at its column's outer edge.
		for (int i = 8; i < raster.length; i++) {
			int column = (i - 8) % 48;
			left |= column < 4 && raster[i] != 0;
			middle |= column > 8 && column < 40 && raster[i] != 0;
			right |= column > 43 && raster[i] != 0;
		}
		assertTrue(left && right && !middle);
		// As printer text, 384 / 12 / 2 gives 16 characters a column: "left" gets 12 spaces and
		// the second text is cut after 16.
		columns.type = 18;
		columns.columnTexts = new String[] { "left", "a right column cut" };
		assertEquals("left            a right column c\n", new String(print(columns)));
	}

	@Test
	public void codesDecodeBackToTheirText() throws Exception {
		PrintJob qr = job(16, "hello 123");
		qr.intValue = 4;
		byte[] raster = print(qr);
		// 21 modules plus 4 quiet ones on each side make 29; times 4 dots that is 116, rounded up
		// to 15 bytes.
		assertEquals("4 dots a module of 21 and 8 quiet ones", 15, raster[4]);
		assertEquals("hello 123", decode(raster));
		PrintJob barcode = job(17, "ABC-123");
		barcode.intValue = 60;
		raster = print(barcode);
		assertEquals(60, raster[6]);
		assertEquals("ABC-123", decode(raster));
	}

	@Test
	public void imagesReachThePrinter() throws Exception {
		Bitmap image = Bitmap.createBitmap(HALF_BLACK, 16, 2, Bitmap.Config.ARGB_8888);
		for (int type : new int[] { 21, 23, 254, 36, 26, 27, 28, 34, 35 })
			assertArrayEquals("job " + type, HALF_BLACK_RASTER, print(job(type, image)));
		byte[] twice = Arrays.copyOf(HALF_BLACK_RASTER, 24);
		System.arraycopy(HALF_BLACK_RASTER, 0, twice, 12, 12);
		assertArrayEquals(twice, print(job(22, image, image)));
		assertArrayEquals(twice, print(job(24, image, image)));
		// Job 33 is checked by waiting for 12 new bytes, which the drain thread started by connect
		// sends within about 20 ms.
		int start = printer.received().length;
		JobQueue.jobs.add(job(33, image));
		assertArrayEquals("job 33 on sendQueue", HALF_BLACK_RASTER,
				Arrays.copyOfRange(awaitBytes(start, 12), start, start + 12));
		byte[] transparent = print(job(27, bitmap(16, 2, Color.TRANSPARENT)));
		assertArrayEquals("transparent prints white", new byte[4], Arrays.copyOfRange(transparent, 8, 12));
	}

	@Test
	public void statusQueriesHandTheReplyToTheListener() throws Exception {
		AtomicReference<byte[]> reply = new AtomicReference<>();
		byte[] status = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
		for (int type : new int[] { 80, 82 }) {
			PrintJob query = job(type, (byte) 16, (byte) 4, (byte) 1);
			query.listener = reply::set;
			// The test expects type 80 to read a 5-byte reply and type 82 a 19-byte one.
			int length = type == 80 ? 5 : 19;
			printer.queueReply(Arrays.copyOf(status, length));
			assertArrayEquals(query.data, print(query));
			// The test relies on the listener running before the marker is sent, so reply is
			// already set when print returns.
			assertArrayEquals(Arrays.copyOf(status, length), reply.get());
		}
	}

	@Test
	public void kindZeroSendsTheBufferOnTheExecutor() throws Exception {
		PrintBuffer buffer = new PrintBuffer();
		buffer.write(new byte[] { 27, 64, 65, 10 });
		int start = printer.received().length;
		// run is called on the test thread while the send happens on the executor's thread, so the
		// test waits for the bytes.
		new PrinterThread(buffer, new SerialExecutor()).run();
		assertArrayEquals(buffer.toByteArray(), Arrays.copyOfRange(awaitBytes(start, 4), start, start + 4));
	}

	@Test
	public void aJobThatThrowsIsDroppedAndTheNextPrints() throws Exception {
		// Empty text makes createTextImage return null; that job must be dropped without stopping
		// the worker, so only 7, 8 arrive.
		assertArrayEquals(new byte[] { 7, 8 }, print(job(29, ""), job(3, (byte) 7, (byte) 8)));
	}

	@Test
	public void encodersScaleToThePaperAndPadTheLastByte() throws Exception {
		List<Function<Bitmap, byte[]>> encoders = List.of(PrinterThread::encodeRaster,
				PrinterThread::encodeRasterDefault, PrinterThread::encodeRasterAlt, PrinterThread::encodeThreshold,
				PrinterThread::encodeDithered);
		PrintManager.paperWidth = 380;
		for (Function<Bitmap, byte[]> encoder : encoders) {
			// 576 wide on 380: the expected 48 bytes and 200 rows mean an image 384 dots wide, 380
			// rounded up to whole bytes, with its height scaled by the same 2/3.
			byte[] scaled = encoder.apply(bitmap(576, 300, Color.BLACK));
			assertArrayEquals(new byte[] { 48, 0, (byte) 200, 0 }, Arrays.copyOfRange(scaled, 4, 8));
			// A 20-dot row narrower than the paper stays unscaled: 3 bytes, the last holding 4
			// dots and 4 zero bits, with -16 as 0xF0.
			assertArrayEquals(new byte[] { 29, 118, 48, 0, 3, 0, 1, 0, -1, -1, -16 },
					encoder.apply(bitmap(20, 1, Color.BLACK)));
		}
	}

	@Test
	public void encodersThresholdsAndDithering() throws Exception {
		// Grey 110 lies between the thresholds the labels name, 98 and 118, so only encodeRaster
		// marks it.
		Bitmap grey110 = bitmap(8, 1, Color.rgb(110, 110, 110));
		assertEquals("118 for images", -1, PrinterThread.encodeRaster(grey110)[8]);
		assertEquals("98 for text and codes", 0, PrinterThread.encodeRasterAlt(grey110)[8]);
		assertEquals("any but white", -1, PrinterThread.encodeThreshold(bitmap(8, 1, 0xFFFEFEFE))[8]);
		// Half grey over 256 dots should dither to about 128 dots; the test accepts 97 to 159.
		byte[] dithered = PrinterThread.encodeDithered(bitmap(16, 16, Color.rgb(128, 128, 128)));
		int dots = 0;
		for (int i = 8; i < dithered.length; i++)
			dots += Integer.bitCount(dithered[i] & 255);
		assertTrue("half grey gives about half the dots: " + dots, dots > 96 && dots < 160);
	}
}
