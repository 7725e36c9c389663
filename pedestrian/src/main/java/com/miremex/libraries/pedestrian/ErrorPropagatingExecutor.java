/*
 * Runs tasks on a fixed pool of the given number of threads with an unbounded queue, rethrowing
 * any task failure from afterExecute wrapped in a RuntimeException.
 */
package com.miremex.libraries.pedestrian;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ErrorPropagatingExecutor extends ThreadPoolExecutor {

	ErrorPropagatingExecutor(int power) {
		super(power, power, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
	}

	/**
	 * Rethrows the failure of a task.
	 */
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		if (t != null) {
			throw new RuntimeException(t);
		}
	}
}
