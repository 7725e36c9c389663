/*
 * Walks the elements of several Iterables in argument order, creating each next iterator only once
 * the current one is exhausted.
 */
package com.miremex.libraries.processmodeling;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator chain that uses multiple Iterable's and automatically creates Iterator's from them.
 */
class ConcatIterator<E> implements Iterator<E> {
    private final Iterable<E>[] iterables;
    private Iterator<E> current;
    private int index;

    public ConcatIterator(Iterable<E>... iterables) {
        this.iterables = iterables;
        index = 0;
        // At least one iterable is required, because element 0 is read unconditionally. advance
        // then skips empty leading ones, so ([], [a]) starts at index 1.
        current = iterables[index].iterator();
        advance();
    }


    @Override
    public boolean hasNext() {
        // advance keeps index past the end or current holding an element, so testing index alone
        // is enough.
        return !(index >= iterables.length);
    }

    @Override
    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        E result = current.next();
        advance();
        return result;
    }

    private void advance() {
        while (index < iterables.length && !current.hasNext()) {
            index++;
            current = index < iterables.length ? iterables[index].iterator() : null;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException(Messages.get(Messages.OPERATION_NOT_SUPPORTED));
    }
}
