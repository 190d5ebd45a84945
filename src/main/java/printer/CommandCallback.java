/*
 * Only the constructor is defined, and it passes kind and job straight to JobCallback.
 */
package printer;

import callback.JobCallback;
import model.PrintJob;

/** The callback of job type 82; it hands the reply on as JobCallback does. */
public class CommandCallback extends JobCallback {
	public CommandCallback(int kind, PrintJob job) {
		super(kind, job);
	}
}
