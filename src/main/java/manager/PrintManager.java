/*
 * Holds the one shared printer connection and the current text format, and draws text, columns, QR
 * codes and barcodes as white bitmaps paperWidth dots wide. Callers call connect on the singleton
 * before any send. Every send then goes through sendData, which first drains sendQueue, so queued
 * items reach the printer ahead of the new bytes. sendWithCallback adds a blocking read of a
 * fixed-length reply under the same lock.
 */
package manager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import callback.JobCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import model.SendItem;
import template.TextTemplate;

/**
 * The printer connection, a plain TCP socket that takes raw ESC/POS, and the text format and
 * drawing that the print jobs use.
 */
public class PrintManager {
	/** Printer width in dots: text is drawn across it and wider images are scaled down to it. */
	public static int paperWidth;
	public static int connectType;
	/** Bytes sent in order before any later send; a thread of connect's sends them too. */
	public static final Queue<SendItem> sendQueue = new ConcurrentLinkedQueue<>();

	private static PrintManager instance;

	public Layout.Alignment alignment;
	public Typeface typeface;
	public int typefaceStyle;
	public TextPaint textPaint;
	public float lineSpacing;

	private Socket socket;
	private OutputStream out;
	private DataInputStream in;
	private Thread sender;

	private PrintManager() {
		resetFormat();
	}

	public static synchronized PrintManager getInstance() {
		if (instance == null)
			instance = new PrintManager();
		return instance;
	}

	/** Opens the connection to the printer at host and port, in place of any earlier one. */
	public synchronized void connect(String host, int port) throws IOException {
		// A second connect closes the old socket first and then replaces out and in, so later
		// sends go to the new host.
		if (socket != null)
			socket.close();
		socket = new Socket(host, port);
		out = socket.getOutputStream();
		in = new DataInputStream(socket.getInputStream());
		// Only one drain thread is ever started; after a reconnect it keeps running and reaches
		// the new stream through sendData.
		if (sender == null) {
			sender = new Thread(() -> {
				while (true) {
					try {
						// Every 20 ms a non-empty sendQueue is flushed by sending zero extra
						// bytes; sendData's lock keeps this from interleaving with a caller's
						// send.
						Thread.sleep(20L);
						if (!sendQueue.isEmpty())
							sendData(new byte[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, "PrintManager.sendQueue");
			sender.setDaemon(true);
			sender.start();
		}
	}

	/** Sends what waits on sendQueue, then data. */
	public synchronized void sendData(byte[] data) throws IOException {
		for (SendItem item; (item = sendQueue.poll()) != null;)
			if (item.enabled)
				out.write(item.data);
		out.write(data);
		out.flush();
	}

	/** Sends data, reads the printer's reply to fill reply, and hands it to callback. */
	public synchronized void sendWithCallback(byte[] reply, byte[] data, JobCallback callback) throws IOException {
		sendData(data);
		// The length of reply decides how many bytes are read. readFully blocks until all of them
		// arrive, or throws EOFException if the stream ends, and the lock stays held so no other
		// send slips between request and reply.
		in.readFully(reply);
		callback.onReply(reply);
	}

	public void setTextSize(int size) {
		textPaint.setTextSize(size);
	}

	public void setLetterSpacing(float spacing) {
		textPaint.setLetterSpacing(spacing);
	}

	/** ESC 3 n: the printer's line height in dots. */
	public void setLineHeight(int height) throws IOException {
		// height is cast to one byte, so 256 sends 0 and 300 sends 44.
		sendData(new byte[] { 27, 51, (byte) height });
	}

	public void newLine() throws IOException {
		sendData(new byte[] { 10 });
	}

	public void resetFormat() {
		TextTemplate format = new TextTemplate();
		alignment = format.alignment;
		typeface = Typeface.DEFAULT;
		typefaceStyle = Typeface.NORMAL;
		textPaint = format.textPaint;
		lineSpacing = format.lineSpacing;
	}

	/** The text in the current format, paperWidth wide; null for empty text. */
	public static Bitmap createTextImage(String text) {
		PrintManager manager = getInstance();
		return createTextImage(text, manager.textPaint, manager.alignment, manager.lineSpacing);
	}

	public static Bitmap createTextImage(String text, TextPaint paint, Layout.Alignment alignment, float lineSpacing) {
		// Null or empty text gives null, so callers must check the result before drawing or
		// encoding it.
		if (text == null || text.isEmpty())
			return null;
		return draw(layout(text, paint, paperWidth, alignment, lineSpacing));
	}

	/**
	 * Columns side by side: widths are shares of the paper width, aligns as job type 4 takes them,
	 * sizes the text sizes.
	 */
	public Bitmap createColumnsBitmap(String[] texts, int[] widths, int[] aligns, int[] sizes) {
		// widths are relative shares: {1, 1} on 384 dots gives 192 each. They must not add up to
		// 0, since the division below would throw.
		int total = 0;
		for (int width : widths)
			total += width;
		StaticLayout[] layouts = new StaticLayout[texts.length];
		for (int i = 0; i < texts.length; i++) {
			TextPaint paint = new TextPaint(textPaint);
			paint.setTextSize(sizes[i]);
			// In left-to-right text, codes 0, 1 and 2 give left, centre and right; any other code
			// keeps the current alignment.
			Layout.Alignment align = aligns[i] == 0 ? Layout.Alignment.ALIGN_NORMAL
					: aligns[i] == 1 ? Layout.Alignment.ALIGN_CENTER
					: aligns[i] == 2 ? Layout.Alignment.ALIGN_OPPOSITE : alignment;
			// Integer division may leave dots unused at the right: widths {1, 2} on 385 dots give
			// 128 and 256.
			layouts[i] = layout(texts[i], paint, paperWidth * widths[i] / total, align, lineSpacing);
		}
		return draw(layouts);
	}

	private static StaticLayout layout(String text, TextPaint paint, int width, Layout.Alignment alignment,
			float lineSpacing) {
		return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).setAlignment(alignment)
				.setLineSpacing(0, lineSpacing).build();
	}

	/** The layouts side by side, left to right, on white paperWidth wide. */
	private static Bitmap draw(StaticLayout... layouts) {
		int height = 0;
		for (StaticLayout layout : layouts)
			height = Math.max(height, layout.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(paperWidth, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (StaticLayout layout : layouts) {
			layout.draw(canvas);
			canvas.translate(layout.getWidth(), 0);
		}
		return bitmap;
	}

	/** A QR code of text, moduleSize dots to a module. */
	public Bitmap createQrCodeBitmap(int moduleSize, String text) throws WriterException {
		// Size 0 makes the writer return its smallest matrix, one pixel per module plus a 4-module
		// quiet zone on each side. Version 1 is then 29 pixels, and moduleSize 4 makes it 116
		// dots.
		return toBitmap(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0), moduleSize);
	}

	/** A CODE128 barcode of text, height dots high, its bars as wide as the paper allows. */
	public Bitmap createBarcodeBitmap(int height, String text) throws WriterException {
		// Asking for paperWidth lets Code128Writer widen the bars by the largest whole factor that
		// fits and centre the code, so scale stays 1.
		return toBitmap(new Code128Writer().encode(text, BarcodeFormat.CODE_128, paperWidth, height), 1);
	}

	private static Bitmap toBitmap(BitMatrix matrix, int scale) {
		int width = matrix.getWidth() * scale;
		int height = matrix.getHeight() * scale;
		int[] pixels = new int[width * height];
		// Each matrix cell becomes a scale-by-scale square; x / scale maps a pixel back to its
		// cell, so with scale 4 pixels 0 to 3 read cell 0.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				pixels[y * width + x] = matrix.get(x / scale, y / scale) ? Color.BLACK : Color.WHITE;
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * The texts as printer text: one line of equal columns in the 12-dot characters of the printer's
	 * font A, each cut or padded with spaces.
	 */
	public byte[] buildColumnsData(String[] texts) {
		// Characters per column: 384 dots / 12 / 2 texts gives 16; any remainder of dots is left
		// unused.
		int width = paperWidth / 12 / texts.length;
		StringBuilder line = new StringBuilder();
		for (String text : texts)
			line.append(String.format("%-" + width + "." + width + "s", text));
		return line.append('\n').toString().getBytes(Charset.forName("GBK"));
	}
}
