/*
 * Static shared state: a lock-free queue that any thread can add to, and a debug switch read as an
 * int.
 */
package queue;

import java.util.concurrent.ConcurrentLinkedQueue;

import model.PrintJob;

/** The jobs that callers queue for the kind-1 PrinterThread. */
public class JobQueue {
	public static final ConcurrentLinkedQueue<PrintJob> jobs = new ConcurrentLinkedQueue<>();
	/** 1 logs each job as it starts. */
	public static int debugMode;
}
