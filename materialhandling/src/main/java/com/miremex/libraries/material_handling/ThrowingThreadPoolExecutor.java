/*
 * Fixed-size pool that rethrows any exception a task ended with, wrapped in RuntimeException, from
 * the worker thread.
 */
package com.miremex.libraries.material_handling;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ThrowingThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Equal core and maximum sizes with an unbounded queue: extra tasks wait rather than add
     * threads.
     */
    ThrowingThreadPoolExecutor(int size) {
        super(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if(t != null) {
            throw new RuntimeException(t);
        }
    }
}
