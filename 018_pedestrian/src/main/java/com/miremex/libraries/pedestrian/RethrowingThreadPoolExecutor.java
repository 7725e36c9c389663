/*
 * Fixed-size thread pool with an unbounded queue that wraps any exception a task throws and
 * rethrows it on the worker thread once the task is done.
 */
package com.miremex.libraries.pedestrian;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Пул потоков фиксированного размера, пробрасывающий исключения задач. */
class RethrowingThreadPoolExecutor extends ThreadPoolExecutor {

    RethrowingThreadPoolExecutor(int threads) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    protected void afterExecute(Runnable task, Throwable th) {
        super.afterExecute(task, th);
        // Tasks sent through submit keep their exceptions in the Future, so th is null here and
        // nothing is rethrown for them.
        if(th != null) {
            throw new RuntimeException( th );
        }
    }
}
