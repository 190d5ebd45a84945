/*
 * Wraps a job with an int kind; onReply passes the printer's reply to the job's listener and drops
 * it when there is none.
 */
package callback;

import model.PrintJob;

/** Hands the printer's reply to a job to the job's listener. */
public class JobCallback {
	public final int kind;
	public final PrintJob job;

	public JobCallback(int kind, PrintJob job) {
		this.kind = kind;
		this.job = job;
	}

	public void onReply(byte[] reply) {
		if (job.listener != null)
			job.listener.accept(reply);
	}
}
