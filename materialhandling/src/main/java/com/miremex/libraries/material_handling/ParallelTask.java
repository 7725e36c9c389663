package com.miremex.libraries.material_handling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Defines a task to operate on collection in parallel way.
 *
 */
abstract class ParallelTask<E> implements Callable<Object> {
    /**
     * Total amount of worker threads to use in parallel iterations. The iteration process uses {@link #workerIndex}
     * absolute index of this task and total task amount to assign items to process for current task.
     */
    private final int workerCount;

    /**
     * Unique index of this task which is in range [0, {@link #workerCount}).
     */
    private final int workerIndex;

    /**
     * Minimum amount of items to process in parallel.
     */
    private final int batchSize;

    /**
     * Mandatory constructor for inheritors.
     *
     * @param workerCount amount of worker threads
     * @param workerIndex index of this worker
     * @param batchSize minimum amount of items to process in parallel
     */
    ParallelTask(final int workerCount, final int workerIndex, final int batchSize) {
        this.workerCount = workerCount;
        this.workerIndex = workerIndex;
        this.batchSize = batchSize;
    }

    /**
     * Returns the items to process in parallel.
     *
     * @return  the required items
     */
    protected abstract Collection<? extends E> getItems();

    /**
     * Processes particular item.
     *
     * @param item  the item to process
     */
    protected abstract void processItem(E item);

    @Override
    public Object call() throws Exception {
        // getItems is read once, so one call works on one snapshot of the supplier.
        final int beginIndex, count;
        final Collection<? extends E> items = getItems();

        // workerCount * batchSize must be non-zero, or the integer division throws
        // ArithmeticException.
        if (items.size() / (workerCount * batchSize) >= 1) {
            // compute index bounds to operate on the part of the items of this worker
            final int size = items.size();
            // Proportional split of the whole collection. Example: 10 items, 3 workers gives
            // [0,3), [3,6), [6,10).
            beginIndex = size * workerIndex / workerCount;
            count = size * (workerIndex + 1) / workerCount - beginIndex;
        }
        else if (workerIndex * batchSize <= items.size()) {
            // Fewer items than a full batch per worker: each worker takes one batch by index.
            // Example: 10 items, batch 4, 3 workers gives [0,4), [4,8), [8,10). A worker starting
            // exactly at the end gets 0 items.
            beginIndex = workerIndex * batchSize;
            if ((beginIndex + batchSize) > items.size()) {
                count = items.size() - beginIndex;
            }
            else {
                count = batchSize;
            }
        }
        else {
            // nothing to process for this worker
            beginIndex = 0;
            count = 0;
        }

        // iterate with precalculated bounds
        Iterator<? extends E> lanesIt = items.iterator();
        int i = 0;

        // iterate while not on the begin
        for (; i < beginIndex; i++) {
            lanesIt.next();
        }

        for (; i < (beginIndex + count); i++) {
            processItem(lanesIt.next());
        }

        return null;
    }

    /**
     * Checks whether this task in currently idle, i.e. has no items to process.
     *
     * @return true if this task is now idle
     */
    boolean isIdle() {
        // Mirrors the partition in call(), but reads getItems() afresh on each use.
        if (getItems().size() / (workerCount * batchSize) >= 1) {
            return false;
        }
        else if (workerIndex * batchSize > getItems().size()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Defines supplier of tasks to process.
     *
     * @param numThreads    number of worker threads
     * @param itemsToProcess    the minimum amount of items to process in parallel
     * @param items supplier of all items that need processing
     * @param processor called on each item - does the actual job
     * @return tasks set to execute for the current state
     */
    static <E> List<ParallelTask<E>> createTasks(final int numThreads, final int itemsToProcess,
            final Supplier<Collection<? extends E>> items, final Consumer<E> processor) {
        final List<ParallelTask<E>> tasks = new ArrayList<>(numThreads);

        for (int i = 0; i < numThreads; i++) {
            // Each task pulls items from the shared supplier itself when it runs; call() always
            // returns null.
            tasks.add(new ParallelTask<E>(numThreads, i, itemsToProcess) {
                @Override
                protected Collection<? extends E> getItems() {
                    return items.get();
                }

                @Override
                protected void processItem(E item) {
                    processor.accept(item);
                }
            });
        }

        return tasks;
    }

}
