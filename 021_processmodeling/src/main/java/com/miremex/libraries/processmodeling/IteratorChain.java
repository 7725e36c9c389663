/*
 * Yields the elements of several iterators one after another; after construction and after each
 * next, index points at the first iterator that still has elements, or past the end once all are
 * drained.
 */
package com.miremex.libraries.processmodeling;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Used for joining two or more iterators in one iteration.
 */
class IteratorChain<E> implements Iterator<E> {
    private final Iterator<E>[] iterators;
    private int index;

    public IteratorChain(Iterator<E>... iterators) {
        this.iterators = iterators;
        index = 0;
        advance();
    }

    @Override
    public boolean hasNext() {
        return index < iterators.length;
    }

    @Override
    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        E result = iterators[index].next();
        advance();
        return result;
    }

    private void advance() {
        // Skips exhausted iterators so hasNext needs only an index check; with iterators of sizes
        // 0, 2 and 1, construction moves index from 0 to 1.
        while (index < iterators.length && !iterators[index].hasNext()) {
            index++;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException(Messages.format(Messages.UNSUPPORTED_OPERATION));
    }
}
