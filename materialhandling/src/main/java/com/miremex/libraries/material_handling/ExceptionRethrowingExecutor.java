/*
 * Fixed-size thread pool with an unbounded queue. When a task throws during execution,
 * afterExecute rewraps the exception in a RuntimeException and throws it on the worker thread.
 */
package com.miremex.libraries.material_handling;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ExceptionRethrowingExecutor extends ThreadPoolExecutor {
	ExceptionRethrowingExecutor(int threads) {
		super(threads, threads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		if (t != null)
			throw new RuntimeException(t);
	}
}
