package com.miremex.libraries.material_handling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Utility class to perform some task over one part of a collection.
 *
 * @param <E> item type.
 */
abstract class PartitionedTask<E> implements Callable<Object> {

    /**
     * parts is the task count, index runs from 0 to parts - 1, and stride is the chunk size used
     * when items are few. parts * stride must not be 0, or call throws ArithmeticException.
     */
    private final int parts;
    private final int index;
    private final int stride;

    PartitionedTask(int parts, int index, int stride) {
        this.parts = parts;
        this.index = index;
        this.stride = stride;
    }

    protected abstract Collection<? extends E> getItems();

    protected abstract void processItem(E item);

    @Override
    public Object call() throws Exception {
        int startFrom = 0;
        int len       = 0;
        Collection<? extends E> items = getItems();

        // With at least parts * stride items, the collection is split proportionally. Example: 10
        // items, 3 parts, stride 2 gives ranges 0..3, 3..6 and 6..10.
        if(items.size()  / (parts * stride) >= 1){
            startFrom =  ( items.size() * index ) / parts;
            len       =  ( items.size() * ( index + 1 )) / parts - startFrom;
        }
        else if(index * stride <= items.size()) {  // fewer items than parts * stride: take a chunk of stride items
            // Example: 5 items, 4 parts, stride 2 gives 0..2, 2..4 and 4..5. Index 3 starts at 6,
            // past the end, and processes nothing.
            startFrom = index * stride;
            if( startFrom + stride > items.size() ) // the last chunk may be shorter than stride
                len   =  items.size() - startFrom;
            else
                len   =  stride;
        }

        // The iterator is advanced linearly to startFrom. The collection must not change between
        // size() and iteration.
        Iterator<? extends E> iter = items.iterator();
        for (int i = 0; i < startFrom; i++) {
            iter.next();
        }
        for (int i = 0; i < len; i++) {
            processItem(iter.next());
        }
        return null;
    }

    /**
     * Check if there are anything left in the collection to get to that part
     * @return true if there is nothing to process, false otherwise
     */
    boolean isBeyondEnd(){
        // Mirrors the range selection in call(): true only when this chunk starts past the last
        // item.
        if(getItems().size()  / (parts * stride) >= 1){
            return false;
        }
        else if(index * stride > getItems().size()) {
            return true;
        }
        return false;
    }


    /**
     * Each task fetches the collection from the supplier again, and call() reads it once per run.
     */
    static <E> List<PartitionedTask<E>> split(int parts, int stride, Supplier<Collection<? extends E>> items, Consumer<E> processor) {
        List<PartitionedTask<E>> tasks = new ArrayList<>(parts);
        for (int i = 0; i < parts; i++) {
            tasks.add(new PartitionedTask<E>(parts, i, stride) {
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
