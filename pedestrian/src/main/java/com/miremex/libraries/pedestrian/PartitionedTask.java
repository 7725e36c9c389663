package com.miremex.libraries.pedestrian;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A definition of a callable unit of work that is split by objects that are processed.
 *
 */
abstract class PartitionedTask<E> implements Callable<Object>
{
	private final int workerCount;
	private final int workerIndex;
	private final int batchSize;

	/**
	 * workerCount and batchSize must be positive because their product is a divisor. workerIndex
	 * runs from 0 to workerCount - 1.
	 */
	PartitionedTask(int workerCount, int workerIndex, int batchSize)
	{
		this.workerCount = workerCount;
		this.workerIndex = workerIndex;
		this.batchSize = batchSize;
	}

	protected abstract Collection<? extends E> getItems();
	protected abstract void processItem(E item);

	@Override
	public Object call() throws Exception
	{
		int start = 0;
		int fragmentSize = 0;
		Collection<? extends E> tasks = getItems();
		// Enough items for every worker to get at least a full batch:
		// the items are split into workerCount nearly equal fragments, one per worker.
		if (tasks.size() / (workerCount * batchSize) >= 1)
		{
			// With 10 items, 2 workers and a batch of 3, 10 / 6 = 1, so worker 0 takes items 0-4
			// and worker 1 takes items 5-9.
			start = tasks.size() * workerIndex / workerCount;
			fragmentSize = tasks.size() * (workerIndex + 1) / workerCount - start;
		}
		// Otherwise each worker takes at most batchSize items, starting at workerIndex * batchSize.
		else if(workerIndex * batchSize <= tasks.size())
		{
			// With 5 items, 2 workers and a batch of 3, worker 0 takes items 0-2 and worker 1
			// takes items 3-4. A third worker would start at 6 and take none.
			start = workerIndex * batchSize;
			fragmentSize = (start+batchSize > tasks.size()) ? tasks.size() - start : batchSize;
		}

		Iterator<? extends E> taskIterator = tasks.iterator();
		for(int skip = 0; skip < start; skip++)
		{
			taskIterator.next();
		}
		for(int i = 0; i < fragmentSize; i++)
		{
			E task = taskIterator.next();
			processItem(task);
		}
		return null;
	}

	/**
	 * @return true if current worker does not contain any useful work to process.
	 */
	boolean isIdle()
	{
		if (getItems().size()/(workerCount*batchSize) >= 1)
			return false;
		
		if (workerIndex * batchSize > getItems().size()) 
			return true;
		
		return false;
	}
	
	static <E> List<PartitionedTask<E>> partition(
			int threadCount,
			int batchSize,
			Supplier<Collection<? extends E>> itemsSupplier,
			Consumer<E> itemProcessor)
	{
		// Each task calls the supplier on its own, so it must return the same items in the same
		// order every time to keep fragments from overlapping.
		List<PartitionedTask<E>> tasks = new ArrayList<PartitionedTask<E>>(threadCount);
		for (int i=0; i<threadCount; i++)
		{
			tasks.add(new PartitionedTask<E>(threadCount, i, batchSize)
			{
				@Override
				protected Collection<? extends E> getItems()
				{
					return itemsSupplier.get();
				}
				@Override
				protected void processItem(E item)
				{
					itemProcessor.accept(item);
				}
			});
		}
		return tasks;
	}

}
