package mnv.io.concurrent;

import io.vertx.core.Future;

/**
 * Helpers for awaiting Vert.x {@link Future} results.
 */
public final class Await {

	private Await() {
	}

	/**
	 * Wait for a Vert.x future and return its result.
	 *
	 * @param future source future
	 * @param <T>    success value type
	 * @return resolved value
	 */
	public static <T> T await(Future<T> future) {
		// Blocks until the future completes; handlers rely on it only when
		// server.virtual-thread=true.
		return future.await();
	}
}
