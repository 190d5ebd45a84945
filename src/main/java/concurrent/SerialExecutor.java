/*
 * Wraps a single-thread executor whose one daemon thread runs every task in the order given, so
 * tasks never overlap and the thread does not keep the JVM from exiting.
 */
package concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs its tasks one at a time, in the order given, on a thread of its own. */
public class SerialExecutor implements Executor {
	private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
		Thread t = new Thread(task, "SerialExecutor");
		t.setDaemon(true);
		return t;
	});

	@Override
	public void execute(Runnable task) {
		thread.execute(task);
	}
}
