package mnv.io.concurrent;

import mnv.io.config.ServerSettings;

/**
 * Helpers for running work on JDK virtual threads.
 */
public final class VirtualThreadExecutor {

	private VirtualThreadExecutor() {
	}

	/**
	 * Run work on a named virtual thread when {@code server.virtual-thread=true},
	 * otherwise run it on the calling thread.
	 *
	 * @param threadName descriptive thread name
	 * @param task       work to run
	 */
	public static void run(String threadName, Runnable task) {
		// When enabled this returns at once and exceptions stay on the new thread; otherwise the
		// caller blocks and sees them.
		if (ServerSettings.virtualThreadEnabled()) {
			Thread.ofVirtual().name(threadName).start(task);
		}
		else {
			task.run();
		}
	}
}
