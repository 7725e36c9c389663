/*
 * Iterates over the elements of several iterables in sequence, requesting each iterable's iterator
 * only when the previous one is drained. current is the iterator of iterables[index] and becomes
 * null once index passes the end, which hasNext detects through index alone.
 */
package com.miremex.libraries.processmodeling;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Used for joining two or more iterables in one iteration.
 */
class ChainedIterator<E> implements Iterator<E> {
    private final Iterable<E>[] iterables;
    private Iterator<E> current;
    private int index;

    public ChainedIterator(Iterable<E>... iterables) {
        this.iterables = iterables;
        index = 0;
        // iterables[0] is read unconditionally, so at least one iterable must be passed; an empty
        // array throws ArrayIndexOutOfBoundsException.
        current = iterables[index].iterator();
        advance();
    }

    @Override
    public boolean hasNext() {
        return index < iterables.length;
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
        throw new UnsupportedOperationException(Messages.get(Messages.UNSUPPORTED_OPERATION));
    }
}
