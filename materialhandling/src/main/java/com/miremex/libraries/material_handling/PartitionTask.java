/*
 * Splits one shared collection among threadCount tasks, each taking a contiguous slice chosen by
 * its own index, and feeds each item in that slice to process. getItems is called again on every
 * call and every isIdle check. Callers must pass positive threadCount and batchSize, or the
 * integer division throws.
 */
package com.miremex.libraries.material_handling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Helper class used by some parallel processes.
 */
abstract class PartitionTask<E> implements Callable<Object>{
	
	private final int threadCount;
	private final int threadIndex;
	private final int batchSize;

	PartitionTask(int threadCount, int threadIndex, int batchSize) {
		this.threadCount = threadCount;
		this.threadIndex = threadIndex;
		this.batchSize = batchSize;
	}

	protected abstract Collection<? extends E> getItems();
	
	protected abstract void process(E item);
	
	@Override
	public Object call() throws Exception {
		int offset = 0;
		int length = 0;
		final Collection<? extends E> items = getItems();
		// With 100 items, 4 threads and batch 10, 100/40 is 2, so thread 1 gets offset 25 and
		// length 25. With 25 items, threads 0 to 2 get 10, 10 and 5 items, and thread 3 gets none.
		if (items.size() / (threadCount * batchSize) >= 1) { // enough items to split among all threads
			offset = items.size() * threadIndex / threadCount;
			length = items.size() * (threadIndex + 1) / threadCount - offset;
		} else if (threadIndex * batchSize <= items.size()) { // otherwise items are taken in batches
			offset = threadIndex * batchSize;
			if (offset + batchSize > items.size()) {
				length = items.size() - offset;
			} else {
				length = batchSize;
			}
		}
		// A Collection has no index access, so the iterator skips offset items before processing.
		final Iterator<? extends E> iterator = items.iterator();
		for (int i = 0; i < offset; i++) {
			iterator.next();
		}
		for (int i = 0; i < length; i++) {
			process(iterator.next());
		}
		return null;
	}
	
	boolean isIdle() {
		// Repeats the slicing test from call and reports idle only when this index starts past the
		// end.
		if (getItems().size() / (threadCount * batchSize) >= 1) {
			return false;
		} else if (threadIndex * batchSize > getItems().size()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds one task per index; all of them share the same supplier and processor.
	 */
	static <E> List<PartitionTask<E>> split(int threadCount, int batchSize, Supplier<Collection<? extends E>> items, Consumer<E> processor) {
		List<PartitionTask<E>> split = new ArrayList<>(threadCount);
		for (int i = 0; i < threadCount; i++) {
			split.add(new PartitionTask<E>(threadCount, i, batchSize) {
				@Override
				protected Collection<? extends E> getItems() {
					return items.get();
				}
				@Override
				protected void process(E item) {
					processor.accept(item);
				}
			});
		}
		return split;
	}
	
}
