/*
 * Each job is added to JobQueue.jobs on its own. The test waits until the worker has taken the job
 * and sleeps 100 ms more. It then prints how many bytes StandInPrinter gained and the first 16 of
 * them in hex.
 */
package printer;

import java.util.Arrays;

import android.graphics.Bitmap;
import android.graphics.Color;

import manager.PrintManager;
import model.PrintJob;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import queue.JobQueue;

/**
 * The example: a caller's part, run under Robolectric by `mvn -q test -Dtest=PrintExample`. It
 * connects to the stand-in printer, starts the worker, queues a few jobs and prints what the
 * printer got for each, and the reply to the status query.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
	@Test
	public void run() throws Exception {
		StandInPrinter printer = new StandInPrinter();
		// Connect comes before the worker starts, so its first send finds an open socket.
		PrintManager.getInstance().connect("127.0.0.1", printer.port());
		Thread worker = new Thread(new PrinterThread());
		worker.setDaemon(true);
		worker.start();

		Bitmap logo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		logo.eraseColor(Color.BLACK);
		PrintJob[] jobs = new PrintJob[5];
		for (int i = 0; i < jobs.length; i++)
			jobs[i] = new PrintJob();
		// Job 13 carries the paper width, 384 dots, before anything is drawn.
		jobs[0].type = 13;
		jobs[0].intValue = 384;
		jobs[1].type = 29;
		jobs[1].text = "Hello, printer";
		jobs[2].type = 16;
		jobs[2].intValue = 4;
		jobs[2].text = "https://example.com";
		jobs[3].type = 21;
		jobs[3].bitmap = logo;
		jobs[4].type = 80;
		jobs[4].data = new byte[] { 16, 4, 1 };
		jobs[4].listener = reply -> System.out.println("status reply: " + hex(reply));
		// Queued early: StandInPrinter sends queued replies as soon as any bytes arrive, so this
		// reply waits in the socket until job 80 reads its five bytes.
		printer.queueReply(new byte[] { 18, 0, 0, 0, 0 });

		for (PrintJob job : jobs) {
			int before = printer.received().length;
			JobQueue.jobs.add(job);
			while (!JobQueue.jobs.isEmpty())
				Thread.sleep(10);
			// An empty queue only shows that the job was taken, not that it was sent, hence the
			// extra wait.
			Thread.sleep(100);
			byte[] got = printer.received();
			System.out.println("job " + job.type + ": printer got " + (got.length - before) + " bytes: "
					+ hex(Arrays.copyOfRange(got, before, Math.min(got.length, before + 16))));
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		// %02X on a byte prints it unsigned, so -1 shows as FF.
		for (byte b : bytes)
			text.append(String.format("%02X ", b));
		return text.toString();
	}
}
