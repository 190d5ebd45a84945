/*
 * Runs one step for a kind-0 PrinterThread on its executor: kind 19 sends the bytes gathered in
 * the thread's PrintBuffer, and any other kind does nothing.
 */
package task;

import manager.PrintManager;
import printer.PrintBuffer;
import printer.PrinterThread;

/** A task that a kind-0 PrinterThread hands to its SerialExecutor. */
public class ExecutorTask implements Runnable {
	public final int kind;
	public final PrinterThread thread;

	public ExecutorTask(int kind, PrinterThread thread) {
		this.kind = kind;
		this.thread = thread;
	}

	@Override
	public void run() {
		try {
			switch (kind) {
			case 19:
				// The kind-0 thread holds its PrintBuffer in output.
				PrintManager.getInstance().sendData(((PrintBuffer) thread.output).toByteArray());
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// A failed send is only printed; nothing reports it to the caller.
			e.printStackTrace();
		}
	}
}
